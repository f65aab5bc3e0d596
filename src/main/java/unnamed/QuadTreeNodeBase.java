package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A quad-tree node: the items stored at this level and four child quadrants (see quadrantOf).
 */
public abstract class QuadTreeNodeBase {
    public List items = new ArrayList();
    public QuadTreeNode[] children = new QuadTreeNode[4];

    /**
     * The quadrant of the center the box lies in: 0 low X/low Y, 1 high X/low Y, 2 low X/high Y,
     * 3 high X/high Y; -1 when the box straddles a center line.
     */
    public static int quadrantOf(Envelope w, double centerX, double centerY) {
        int quadrant = -1;
        if (w.getMinX() >= centerX) {
            if (w.getMinY() >= centerY) quadrant = 3;
            if (w.getMaxY() <= centerY) quadrant = 1;
        }
        if (w.getMaxX() <= centerX) {
            if (w.getMinY() >= centerY) quadrant = 2;
            if (w.getMaxY() <= centerY) quadrant = 0;
        }
        return quadrant;
    }

    /** Whether a search box can reach items of this node. */
    public abstract boolean intersects(Envelope w);

    public void add(Object item) {
        items.add(item);
    }

    /** Hands the visitor every item of this subtree whose node the box reaches. */
    public void query(Envelope w, ItemVisitor visitor) {
        if (!intersects(w)) {
            return;
        }
        for (Object item : items) {
            visitor.visit(item);
        }
        for (QuadTreeNode child : children) {
            if (child != null) {
                child.query(w, visitor);
            }
        }
    }

    /** Whether the item is stored in a node of this subtree that the box reaches. */
    public boolean contains(Envelope w, Object item) {
        if (!intersects(w)) {
            return false;
        }
        for (Object stored : items) {
            if (stored == item) {
                return true;
            }
        }
        for (QuadTreeNode child : children) {
            if (child != null && child.contains(w, item)) {
                return true;
            }
        }
        return false;
    }

    /** Takes the item out of the node of this subtree that holds it; whether it was there. */
    public boolean remove(Envelope w, Object item) {
        if (!intersects(w)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                items.remove(i);
                return true;
            }
        }
        for (QuadTreeNode child : children) {
            if (child != null && child.remove(w, item)) {
                return true;
            }
        }
        return false;
    }
}
