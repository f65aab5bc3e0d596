package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The tile engine of a tile layer: finds the tiles the view covers (hasWork), keeps them in a
 * quad tree, queues the ones still to load for the layer's loader threads (nextJob,
 * jobCompleted), and hands the renderer the current set (refresh). Tiles not in view are dropped
 * once more than cacheLimit are held.
 */
public class TaskQueue {
    public final RenderEngine engine;
    public final int cacheLimit;
    public int minZoom = 0;
    public int maxZoom = 20;
    public final List<Integer> zoomLimits = new ArrayList<>();

    public final TileAddress.Node root = new TileAddress.Node();
    public final List<TileAddress> tiles = new ArrayList<>();
    public final List<TileAddress> jobs = new ArrayList<>();
    public TileSet current = new TileSet();
    public TileSet next = new TileSet();
    public int updateSerial;
    public final float[] box = new float[8];
    public final Object lock = new Object();

    public final SpanRasterizer scanner = new SpanRasterizer() {
        @Override
        public void fillSpan(int y, int fromX, int toX) {
            for (int x = fromX; x < toX; x++) addTile(x, y, level);
        }
    };

    public TaskQueue(RenderEngine engine, int cacheLimit) {
        this.engine = engine;
        this.cacheLimit = cacheLimit;
        root.root = root;
    }

