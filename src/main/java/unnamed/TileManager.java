package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MapController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Supplies the tiles of one map to a map view. The view asks for the tiles it shows
 * (requestTiles) and draws what getTiles holds; tiles without a bitmap are handed to the loader
 * behind (enqueue) and the listener hears of each one that arrives. Loaded tiles stay in a
 * least-recently-used memory set of about twice the tile budget.
 * <p>
 * Each kind of map (online, Mapsforge, MBTiles, composite ...) is a loader subclass that opens
 * and closes its source (onStart, onStop), loads one tile (enqueue, or getBitmap while the caller
 * waits), loads a list of tiles for a download (enqueueAll, results to the TileLoadListener) and
 * drops what it has queued (onCancel).
 */
public abstract class TileManager {

    public final MapSource source;
    /** Most tiles a view shows at once; about twice as many stay in memory. */
    public int tileBudget = 64;
    public boolean cacheEnabled = true;
    public boolean smoothing;
    public int priority = 1;
    /** Whether tiles are being loaded: false before open and after stop or pause. */
    public volatile boolean active;
    public volatile boolean opened;

    private MapController.MapEventListener listener;
    private final Map<Long, Tile> memory = new LinkedHashMap<>(64, 0.75f, true);
    private Tile[] tiles = new Tile[0];
    private ThreadPoolExecutor requests;

    protected TileManager(MapSource source) {
        this.source = source;
    }

    // ---- what each loader does ----

    /** Opens the map; false when it can't be read. */
    protected abstract boolean onStart();

    /** Closes the map and stops its workers. */
    protected abstract void onStop();

    /** Drops the tiles queued but not yet loaded. */
    protected abstract void onCancel();

    /** Loads one tile; the loader reports it through deliverTile (or the listener). */
    public abstract void enqueue(Tile tile);

    /** Loads a list of tiles for a download; each one goes to the TileLoadListener. */
    public abstract void enqueueAll(List tiles);

    public abstract void setLoadListener(TileLoadListener listener);

    /** Loads one tile while the caller waits; null when there is none. */
    public abstract Bitmap getBitmap(Tile tile, int worker);

    protected void onPause() {
    }

    protected void onResume() {
    }

    // ---- life cycle ----

