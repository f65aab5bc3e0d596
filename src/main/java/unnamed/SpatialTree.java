package unnamed;

/**
 * Quad-tree over boxes. The root is split at the origin; each quadrant holds a node that grows
 * (fromParent) to cover every box inserted there, and an item goes into the deepest node whose
 * tile holds its box. Boxes that straddle an axis stay at the root.
 */
public class SpatialTree extends QuadTreeNodeBase {

    public void insert(Envelope bounds, Object item) {
        int quadrant = quadrantOf(bounds, 0.0, 0.0);
        if (quadrant == -1) {
            add(item);
            return;
        }
        QuadTreeNode node = children[quadrant];
        if (node == null || !node.getBounds().containsBox(bounds)) {
            node = QuadTreeNode.fromParent(node, bounds);
            children[quadrant] = node;
        }
        // A box of zero width or height has no cell of its own size: it goes in the deepest node
        // that exists already.
        if (bounds.getWidth() == 0 || bounds.getHeight() == 0) {
            node.findLeaf(bounds).add(item);
        } else {
            node.findNode(bounds).add(item);
        }
    }

    @Override
    public boolean intersects(Envelope w) {
        return true;
    }
}
