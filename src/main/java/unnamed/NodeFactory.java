package unnamed;

import java.util.List;

/**
 * Makes the inner nodes, leaves and entries of a spatial index.
 */
public interface NodeFactory {
    RouteNode createRouteSequence(List children, NodeParent nodeParent);

    LeafNode createRouteTree(List entries, NodeParent nodeParent);

    IndexEntry createRouteResult(Object value, ItemHolder geometry);
}
