package unnamed;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeList2 {

    public static NodeList2 of(List child){
        return fromList(child);

    }

    public static Builder builder(){
        return new Builder(Builder.getEmpty());
    }

    /**
     * At most 32 children. The unmodifiable view still shows later changes made to the list passed
     * in.
     */
    public static NodeList2 fromList(final List children) {
        Preconditions.checkArgument(children.size() <= 32, "Invalid size");
        return new ImmutableNodeList(Collections.unmodifiableList(children));
    }

    public abstract List asList();


    public static final class Builder{
        /**
         * Built during class initialisation through NodeList2.of, so it is ready before any
         * Builder exists.
         */
        public static final NodeList2 EMPTY = NodeList2.of(Collections.emptyList());

        public final NodeList2 parent;

        public ArrayList children;

        public static  NodeList2 getEmpty(){
            return EMPTY;
        }

        public NodeList2 build(){
            // A null children list means nothing was added, so the parent is returned unchanged.
            if(children == null){
                return parent;
            }else {
                return NodeList2.of(children);
            }
        }

        public Builder(NodeList2 parent) {
            Preconditions.checkNotNull(parent, "parent");
            this.parent = parent;
            this.children = null;
        }
    }
}