    public void configure(int minZoom, int maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public void addZoomLimit(int zoom) {
        if (zoom > minZoom && zoom < maxZoom && !zoomLimits.contains(zoom)) zoomLimits.add(zoom);
    }

    public void removeZoomLimit(int zoom) {
        zoomLimits.remove((Integer) zoom);
    }

    /** Drops every tile and job, as after a change of source or theme. */
    public void clear() {
        synchronized (lock) {
            clearJobs();
            current.clear();
            next.clear();
            for (TileAddress t : tiles) {
                t.setState(TileAddress.DEADBEEF);
                t.clear();
            }
            tiles.clear();
            root.left = root.middle = root.right = root.last = null;
            updateSerial++;
        }
    }

    public synchronized void clearJobs() {
        for (TileAddress t : jobs) {
            if (t.hasState(TileAddress.LOADING)) t.setState(TileAddress.NONE);
        }
        jobs.clear();
    }

    public synchronized boolean hasJobs() {
        return !jobs.isEmpty();
    }

    /** The nearest waiting tile, now LOADING, or null. */
    public synchronized TileAddress nextJob() {
        return jobs.isEmpty() ? null : jobs.remove(0);
    }

    /**
     * Takes a loader's result on the engine thread: a loaded tile gets NEW_DATA, a failed or
     * orphaned one is cleared.
     */
    public void jobCompleted(final TileAddress tile, final boolean ok) {
        engine.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                if (ok && tile.hasState(TileAddress.LOADING)) {
                    tile.setState(TileAddress.NEW_DATA);
                } else {
                    tile.clear();
                }
                if (tile.isLocked()) engine.requestFrame(true);
            }
        });
    }

    /**
     * Works out the tiles covering the view at pos and queues those not loaded yet; returns true
     * when jobs are waiting.
     */
    public boolean hasWork(MapPosition pos) {
        synchronized (this) {
            clearJobs();
        }
        if (pos.zoomLevel < minZoom) {
            if (pos.zoomLevel < minZoom - 4) {
                synchronized (lock) {
                    current.clear();
                }
            }
            return false;
        }
        int zoom = Math.max(minZoom, Math.min(maxZoom, pos.zoomLevel));
        // a layer that set a zoom limit shows the tiles of that zoom, scaled, beyond it
        for (int limit : zoomLimits) {
            if (zoom > limit) zoom = limit;
        }
        viewBox(engine.getRootNode(), box, TileKey.MAX_TILE_SIZE / 2f);
        next.count = 0;
        scanner.rasterizeTriangle(pos.x, pos.y, pos.scale, zoom, box);

        boolean changed = next.count != current.count;
        for (int i = 0; !changed && i < next.count; i++) changed = next.tiles[i] != current.tiles[i];
        if (changed) {
            synchronized (lock) {
                next.lockTiles();
                TileSet old = current;
                current = next;
                next = old;
                next.clear();
                updateSerial++;
            }
            engine.requestFrame(true);
        }
        synchronized (this) {
            measureDistances(jobs, pos);
            Collections.sort(jobs, new Comparator<TileAddress>() {
                @Override
                public int compare(TileAddress a, TileAddress b) {
                    return Double.compare(a.distance, b.distance);
                }
            });
        }
        if (tiles.size() > cacheLimit) {
            synchronized (lock) {
                measureDistances(tiles, pos);
                limitCache();
            }
        }
        return hasJobs();
    }

    /** Sets each address's squared distance from its tile centre to pos, in map units. */
    private static void measureDistances(List<TileAddress> addresses, MapPosition pos) {
        for (TileAddress t : addresses) {
            double dx = (t.x + 0.5) / (1 << t.zoom) - pos.x;
            double dy = (t.y + 0.5) / (1 << t.zoom) - pos.y;
            t.distance = dx * dx + dy * dy;
        }
    }

    /**
     * The four corners of the screen around its centre, turned by the map rotation and widened by
     * margin pixels, as x,y pairs.
     */
    public static void viewBox(ViewBase view, float[] box, float margin) {
        float w = view.screenWidth / 2 + margin, h = view.screenHeight / 2 + margin;
        double r = Math.toRadians(view.mapPosition.rotation);
        float cos = (float) Math.cos(r), sin = (float) Math.sin(r);
        float[] corners = {-w, -h, w, -h, w, h, -w, h};
        for (int i = 0; i < 8; i += 2) {
            box[i] = corners[i] * cos - corners[i + 1] * sin;
            box[i + 1] = corners[i] * sin + corners[i + 1] * cos;
        }
    }

    public void addTile(int x, int y, int zoom) {
        TileAddress tile = getTile(x, y, zoom);
        if (tile == null) {
            tile = createTile(x, y, zoom);
        }
        if (tile.hasState(TileAddress.NONE | TileAddress.CANCEL)) {
            tile.setState(TileAddress.LOADING);
            synchronized (this) {
                jobs.add(tile);
            }
        }
        if (next.count == next.tiles.length) next.tiles = Arrays.copyOf(next.tiles, next.count * 2);
        next.tiles[next.count++] = tile;
    }

    /** The tile at x, y, zoom when the engine holds it, else null. */
    public TileAddress getTile(int x, int y, int zoom) {
        TreeNode node = root;
        for (int z = zoom - 1; z >= 0 && node != null; z--) {
            node = child(node, ((x >> z) & 1) | (((y >> z) & 1) << 1));
        }
        return node == null ? null : (TileAddress) node.value;
    }

    public TileAddress createTile(int x, int y, int zoom) {
        TreeNode node = root;
        for (int z = zoom - 1; z >= 0; z--) {
            int i = ((x >> z) & 1) | (((y >> z) & 1) << 1);
            TreeNode c = child(node, i);
            if (c == null) {
                c = new TileAddress.Node();
                c.root = node;
                c.depth = zoom - z;
                setChild(node, i, c);
            }
            node = c;
        }
        TileAddress tile = new TileAddress((TileAddress.Node) node, x, y, (byte) zoom);
        node.value = tile;
        tiles.add(tile);
        return tile;
    }

    public static TreeNode child(TreeNode node, int i) {
        switch (i) {
            case 0: return node.left;
            case 1: return node.middle;
            case 2: return node.right;
            default: return node.last;
        }
    }

    public static void setChild(TreeNode node, int i, TreeNode child) {
        switch (i) {
            case 0: node.left = child; break;
            case 1: node.middle = child; break;
            case 2: node.right = child; break;
            default: node.last = child; break;
        }
    }

    /** Drops the farthest tiles that nothing locks until cacheLimit tiles are left. */
    public void limitCache() {
        List<TileAddress> free = new ArrayList<>();
        for (TileAddress t : tiles) {
            if (!t.isLocked() && !t.hasState(TileAddress.LOADING)) free.add(t);
        }
        Collections.sort(free, new Comparator<TileAddress>() {
            @Override
            public int compare(TileAddress a, TileAddress b) {
                return Double.compare(b.distance, a.distance);
            }
        });
        for (int i = 0, n = tiles.size() - cacheLimit; i < free.size() && i < n; i++) {
            TileAddress t = free.get(i);
            t.clear();
            tiles.remove(t);
            TreeNode node = t.node;
            node.value = null;
            TreeNode parent = node.root;
            if (parent != null && parent != node && node.left == null && node.middle == null
                    && node.right == null && node.last == null) {
                for (int c = 0; c < 4; c++) if (child(parent, c) == node) setChild(parent, c, null);
            }
        }
    }

    /**
     * Gives set the current tiles (locked) when they changed since set was last filled; returns
     * whether it did.
     */
    public boolean refresh(TileSet set) {
        if (set.serial == updateSerial) return false;
        synchronized (lock) {
            current.lockTiles();
            set.clear();
            if (set.tiles.length < current.count) set.tiles = new TileAddress[current.count];
            System.arraycopy(current.tiles, 0, set.tiles, 0, current.count);
            set.count = current.count;
            set.serial = updateSerial;
        }
        return true;
    }
}
