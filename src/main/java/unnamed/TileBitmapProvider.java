/*
 * Tile loader backed by the shared TileCache. onStart submits openDatabase to the worker pool and
 * keeps its Future, getBitmap waits on that Future before reading, and onStop submits
 * closeDatabase, which waits for the same open and then releases the cache. On a cache miss the
 * tile is built from a mapsforge DownloadJob through JobBuilder and scaled to 256 pixels.
 * getBitmap also saves that tile to the cache, while processTiles, run by enqueueAll off the
 * calling thread, only attaches PNG bytes and notifies the listener.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;
import java.util.concurrent.Future;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.download.DownloadJob;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.download.tilesource.TileSource;
import org.mapsforge.map.model.DisplayModel;

public class TileBitmapProvider extends AbstractTileLoader implements TileListener {

    /**
     * Fixed at 256, its tile size is passed to every mapsforge Tile built on a cache miss.
     */
    public final DisplayModel tileCache;
    /**
     * Set on a worker thread by openDatabase and cleared by closeDatabase. Readers copy it to a
     * local before use.
     */
    public TileCache database;
    public TileLoadListener listener;
    public Future pendingTask;
    public final TileSource tileFormat;

    public TileBitmapProvider(MapSource source) {
        super(source);
        tileCache = new DisplayModel();
        tileCache.setFixedTileSize(256);
        tileFormat = OpenStreetMapMapnik.INSTANCE;

    }


    /**
     * An open failure is ignored, and database still points at the instance.
     */
    private void openDatabase() {
        database = TileCache.getInstance();
        try {
            database.open();
        } catch (Exception ignored) {
        }
        pendingTask = null;
    }

    /**
     * Blocks until the open task ends; a null future returns at once, and failures and
     * interruption are ignored.
     */
    private void awaitFuture(Future future) {
        try {
            if (future != null) {
                future.get();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        // The fields are copied before submitting, so the close waits for this session's open task
        // and releases this cache, or the one that task opened if none was assigned yet.
        TileCache localTileCache = database;
        Future future = pendingTask;
        Aplicacion.instance.getWorkerPool().submit(() -> closeDatabase(future, localTileCache));
    }

    @Override
    protected void onCancel() {
    }

    @Override
    public void enqueue(Tile tile) {
        // Runs synchronously on the caller's thread; a null bitmap delivers nothing and notifies
        // nobody.
        Bitmap bitmap = getBitmap(tile, 0);
        if (bitmap != null) {
            deliverTile(bitmap, tile);
        }
    }

    @Override
    protected boolean onStart() {
        pendingTask = Aplicacion.instance.getWorkerPool().submit(this::openDatabase);
        return true;
    }

    /**
     * Returns null when no cache is open or the read throws. The cache key includes the map's
     * timestamp and tile size.
     */
    public final Bitmap readTile(int x, int y, int z) {
        TileCache cache = database;
        if (cache != null) {
            try {
                return cache.getBitmap(mapSource.getTimestamp(),x, y, z, mapSource.getTileSize());
            } catch (Exception ignored) {

            }
        }
        return null;

    }

    public final void closeDatabase(Future future, TileCache localTileCache) {
        awaitFuture(future);
        if (localTileCache == null) {
            // With no cache captured at stop, the one the finished open task assigned is released
            // instead.
            localTileCache = database;
        }
        try {
            if (localTileCache != null) {
                localTileCache.release();
            }
            database = null;
        } catch (Exception ignored) {
        }
    }

    public final void processTiles(List tiles) {
        List<Tile> tileList = tiles;
        for (Tile current : tileList) {
            // The listener is re-read for each tile, so clearing it stops the loop at the next
            // tile; tiles with no bitmap are still reported, without data.
            TileLoadListener currentListener = listener;
            if (currentListener != null) {
                Bitmap bitmap = readTile(current.column, current.row, current.zoom);
                if (bitmap == null) {
                    try {
                        // The zoom is narrowed to a byte for the mapsforge Tile.
                        org.mapsforge.core.model.Tile areaDefinition = new org.mapsforge.core.model.Tile(current.column, current.row, (byte) current.zoom, tileCache.getTileSize());
                        DownloadJob job = new DownloadJob(areaDefinition, tileFormat);
                        JobBuilder builder = new JobBuilder(job, AndroidGraphicFactory.INSTANCE);
                        TileBitmap tileBitmap = builder.build();
                        if (tileBitmap != null) {
                            tileBitmap.scaleTo(256, 256);
                            bitmap = AndroidGraphicFactory.getBitmap(tileBitmap);
                        }
                    } catch (Exception ex) {
                        Log.e("oruxmaps-->", "error executeJob");
                    }
                }
                if (bitmap != null) {
                    current.setData(ScreenCapture.toPngBytes(bitmap));
                }
                currentListener.onTileLoaded(current);
            } else {
                break;
            }
        }
    }


    @Override
    public Bitmap getBitmap(Tile tile, int timeout) {
        Bitmap snapshot;
        // When active is false, null is returned without touching the cache. Otherwise the first
        // call may block until the open completes.
        if (active) {
            awaitFuture(pendingTask);
            snapshot = readTile(tile.column, tile.row, tile.zoom);
            if (snapshot == null) {
                try {
                    org.mapsforge.core.model.Tile areaDefinition = new org.mapsforge.core.model.Tile(tile.column, tile.row, (byte) tile.zoom, tileCache.getTileSize());
                    DownloadJob job = new DownloadJob(areaDefinition, tileFormat);
                    JobBuilder builder = new JobBuilder(job, AndroidGraphicFactory.INSTANCE);
                    TileBitmap tileBitmap = builder.build();
                    if (tileBitmap != null) {
                        tileBitmap.scaleTo(256, 256);
                        snapshot = AndroidGraphicFactory.getBitmap(tileBitmap);
                    }

                } catch (Exception ex) {
                    Log.e("oruxmaps-->", "error executeJob");
                }
                if (snapshot != null) {
                    try {
                        // The fetched tile is stored as PNG under the map's timestamp so later
                        // reads hit the cache; save errors are ignored.
                        database.saveToFile(mapSource.getTimestamp(), tile.column, tile.row, tile.zoom, ScreenCapture.toPngBytes(snapshot));

                    } catch (Exception ignored) {

                    }
                }
            }
        } else {
            snapshot = null;
        }
        return snapshot;
    }

    @Override
    public void enqueueAll(List tiles) {
        // Returns at once; the list is processed on a worker thread.
        Aplicacion.instance.getWorkerPool().submit(() -> processTiles(tiles));
    }

    @Override
    public void setLoadListener(TileLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public int clearCache(long mapId, int flags, int row, int column, int zoom) {
        // Returns 0 when no cache is open, otherwise the count reported by deleteRange.
        TileCache cache = database;
        int result;
        if (cache != null) {
            result = cache.deleteRange(mapId, flags, row, column, zoom);
        } else {
            result = 0;
        }
        return result;
    }
}
