/*
 * Renders contour-line tiles from a mapsforge map file using a bundled contour render theme, and
 * keeps the rendered tiles in a disk cache. startLoading marks the renderer ready and loads the
 * theme, cache and map file on the worker pool. renderTile waits for that load, then serves each
 * tile from the cache or renders it and stores it. cancelLoad clears ready and, on the worker
 * pool, waits for the load before destroying the cache, map file and theme. lock keeps rendering
 * and disposal apart.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.concurrent.Future;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.util.Parameters;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.layer.cache.FileSystemTileCache;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

public class ContourLayerRenderer {
    /**
     * Used as the pixel tile size: it goes to setFixedTileSize, to every mapsforge Tile as its
     * tile size, and into the cache directory name.
     */
    public final int zoomLevel;
    public final MapSource mapInfo;
    public final Object lock = new Object();
    /**
     * Set by startLoading before the load finishes, and cleared by cancelLoad; renderTile returns
     * null while it is false.
     */
    public boolean ready;
    /**
     * loadResources sets this to null at the end of its own run, so later awaitFuture calls return
     * at once.
     */
    public Future loadFuture;
    public MapFile mapFile;
    public DatabaseRenderer databaseRenderer;
    public TileCache tileCache;
    public RenderThemeFuture renderJob;
    public DisplayModel renderConfig;
    public ContourLayerRenderer(MapSource map, int zoom) {
        this.mapInfo = map;
        zoomLevel = zoom;
    }

    /**
     * Reads the map path from the default prefs key "c_l_mfm"; returns null when that key is
     * unset.
     */
    public static MapSource getConfiguredMapFile() {
        String mapfilepath = ProfileUtils.getDefaultPrefs().getString("c_l_mfm", null);
        if (mapfilepath == null)
            return null;
        return Aplicacion.instance.logger.getMapByPath(mapfilepath);

    }

    /**
     * Captures the current future so disposal waits for the load it belongs to. Disposal runs on
     * the worker pool, so the caller does not block.
     */
    public void cancelLoad() {
        ready = false;
        final Future h = this.loadFuture;
        Aplicacion.instance.getWorkerPool().submit(() -> this.disposeResources(h));
    }

    public final XmlRenderTheme createRenderTheme() {
        return new AssetsRenderTheme(Aplicacion.instance.getAssets(), "", "mapsforge/contour_lines3.xml");
    }

    /**
     * If the theme future has finished, the built theme is destroyed; otherwise the future is
     * cancelled. The fields still point at the closed objects afterwards.
     */
    public final void disposeResources(Future future) {
        try {
            awaitFuture(future);
            synchronized (lock) {
                if (tileCache != null) {
                    tileCache.destroy();
                }

                if (mapFile != null) {
                    mapFile.close();
                }

                if (renderJob != null) {
                    if (renderJob.isDone()) {
                        try {
                            RenderTheme mapLayerRenderer2 = renderJob.get();
                            mapLayerRenderer2.destroy();
                        } catch (Exception ignored) {
                        }
                    } else {
                        renderJob.cancel(true);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocks until the future completes. Any failure, cancellation or interruption is ignored, so
     * the caller always goes on.
     */
    public final void awaitFuture(Future future) {
        try {
            if (future != null) {
                future.get();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Locks on this, not on lock, so a load and a render do not exclude each other; renderTile
     * relies on awaitFuture instead. NUMBER_OF_THREADS is a static mapsforge setting, so it
     * affects all mapsforge rendering in the process. renderJob.run() builds the theme on this
     * thread. When the map file does not exist, databaseRenderer stays null, and a later cache
     * miss fails inside renderTile's catch, which returns null.
     */
    public final void loadResources() {
        try {
            synchronized (this) {
                XmlRenderTheme renderTheme = createRenderTheme();
                Parameters.NUMBER_OF_THREADS = 1;
                renderConfig = new DisplayModel();
                renderConfig.setTileSizeMultiple(256);
                renderConfig.setFixedTileSize(zoomLevel);
                renderConfig.setBackgroundColor(0);
                // 512 cached tiles in a directory per map code and tile size, named
                // mf_cache/<code>cl<size>.
                tileCache = new FileSystemTileCache(512, new File(Aplicacion.instance.getCacheDir(), "mf_cache/" + mapInfo.getCode() + "cl" + zoomLevel), AndroidGraphicFactory.INSTANCE, true);
                renderJob = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, renderTheme, renderConfig);
                renderJob.run();
                File f = new File(mapInfo.getPath());
                if (f.exists()) {
                    mapFile = new MapFile(f);
                    databaseRenderer = new DatabaseRenderer(mapFile, AndroidGraphicFactory.INSTANCE, tileCache, null, true, false, null);
                }
            }
        } catch (Exception ignored) {
        }
        // Any exception during loading is swallowed; fields assigned before the failure keep their
        // values.
        loadFuture = null;

    }

    /**
     * Always returns true.
     */
    public boolean startLoading() {
        ready = true;
        loadFuture = Aplicacion.instance.getWorkerPool().submit(this::loadResources);
        return true;
    }

    /**
     * Returns null when the renderer is not ready or when rendering throws. Otherwise it waits for
     * the load and works under lock so that disposal cannot close the map file or cache
     * mid-render.
     */
    public Bitmap renderTile(Tile tile) {
        Bitmap b = null;
        if (ready) {
            awaitFuture(loadFuture);
            // Renders and disposal are serialised on lock; loading locks on this instead.
            synchronized (lock) {
                try {
                    org.mapsforge.core.model.Tile level = new org.mapsforge.core.model.Tile(tile.column, tile.row, (byte) tile.zoom, zoomLevel);
                    TileBitmap renderedTile;
                    RendererJob userForLevel = new RendererJob(level, mapFile, renderJob, renderConfig, Aplicacion.instance.settings.mapsforgeTextScale, true, false);
                    // A cache hit skips rendering; on a miss the tile is rendered and then stored
                    // under the same job key.
                    if (tileCache.containsKey(userForLevel)) {
                        b = AndroidGraphicFactory.getBitmap(tileCache.get(userForLevel));
                    } else {
                        renderedTile = databaseRenderer.executeJob(userForLevel);
                        b = AndroidGraphicFactory.getBitmap(renderedTile);
                        tileCache.put(userForLevel, renderedTile);

                    }
                } catch (Exception e) {
                    Log.e("oruxmaps-->", "error executeJob");

                }
            }
        }
        return b;
    }

}
