/*
 * Turns a leaf's items into one or two route trees through the parent's factory. splitToResults
 * builds a list from the items and the index entry. If its size is within the parent's maximum, it
 * becomes one tree. Otherwise the parent's splitter divides it into a pair, and convertEndpoints
 * builds one tree per half, first then second.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class RouteResultSplitter {
    public static List splitToResults(IndexEntry indexEntry, LeafNode itemSource)
    {
        List items = itemSource.getItems();
        NodeParent nodeParent = itemSource.getParent();

        List lineStrings = Centroids.compute(items, indexEntry);
        int maxCount = nodeParent.getMaxCount();
        if (lineStrings.size() <= maxCount) {
            Object object = nodeParent.getFactory().createRouteTree(lineStrings, nodeParent);
            return Collections.singletonList(object);
        } else {
            TrackPair trackPair = nodeParent.getSplitter().build(lineStrings, nodeParent.getSplitParam());
            return convertEndpoints(trackPair, nodeParent);
        }
    }

    public static List convertEndpoints(TrackPair trackPair, NodeParent nodeParent)
    {
        List results = new ArrayList(2);
        results.add(nodeParent.getFactory().createRouteTree(trackPair.getFirst().getItems(), nodeParent));
        results.add(nodeParent.getFactory().createRouteTree(trackPair.getSecond().getItems(), nodeParent));
        return results;
    }
}