    /** Opens the map if it is not open yet. */
    public synchronized boolean open() {
        if (!opened) {
            opened = onStart();
            if (opened && requests == null) {
                requests = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "tiles");
                    t.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1 + priority));
                    return t;
                });
                requests.allowCoreThreadTimeOut(true);
            }
        }
        active = opened;
        return opened;
    }

    public boolean isOpen() {
        return opened;
    }

    public void start() {
        open();
    }

    /** Stops loading and closes the map; start opens it again. */
    public synchronized void stop() {
        active = false;
        cancelPendingTiles();
        if (requests != null) {
            requests.shutdownNow();
            requests = null;
        }
        if (opened) {
            opened = false;
            onStop();
        }
    }

    /** Closes and opens the map again (its settings have changed) and reloads the tiles shown. */
    public synchronized void reload() {
        if (opened) {
            onStop();
            opened = onStart();
            active = opened;
        }
        flush();
    }

    public void pause() {
        active = false;
        cancelPendingTiles();
        onPause();
    }

    public void resume() {
        onResume();
        active = opened;
    }

    // ---- settings ----

    public void setListener(MapController.MapEventListener listener) {
        this.listener = listener;
    }

    public void setTileBudget(int tileBudget) {
        if (tileBudget > 0) this.tileBudget = tileBudget;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    /** 0 for a background layer, 1 for the map shown. */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getBackgroundColor() {
        return Color.WHITE;
    }

    /** Online tiles take a while: the view shows a placeholder until they come. */
    public boolean showsLoadingIcon() {
        return source instanceof OnlineMapSource;
    }

    // ---- tiles for a view ----

    private static long key(int zoom, int column, int row) {
        return ((long) zoom << 48) ^ (((long) column & 0xFFFFFFL) << 24) ^ ((long) row & 0xFFFFFFL);
    }

    /**
     * Makes getTiles hold the count tiles xy[0][i], xy[1][i] of level zoom, in that order. Tiles
     * already in memory are reused; the others are queued for loading.
     */
    public void requestTiles(int zoom, int[][] xy, int count) {
        final Tile[] wanted = new Tile[count];
        final List<Tile> toLoad = new ArrayList<>();
        final int tileSize = source.getTileSize();
        synchronized (memory) {
            for (int i = 0; i < count; i++) {
                final int column = xy[0][i];
                final int row = xy[1][i];
                Tile tile = memory.get(key(zoom, column, row));
                if (tile == null) {
                    tile = new Tile(column, row, zoom, tileSize);
                    memory.put(key(zoom, column, row), tile);
                }
                if (!tile.hasBitmap()) {
                    tile.parent = memory.get(key(zoom - 1, column >> 1, row >> 1));
                    if (tile.state != Tile.State.REQUESTED && tile.state != Tile.State.DOWNLOADING) {
                        tile.state = Tile.State.REQUESTED;
                        toLoad.add(tile);
                    }
                }
                wanted[i] = tile;
            }
            tiles = wanted;
            trimMemory();
        }
        for (Tile tile : toLoad) {
            submit(tile);
        }
    }

    private void submit(final Tile tile) {
        final ThreadPoolExecutor executor = requests;
        if (!active || executor == null || executor.isShutdown()) {
            tile.state = Tile.State.CREATED;
            return;
        }
        executor.execute(() -> {
            if (tile.state != Tile.State.REQUESTED) return;
            try {
                enqueue(tile);
            } catch (Exception e) {
                tile.state = Tile.State.ERROR;
            }
        });
    }

    private void trimMemory() {
        final int capacity = 2 * Math.max(tileBudget, tiles.length) + 16;
        final Iterator<Tile> it = memory.values().iterator();
        while (memory.size() > capacity && it.hasNext()) {
            final Tile old = it.next();
            if (!isShown(old)) {
                it.remove();
                old.setBitmap(null);
            }
        }
    }

    private boolean isShown(Tile tile) {
        for (Tile t : tiles) if (t == tile) return true;
        return false;
    }

    public Tile[] getTiles() {
        return tiles;
    }

    /** Drops the queued requests; tiles being loaded still arrive. */
    public void cancelPendingTiles() {
        final ThreadPoolExecutor executor = requests;
        if (executor != null) executor.getQueue().clear();
        synchronized (memory) {
            for (Tile tile : memory.values()) {
                if (tile.state == Tile.State.REQUESTED) tile.state = Tile.State.CREATED;
            }
        }
        onCancel();
    }

    /** Forgets every tile held in memory (the view no longer shows this map). */
    public void releaseTiles() {
        synchronized (memory) {
            for (Tile tile : memory.values()) tile.setBitmap(null);
            memory.clear();
            tiles = new Tile[0];
        }
    }

    /** Drops the loaded bitmaps and loads the tiles shown again (the map's look has changed). */
    public void flush() {
        final Tile[] shown;
        synchronized (memory) {
            shown = tiles;
            for (Tile tile : memory.values()) {
                tile.setBitmap(null);
                tile.state = Tile.State.CREATED;
            }
            memory.clear();
            for (Tile tile : shown) {
                memory.put(key(tile.zoom, tile.column, tile.row), tile);
                tile.state = Tile.State.REQUESTED;
            }
        }
        for (Tile tile : shown) submit(tile);
    }

    /**
     * Loads tile column, row of level zoom for a map made of layers: the new tile becomes
     * parent.children[index], keeps parent in next, and is reported to the listener whether it
     * loaded or not. A column or row of -1 (no such tile in this layer) is reported at once.
     */
    public void load(int zoom, int column, int row, Tile parent, int index) {
        final Tile child = new Tile(column, row, zoom, source.getTileSize());
        child.next = parent;
        parent.children[index] = child;
        child.state = Tile.State.DOWNLOADING;
        Bitmap bitmap = null;
        if (column >= 0 && row >= 0 && open()) {
            try {
                bitmap = getBitmap(child, index);
            } catch (Exception ignored) {
            }
        }
        child.setBitmap(bitmap);
        child.state = bitmap != null ? Tile.State.DOWNLOADED : Tile.State.ERROR;
        dispatchTile(child);
    }

    // ---- for the loaders ----

    /** Gives tile its bitmap, with the DEM layers turned on over the map, and tells the listener. */
    public void deliverTile(Bitmap bitmap, Tile tile) {
        tile.setBitmap(addDemLayers(bitmap, tile));
        tile.state = Tile.State.DOWNLOADED;
        dispatchTile(tile);
    }

    private ShadeTileLoader demLayers;

    /**
     * Draws over the tile the DEM layers the map screen turns on (hill shading, slopes, relief,
     * aspect), each rendered from the elevation files for this map's tile at its opacity.
     */
    protected Bitmap addDemLayers(Bitmap bitmap, Tile tile) {
        final AppSettings s = Aplicacion.instance.settings;
        final boolean[] on = {s.shadowsOn, s.slopesOver, s.reliefOver, s.aspectOverlay};
        final MapSource.MapType[] types = {MapSource.MapType.SHADOW, MapSource.MapType.SLOPE, MapSource.MapType.RELIEF, MapSource.MapType.ASPECT};
        final String[] alphas = {"alph_sd", "alph_sl", "alph_rl", "alph_ap"};
        Bitmap out = bitmap;
        for (int i = 0; i < on.length && bitmap != null; i++) {
            if (!on[i]) continue;
            if (demLayers == null) demLayers = new ShadeTileLoader(source, source.getTileSize());
            final float alpha = ProfileUtils.getProfilePrefs(s.profileName).getFloat(alphas[i], 0.65f);
            final Bitmap layer = demLayers.renderCached(tile, types[i], (int) (255 * alpha));
            if (layer == null) continue;
            if (out == bitmap) out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(out).drawBitmap(layer, null, new android.graphics.Rect(0, 0, out.getWidth(), out.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return out;
    }

    /** Marks tile failed and tells the listener (a composite map waits for every layer). */
    public void notifyTileFailed(Tile tile) {
        tile.state = Tile.State.ERROR;
        dispatchTile(tile);
    }

    /** A map shown on its own with a scale below 1 is drawn faded (alpha = scale). */
    protected Bitmap finishBitmap(Bitmap bitmap, Tile tile) {
        final float scale = source.getScale();
        if (source.getSource() != null || scale >= 1f || scale <= 0f) return bitmap;
        final Bitmap faded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        paint.setAlpha((int) (256 * scale));
        new Canvas(faded).drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        return faded;
    }

    /** Tells the listener about tile as it is. */
    public void dispatchTile(Tile tile) {
        final MapController.MapEventListener l = listener;
        if (l != null) l.onEvent(tile);
    }
}
