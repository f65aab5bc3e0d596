package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Renders contour tiles for one map at a fixed zoomLevel. startLoading builds the resources in the
 * background, and cancelLoad frees them.
 */
public class ContourLayerRenderer {
    public final int zoomLevel;
    public final MapSource mapInfo;
    public final Object lock = new Object();
    public boolean ready;
    public Future loadFuture;
    public oz3 mapFile;
    public ks1 databaseRenderer;
    public ld6 tileCache;
    public wh5 renderJob;
    public zz1 renderConfig;
    public ContourLayerRenderer(MapSource map, int zoom) {
        this.mapInfo = map;
        zoomLevel = zoom;
    }

    public static MapSource getConfiguredMapFile() {
        // Returns null when the preference is unset.
        String mapfilepath = ProfileUtils2.getDefaultPrefs().getString("c_l_mfm", null);
        if (mapfilepath == null)
            return null;
        return Aplicacion.instance.logger.getMapByPath(mapfilepath);

    }

    public void cancelLoad() {
        // ready is cleared first so renderTile stops using the resources. Disposal waits for the
        // load future, so nothing is freed mid-load.
        ready = false;
        // Captured here because loadResources sets loadFuture to null when done.
        final Future h = this.loadFuture;
        Aplicacion.instance.getWorkerPool().submit(() -> this.disposeResources(h));
    }

    public final l47 createRenderTheme() {
        return new z01(Aplicacion.instance.getAssets(), "", "mapsforge/contour_lines3.xml");
    }

    public final void disposeResources(Future future) {
        try {
            awaitFuture(future);
            synchronized (this) {
                if (tileCache != null) {
                    tileCache.destroy();
                }

                if (mapFile != null) {
                    mapFile.b();
                }

                if (renderJob != null) {
                    // get() is called only on a finished job; an unfinished one is cancelled with
                    // interrupt.
                    if (renderJob.isDone()) {
                        try {
                            uh5 mapLayerRenderer2 = (uh5) renderJob.get();
                            mapLayerRenderer2.e();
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
     * Blocks until the future ends and swallows every exception, including interruption.
     */
    public final void awaitFuture(Future future) {
        try {
            if (future != null) {
                future.get();
            }
        } catch (Exception ignored) {
        }
    }

    public final void loadResources() {
        try {
            synchronized (this) {
                l47 renderTheme = createRenderTheme();
                qy4.e = 1;
                renderConfig = new zz1();
                renderConfig.N(256);
                renderConfig.K(zoomLevel);
                renderConfig.I(0);
                // One cache directory per map code and zoom. For example, code "abc" at zoom 12
                // gives mf_cache/abccl12.
                tileCache = new qf2(512, new File(Aplicacion.instance.getCacheDir(), "mf_cache/" + mapInfo.getCode() + "cl" + zoomLevel), vt0.c, true);
                renderJob = new wh5(vt0.c, renderTheme, renderConfig);
                // Runs synchronously inside the lock, before the map file is opened.
                renderJob.run();
                File f = new File(mapInfo.getPath());
                // When the file is missing, mapFile and databaseRenderer stay null. renderTile
                // then fails inside its try and returns null.
                if (f.exists()) {
                    mapFile = new oz3(f);
                    databaseRenderer = new ks1(mapFile, vt0.c, tileCache, null, true, false, null);
                }
            }
        } catch (Exception ignored) {
        }
        // Cleared even after a failed load, so renderTile no longer waits on it.
        loadFuture = null;

    }

    public boolean startLoading() {
        ready = true;
        loadFuture = Aplicacion.instance.getWorkerPool().submit(this::loadResources);
        return true;
    }

    public Bitmap renderTile(Tile tile) {
        Bitmap b = null;
        // Returns null when not ready or when rendering fails.
        if (ready) {
            awaitFuture(loadFuture);
            // Renders are serialised on lock; loading and disposal lock on this instead.
            synchronized (lock) {
                try {
                    ed6 level = new ed6(tile.column, tile.row, (byte) tile.zoom, zoomLevel);
                    hd6 renderedTile;
                    zh5 userForLevel = new zh5(level, mapFile, renderJob, renderConfig, Aplicacion.instance.settings.mapTextScale, true, false);
                    // A cache hit is reused; otherwise the tile is rendered and stored.
                    if (tileCache.f(userForLevel)) {
                        b = vt0.w(tileCache.p(userForLevel));
                    } else {
                        renderedTile = databaseRenderer.q(userForLevel);
                        b = vt0.w(renderedTile);
                        tileCache.e(userForLevel, renderedTile);

                    }
                } catch (Exception e) {
                    Log.e("oruxmaps-->", "error executeJob");

                }
            }
        }
        return b;
    }

}
