/*
 * Holds an unmodifiable list of at most 32 children. The Builder returns its parent state
 * unchanged until a children list is assigned.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TraceState {

    public static TraceState of(List child){
        return fromList(child);

    }

    public static Builder builder(){
        return new Builder(Builder.getEmpty());
    }

    /**
     * unmodifiableList wraps without copying, so later changes to the passed list show through the
     * state. More than 32 entries throws IllegalArgumentException.
     */
    public static TraceState fromList(final List children) {
        Preconditions.checkArgument(children.size() <= 32, "Invalid size");
        return new ImmutableTraceState(Collections.unmodifiableList(children));
    }

    public abstract List asList();


    public static final class Builder{
        /**
         * Built during class initialisation through TraceState.of, so it is ready before any
         * Builder exists.
         */
        public static final TraceState EMPTY = TraceState.of(Collections.emptyList());

        public final TraceState parent;

        public ArrayList children;

        public static  TraceState getEmpty(){
            return EMPTY;
        }

        /**
         * With children still null, this yields the parent itself. Otherwise it makes a new state
         * under the same 32-entry limit.
         */
        public TraceState build(){
            if(children == null){
                return parent;
            }else {
                return TraceState.of(children);
            }
        }

        public Builder(TraceState parent) {
            Preconditions.checkNotNull(parent, "parent");
            this.parent = parent;
            this.children = null;
        }
    }
}
