/*
 * Leaf holding a list of index entries, a parent link, and bounds that Centroids.of derives from
 * those entries. Accessors expose all three, and filterChildren passes the entry and this leaf to
 * RouteResultSplitter.splitToResults.
 */
package unnamed;

import java.util.List;

/**
 * Leaf of the spatial index: a fixed list of entries and their bounds.
 */
public final class RouteTreeImpl implements LeafNode {
    public final List entries;
    public final DistanceMetric bounds;
    public final NodeParent parent;

    public RouteTreeImpl(List entries, NodeParent parent) {
        this.entries = entries;
        this.parent = parent;
        // Bounds are computed once here, so they describe the entries as they were at
        // construction.
        this.bounds = Centroids.of(entries);
    }

    @Override
    public ItemHolder getView() {
        return bounds;
    }

    @Override
    public List getItems() {
        return entries;
    }

    @Override
    public IndexEntry getItem(int position) {
        return (IndexEntry) entries.get(position);
    }

    @Override
    public int size() {
        return entries.size();
    }

    @Override
    public NodeParent getParent() {
        return parent;
    }

    @Override
    public List filterChildren(IndexEntry entry) {
        return RouteResultSplitter.splitToResults(entry, this);
    }
}
