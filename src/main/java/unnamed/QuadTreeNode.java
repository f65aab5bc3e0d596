/*
 * Builds a quadtree in which each child covers one quarter of its parent's tile at a zoom one
 * lower. Children are made on demand by childAt or placed by insert. findNode descends and creates
 * missing children as it goes, while findLeaf descends only through children that already exist.
 * fromParent builds a node big enough to cover both new bounds and an old root, then hangs the old
 * root beneath it.
 */
package unnamed;

public class QuadTreeNode extends QuadTreeNodeBase {
    public int zoom;
    public Envelope tile;
    public double centerX;
    public double centerY;

    public QuadTreeNode(Envelope tile, int zoom) {
        this.tile = tile;
        this.zoom = zoom;
        // The centre splits the tile into the four quadrants that quadrant and quadrantOf use.
        this.centerX = (tile.getMinX() + tile.getMaxX()) / 2.0;
        this.centerY = (tile.getMinY() + tile.getMaxY()) / 2.0;
    }

    public static QuadTreeNode fromParent(QuadTreeNode parent, Envelope bounds) {
        Envelope extended = new Envelope(bounds);
        if (parent != null) {
            extended.expandByEnvelope(parent.tile);
        }
        // BoundsAdapter derives the tile envelope and zoom from the extended box, and the old
        // parent is then inserted under the new node.
        QuadTreeNode result = fromBounds(extended);
        if (parent != null) {
            result.insert(parent);
        }
        return result;
    }

    public static QuadTreeNode fromBounds(Envelope w) {
        BoundsAdapter adapter = new BoundsAdapter(w);
        return new QuadTreeNode(adapter.toEnvelope(), adapter.getZoom());
    }

    @Override
    public boolean intersects(Envelope w) {
        if (w == null) {
            return false;
        }
        return tile.intersects(w);
    }

    /**
     * Index 0 is low x and low y, 1 is high x and low y, 2 is low x and high y, and 3 is high x
     * and high y; for example, a 0..10 by 0..10 tile gives quadrant 3 as 5..10 by 5..10.
     */
    public final QuadTreeNode quadrant(int index) {
        double minX;
        double maxX;
        double minY;
        double maxY;
        switch (index) {
            case 0:
                minX = tile.getMinX();
                maxX = centerX;
                minY = tile.getMinY();
                maxY = centerY;
                break;
            case 1:
                minX = centerX;
                maxX = tile.getMaxX();
                minY = tile.getMinY();
                maxY = centerY;
                break;
            case 2:
                minX = tile.getMinX();
                maxX = centerX;
                minY = centerY;
                maxY = tile.getMaxY();
                break;
            case 3:
                minX = centerX;
                maxX = tile.getMaxX();
                minY = centerY;
                maxY = tile.getMaxY();
                break;
            // Any other index yields a zero-size box at the origin rather than an error.
            default:
                maxX = 0.0;
                minX = 0.0;
                maxY = 0.0;
                minY = 0.0;
                break;
        }
        Envelope childTile = new Envelope(minX, maxX, minY, maxY);
        return new QuadTreeNode(childTile, zoom - 1);
    }

    public QuadTreeNodeBase findLeaf(Envelope w) {
        int quadrant = quadrantOf(w, centerX, centerY);
        // A result of -1 from quadrantOf stops the descent at this node.
        if (quadrant == -1) {
            return this;
        }
        QuadTreeNode child = children[quadrant];
        return child != null ? child.findLeaf(w) : this;
    }

    public Envelope getBounds() {
        return tile;
    }

    /**
     * Unlike findLeaf, each step goes through childAt, so missing children along the path are
     * created and kept.
     */
    public QuadTreeNode findNode(Envelope w) {
        int quadrant = quadrantOf(w, centerX, centerY);
        return quadrant != -1 ? childAt(quadrant).findNode(w) : this;
    }

    public final QuadTreeNode childAt(int quadrant) {
        if (children[quadrant] == null) {
            children[quadrant] = quadrant(quadrant);
        }
        return children[quadrant];
    }

    public void insert(QuadTreeNode rp) {
        Envelope current = tile;
        // rp's tile must fit inside this tile.
        GeometryAssert.check(current == null || current.containsBox(rp.tile));
        int quadrant = quadrantOf(rp.tile, centerX, centerY);
        // A node exactly one zoom below is stored directly in its quadrant. For a deeper node, a
        // freshly built child for that quadrant is stored instead and rp is inserted into it,
        // recursing until the zoom gap is one.
        if (rp.zoom == zoom - 1) {
            children[quadrant] = rp;
            return;
        }
        QuadTreeNode child = quadrant(quadrant);
        child.insert(rp);
        children[quadrant] = child;
    }
}
