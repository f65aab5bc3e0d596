package unnamed;

/**
 * A map tile as the tile engine keeps it: its place in the quad tree (node), its load state and
 * the render data a loader built for it. States are bit values: NONE 1, LOADING 2, NEW_DATA 4,
 * READY 8, CANCEL 16, DEADBEEF 64.
 */
public class TileAddress extends TileKey {
    public static final byte NONE = 1, LOADING = 2, NEW_DATA = 4, READY = 8, CANCEL = 16, DEADBEEF = 64;
    public static final int PROXY_CHILD00 = 1, PROXY_CHILD01 = 2, PROXY_CHILD10 = 4, PROXY_CHILD11 = 8;
    public static final int PROXY_PARENT = 16, PROXY_GRAMPA = 32, PROXY_HOLDER = 64;

    /** The tile's node in the engine's quad tree; its value is the tile. */
    public static class Node extends TreeNode {
    }

    /** Extra data a loader attaches to a tile, released with it. */
    public abstract static class Data {
        public abstract void release();
    }

    public final Node node;
    public byte state = NONE;
    public boolean visible;
    /** For a wrapped copy: the tile it copies. */
    public TileAddress holder;
    public double distance;
    public long lastDrawTime;
    public int locked;
    public int refs;
    public int proxy;
    public RenderPass renderPass;

    /** The tile position in the unit square of the map, as MapPosition.x and y. */
    public final double offsetX, offsetY;

    public TileAddress(Node node, int x, int y, byte zoom) {
        super(x, y, zoom);
        this.node = node;
        this.offsetX = (double) x / (1 << zoom);
        this.offsetY = (double) y / (1 << zoom);
    }

    public boolean hasState(int states) {
        return (state & states) != 0;
    }

    public void setState(byte newState) {
        state = newState;
    }

    public RenderPass getRenderData() {
        return renderPass;
    }

    public boolean isLocked() {
        return locked > 0 || refs > 0;
    }

    /**
     * Locks the tile against being dropped from the cache, together with the parent, grandparent
     * and children that hold data it can stand in with while it loads.
     */
    public void lock() {
        if (locked++ > 0) return;
        TileAddress p;
        for (int i = 0; i < 4; i++) {
            p = (TileAddress) node.getChild(i);
            if (p != null && p.hasState(READY | NEW_DATA)) {
                proxy |= 1 << i;
                p.refs++;
            }
        }
        if (node.root != null && node.root != node) {
            p = (TileAddress) node.root.value;
            if (p != null && p.hasState(READY | NEW_DATA)) {
                proxy |= PROXY_PARENT;
                p.refs++;
            }
            TreeNode grampa = node.root.root;
            if (grampa != null && grampa != node.root) {
                p = (TileAddress) grampa.value;
                if (p != null && p.hasState(READY | NEW_DATA)) {
                    proxy |= PROXY_GRAMPA;
                    p.refs++;
                }
            }
        }
    }

    public void unlock() {
        if (--locked > 0) return;
        for (int i = 0; i < 4; i++) {
            if ((proxy & (1 << i)) != 0) {
                TileAddress c = (TileAddress) node.getChild(i);
                if (c != null) c.refs--;
            }
        }
        if ((proxy & PROXY_PARENT) != 0 && node.root != null && node.root.value != null)
            ((TileAddress) node.root.value).refs--;
        if ((proxy & PROXY_GRAMPA) != 0 && node.root != null && node.root.root != null
                && node.root.root.value != null)
            ((TileAddress) node.root.root.value).refs--;
        proxy = 0;
    }

    /** The locked parent or grandparent in one of the given states, or null. */
    public TileAddress getProxy(int proxyKind, byte states) {
        if ((proxyKind & proxy & PROXY_PARENT) != 0) {
            TileAddress p = (TileAddress) node.root.value;
            if (p != null && p.hasState(states)) return p;
        }
        if ((proxyKind & proxy & PROXY_GRAMPA) != 0) {
            TileAddress p = (TileAddress) node.root.root.value;
            if (p != null && p.hasState(states)) return p;
        }
        return null;
    }

    /** The locked child i (0..3) in one of the given states, or null. */
    public TileAddress getProxyChild(int i, byte states) {
        if ((proxy & (1 << i)) == 0) return null;
        TileAddress c = (TileAddress) node.getChild(i);
        return c != null && c.hasState(states) ? c : null;
    }

    /** Drops the render data and returns the tile to NONE. */
    public void clear() {
        if (renderPass != null) {
            renderPass.release();
            renderPass = null;
        }
        state = NONE;
    }
}
