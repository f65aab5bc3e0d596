package unnamed;

import java.util.List;

/**
 * Node of the spatial index: a leaf of entries (LeafNode) or an inner node (RouteNode). Nodes are
 * immutable; adding an entry returns the nodes that replace this one.
 */
public interface ChildNode extends HasGeometry {
    /**
     * Bounds of everything below this node.
     */
    ItemHolder getView();

    int size();

    NodeParent getParent();

    /**
     * Adds the entry below this node: one node when it still fits, two when it had to be split.
     */
    List filterChildren(IndexEntry entry);

    @Override
    default ItemHolder provide() {
        return getView();
    }
}
