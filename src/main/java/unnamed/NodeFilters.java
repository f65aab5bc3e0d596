package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adding an entry below an inner node of the spatial index.
 */
public abstract class NodeFilters {

    /**
     * The entry goes to the child whose bounds grow least; the node is split in two when it then
     * holds more than the maximum of children.
     */
    public static List filter(IndexEntry entry, RouteNode node) {
        NodeParent context = node.getParent();
        List children = node.children();
        ChildNode child = context.getSelector().create(entry.provide().getItem(), children);
        List added = child.filterChildren(entry);
        List children2 = Centroids.replace(children, child, added);
        if (children2.size() <= context.getMaxCount()) {
            return Collections.singletonList(context.getFactory().createRouteSequence(children2, context));
        }
        TrackPair pair = context.getSplitter().build(children2, context.getSplitParam());
        List list = new ArrayList(2);
        list.add(context.getFactory().createRouteSequence(pair.getFirst().getItems(), context));
        list.add(context.getFactory().createRouteSequence(pair.getSecond().getItems(), context));
        return list;
    }
}
