/*
 * Renders mapsforge map tiles on a fixed thread pool and caches the results on disk. onStart
 * creates the pool and submits openMap as initTask. openMap builds the render theme, display
 * model, tile cache, map file and renderer. enqueue and getBitmap wait on initTask before using
 * any of these objects. Tiles are queued in jobQueue under lock, and each processJobs runner
 * drains the queue, passing finished bitmaps to deliverTile or marking the tile as failed. onStop
 * shuts down the pool and frees the cache, map file and theme on a worker once initialization is
 * over; a profile change event reloads an active loader.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipInputStream;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.util.Parameters;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.hills.DemFolderFS;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.hills.MemoryCachingHgtReaderTileSource;
import org.mapsforge.map.layer.hills.ShadingAlgorithm;
import org.mapsforge.map.layer.hills.SimpleShadingAlgorithm;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.rendertheme.ZipRenderTheme;
import org.mapsforge.map.rendertheme.ZipXmlThemeResourceProvider;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class MapTileLoader extends AbstractTileLoader implements XmlRenderThemeMenuCallback, TileListener {
    /**
     * Upper bound on pool threads; for example 8 processors still give 4 threads.
     */
    private static final int DIMENSION_LIMIT = 4;
    /**
     * Guards jobQueue and the executor's shutdown and execute calls; openMap and releaseResources
     * lock on this instead.
     */
    public final Object lock = new Object();
    public DisplayModel mapRenderer;
    public TileCache tileCache;
    public ThreadPoolExecutor executor;
    public final ProfileChangedEvent.Listener eventListener;
    /**
     * FIFO of pending Tile objects, read and written only while holding lock.
     */
    public final LinkedList jobQueue;
    /**
     * One Runnable is reused for every submission, so each pool task it creates just runs
     * processJobs.
     */
    public final Runnable jobRunner;
    /**
     * Future of openMap; openMap sets it back to null when done, so later waits return at once.
     */
    public Future initTask;
    public int threadCount;
    public DatabaseRenderer tileProvider;
    public MapFile archive;
    public String mapName;
    public RenderThemeFuture loadTask;
    public final boolean isOverlay;
    public XmlRenderThemeStyleMenu mapStyle;
    public MapStyleManager.MapStyle mapSource;
    public final int tileSize;

    public MapTileLoader(MapSource source) {
        super(source);
        jobQueue = new LinkedList();

        eventListener = event -> MapTileLoader.this.onCacheEvent(event);
        jobRunner = () -> MapTileLoader.this.processJobs();

        // The tile cache is turned off whenever hillshading ("relief_map_mf") is enabled.
        cacheEnabled = cacheEnabled && !Aplicacion.instance.settings.reliefMapMf;

        // Single-thread mode forces 1; otherwise the processor count is clamped to
        // 1..DIMENSION_LIMIT, so 2 cores give 2 threads and 8 give 4.
        if (Aplicacion.instance.settings.singleThread)
            threadCount = 1;
        else
            threadCount = Runtime.getRuntime().availableProcessors();

        if (threadCount < 1)
            threadCount = 1;

        if (threadCount > DIMENSION_LIMIT)
            threadCount = DIMENSION_LIMIT;

        tileSize = source.getTileSize();
        // an overlay is any source that is not the first child of its parent source
        isOverlay = this.source.getSource() != null && this.source.getSource().getTracks().get(0) != this.source;
    }

    /**
     * Blocks until the future finishes and swallows any failure, so callers go on even when
     * openMap threw and left fields null.
     */
    private void waitForFuture(Future future) {
        if (future != null)
            try {
                future.get();
            } catch (Exception e) {

            }
    }

    @Override
    protected void onStop() {
        Aplicacion.instance.eventBus.unsubscribe(ProfileChangedEvent.CHANGED, eventListener);

        // shutdown lets runners already queued finish; the tile queue is not cleared here.
        synchronized (lock) {
            if (executor != null)
                executor.shutdown();
        }

        // initTask is copied first because openMap nulls the field; releaseResources waits on it
        // so it never destroys objects that openMap is still building.
        var task = initTask;
        Aplicacion.instance.getWorkerPool().submit(() -> releaseResources(task));
    }

    @Override
    protected void onCancel() {
        // Drops pending tiles; a runner busy with a tile finishes it and then finds the queue
        // empty and returns.
        synchronized (lock) {
            jobQueue.clear();
        }
    }

    @Override
    public void enqueue(Tile tile) {
        // An inactive loader fails the tile at once instead of queueing it.
        if (!active) {
            tile.state = Tile.State.ERROR;
            return;
        }

        // The calling thread blocks here until openMap has finished.
        waitForFuture(initTask);

        synchronized (lock) {
            jobQueue.addLast(tile);
            // A new runner is submitted unless threadCount runners already wait to start; a waiting
            // runner drains the queue once it runs, so queued tiles are still picked up.
            if (!executor.isShutdown() && executor.getQueue().size() < threadCount)
                executor.execute(jobRunner);
        }
    }

    @Override
    protected boolean onStart() {
        // The cast lets enqueue inspect getQueue().size(); Executors.newFixedThreadPool returns a
        // ThreadPoolExecutor.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
        Aplicacion.instance.eventBus.subscribe(ProfileChangedEvent.CHANGED, eventListener);

        // Runners may start on other pool threads while openMap still runs; getBitmap waits on
        // initTask, so none renders before setup completes.
        initTask = executor.submit(() -> openMap());

        return true;
    }

    /**
     * Hillshading reads DEM files from settings.demDir with main and neighbour caches of 8 and
     * interpolation overlap on; openMap calls it only when reliefMapMf is set.
     */
    public final HillsRenderConfig createSource(ShadingAlgorithm shadeParams) {
        MemoryCachingHgtReaderTileSource tileSource = new MemoryCachingHgtReaderTileSource(new DemFolderFS(new File(Aplicacion.instance.settings.demDir)), shadeParams, AndroidGraphicFactory.INSTANCE);

            tileSource.setMainCacheSize(8);
        tileSource.setNeighborCacheSize(8);

        tileSource.setEnableInterpolationOverlap(true);
        return new HillsRenderConfig(tileSource);
    }

    /**
     * Takes one tile at a time under lock but renders outside it, so several runners can render
     * concurrently; it returns as soon as the queue is empty.
     */
    public final void processJobs() {
        do {
            Tile tile = null;
            synchronized (lock) {
                if (!jobQueue.isEmpty()) {
                    tile = (Tile) jobQueue.removeFirst();
                }
            }

            if (tile == null) {
                return;
            }

            tile.state = Tile.State.DOWNLOADING;

            try {
                Bitmap bitmap = getBitmap(tile, 0);
                // A rendered bitmap is dropped if the loader stopped in the meantime.
                if (bitmap != null) {
                    if (active)
                        deliverTile(bitmap, tile);
                } else {
                    tile.state = Tile.State.ERROR;
                    // A failure is reported to listeners only when this source has a parent
                    // source.
                    if (source.getSource() != null) {
                        notifyTileFailed(tile);
                    }
                }

            } catch (Throwable t) {
                tile.state = Tile.State.ERROR;
                String s = t.getMessage();
                if (s == null) {
                    s = "";
                }
                Log.d("oruxmaps-->", s);
            }
        } while (true);
    }

    /**
     * Returns the map file's languages, or null when no map file was opened or reading them
     * throws.
     */
    public String[] getEntryNames() {
        if (archive != null)
            try {
                return archive.getMapLanguages();
            } catch (Exception e) {

            }
        return null;
    }



    /**
     * Theme-loading callback. It stores the style menu and reads the chosen layer id from default
     * preferences under mapName plus the menu id (mapName "city.xml" and menu "m" give key
     * "city.xmlm"). It falls back to the menu's default layer and returns null if that layer is
     * also missing.
     */
    @Override
    public Set getCategories(XmlRenderThemeStyleMenu styleGroup) {
        mapStyle = styleGroup;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Aplicacion.instance);
        String _style = prefs.getString(mapName + mapStyle.getId(), mapStyle.getDefaultValue());
        XmlRenderThemeStyleLayer mapsforgeThemeStyle = mapStyle.getLayer(_style);
        if (mapsforgeThemeStyle == null) {
            try {
                _style = mapStyle.getDefaultValue();
                mapsforgeThemeStyle = mapStyle.getLayer(_style);
            } catch (Exception e) {}
            if (mapsforgeThemeStyle == null) {
                Log.w("oruxmaps->", "Invalid style " + _style);
                return null;
            }
        }

        // Categories of each overlay enabled in preferences, keyed by overlay id, are added into
        // the set returned by the base layer.
        Set set = mapsforgeThemeStyle.getCategories();
        for (XmlRenderThemeStyleLayer mapsforgeThemeStyle1 : mapsforgeThemeStyle.getOverlays())
            if (prefs.getBoolean(mapsforgeThemeStyle1.getId(), mapsforgeThemeStyle1.isEnabled())) {
                Set set1 = mapsforgeThemeStyle1.getCategories();
                set.addAll(set1);
            }

        return set;
    }

    public final XmlRenderTheme getDefaultResource() {
        return InternalRenderTheme.DEFAULT;
    }

    public XmlRenderThemeStyleMenu getStyleGroup() {
        return mapStyle;
    }

    /**
     * All arguments are ignored; the whole disk cache is purged and 0 is returned.
     */
    @Override
    public int clearCache(long time, int mapPosX, int mapPosY, int viewportWidth, int viewportHeight) {
        tileCache.purge();
        return 0;
    }

    /**
     * This loader does not support batch enqueueing; the call always throws.
     */
    @Override
    public void enqueueAll(List layers) {
        throw new RuntimeException("Not supported");
    }

    /**
     * Load listeners cannot be set on this loader; the call always throws.
     */
    @Override
    public void setLoadListener(TileLoadListener listener) {
        throw new RuntimeException("Not supported");
    }

    /**
     * Waits for initialization, then, holding the same monitor as openMap, destroys the cache and
     * closes the map file. A theme that finished loading is destroyed, and one still loading is
     * cancelled. Every exception is swallowed.
     */
    public final void releaseResources(Future initTask) {
        try {
            waitForFuture(initTask);

            synchronized (this) {
                if (tileCache != null)
                    tileCache.destroy();

                if (archive != null)
                    archive.close();

                if (loadTask != null)
                    if (loadTask.isDone()) {
                        try {
                            loadTask.get().destroy();
                        } catch (Exception e) {

                        }
                    } else {
                        loadTask.cancel(true);
                    }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Registered in onStart and removed in onStop.
     */
    public final void onCacheEvent(ProfileChangedEvent evt) {
        // A profile change reloads only an active loader, and failures are ignored.
        if (active)
            try {
                reload();
            } catch (Exception e) {
            }
    }

    /**
     * retry is ignored. A RendererJob built from column, row, zoom and tileSize serves as the
     * cache key. A cached bitmap is tried first; otherwise the tile is rendered and stored. Any
     * failure returns null, for example when the map file was missing and tileProvider stayed
     * null, and processJobs then marks the tile as failed.
     */
    @Override
    public Bitmap getBitmap(Tile tile, int retry) {
        waitForFuture(initTask);
        Bitmap bm = null;
        try {
            org.mapsforge.core.model.Tile level = new org.mapsforge.core.model.Tile(tile.column, tile.row, (byte) tile.zoom, tileSize);
            RendererJob job = new RendererJob(level, archive, loadTask, mapRenderer, Aplicacion.instance.settings.mapsforgeTextScale, isOverlay, false);

            // A cache read that throws leaves bm null, so the tile is rendered again.
            if (tileCache.containsKey(job)) {
                try {
                    TileBitmap tb = tileCache.get(job);
                    bm = AndroidGraphicFactory.getBitmap(tb);
                } catch (Exception r) {
                }
            }

            if (bm == null) {
                TileBitmap tileData = tileProvider.executeJob(job);
                bm = AndroidGraphicFactory.getBitmap(tileData);
                tileCache.put(job, tileData);
            }
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error executeJob");
        }
        return bm;
    }

    public final void openMap() {
        try {
            MapStyleManager.MapStyle mapStyle = MapStyleManager.getMapsforgeStyle();
            final SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
            // Per-source language key: code "ABC" gives "ABC_mf_lg"; the stored value, or the
            // default legend key, becomes the MapFile's preferred language.
            final String key = this.source.getCode() + "_mf_lg";
            String _style = prefs.getString(key, Aplicacion.instance.settings.defaultLegendKey);
            synchronized (this) {
                XmlRenderTheme resource;
                final String Value = mapStyle.path;
                // With no theme path, the built-in default theme is used and mapName stays empty.
                if (Value == null) {
                    mapName = "";
                    resource = getDefaultResource();
                } else {
                    try {
                        // mapName is the last path segment, so "/themes/city.xml" gives
                        // "city.xml"; it prefixes the style keys read in getCategories.
                        mapName = Value.substring(Value.lastIndexOf("/") + 1);
                        if (mapStyle.path.startsWith("zip://")) {
                            // "zip://<archive>.zip<entry>": split into the archive file and the path inside it
                            final String path2 = mapStyle.path.substring(6);
                            final String lowerCase = path2.toLowerCase(Locale.US);
                            final int n = lowerCase.lastIndexOf(".zip") + 4;
                            resource = new ZipRenderTheme(path2.substring(n), new ZipXmlThemeResourceProvider(new ZipInputStream(new FileInputStream(path2.substring(0, n)))), this);
                        } else
                            resource = new ExternalRenderTheme(new File(mapStyle.path), this);
                    } catch (Exception e) {
                        // If the theme cannot be opened, the default style and the built-in theme
                        // are used instead.
                        mapStyle = MapStyleManager.getDefaultMapsforgeStyle();
                        mapName = "";
                        resource = this.getDefaultResource();
                    }
                }
                mapSource = mapStyle;

                // A static mapsforge setting, so it applies beyond this loader.
                Parameters.NUMBER_OF_THREADS = threadCount;
                mapRenderer = new DisplayModel();

                // The size derived from the 64 multiple is read before the fixed tile size
                // replaces it. A custom mpsScale, such as 1.5, is applied as is. With no custom
                // scale, a derived size larger than tileSize (512 versus 256) forces a user scale
                // factor of 1.
                mapRenderer.setTileSizeMultiple(64);
                final int maxLevel = mapRenderer.getTileSize();
                mapRenderer.setFixedTileSize(tileSize);

                float scale = Aplicacion.instance.settings.mpsScale;
                if (scale > 0 && scale != 1) {
                    mapRenderer.setUserScaleFactor(scale);
                } else if (maxLevel > tileSize) {
                    mapRenderer.setUserScaleFactor(1);
                }
                // Overlays, detected the same way as in the constructor, get a transparent background.
                if (this.source.getSource() != null && this.source.getSource().getTracks().get(0) != this.source) {
                    mapRenderer.setBackgroundColor(0);
                }
                // Also static, shared by all mapsforge rendering.
                DisplayModel.symbolScale = Aplicacion.instance.settings.mapsforgeIconScale;
                // Persistent 512-entry cache in a folder per source code and tile size, for
                // example "mf_cache/ABC256".
                tileCache = new FileSystemTileCache(512, new File(Aplicacion.instance.getCacheDir(), "mf_cache/" + this.source.getCode() + this.source.getTileSize()), AndroidGraphicFactory.INSTANCE, true);
                // The theme is parsed on the app worker pool, and getCategories is called back
                // during parsing; RendererJob receives the future itself.
                loadTask = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, resource, mapRenderer);
                Aplicacion.instance.getWorkerPool().submit(loadTask);
                final File file = new File(this.source.getPath());
                // If the map file is missing, archive and tileProvider stay null, and every later
                // getBitmap returns null.
                if (file.exists()) {
                    archive = new MapFile(file, _style);
                    HillsRenderConfig hillshadeSource;
                    if (Aplicacion.instance.settings.reliefMapMf) {
                        hillshadeSource = createSource(new SimpleShadingAlgorithm(0.1, 0.66));
                        hillshadeSource.setMaginuteScaleFactor(PreferenceUtils.getFloat(prefs, "mf_sh_magn", 1));
                    } else {
                        hillshadeSource = null;
                    }
                    tileProvider = new DatabaseRenderer(archive, AndroidGraphicFactory.INSTANCE, tileCache, null, true, false, hillshadeSource);
                }
            }
        } catch (Exception e2) {
            Log.e("oruxmaps-->", "error opening map", e2);
        }
        // Runs even after a failure, so later waitForFuture calls do not block.
        initTask = null;
    }
}
