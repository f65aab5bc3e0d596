/*
 * Renders terrain tiles from CompositeElevationProvider, choosing the variant by map type, and
 * caches each bitmap by name in a shared disk cache. enqueue puts tiles on a locked queue and
 * starts drain tasks on a fixed pool, with at most threadCount running at once. Each drain takes
 * tiles until the queue is empty, renders them and dispatches the successes. onStart must create
 * the executor before enqueue is called; onCancel empties the queue and onStop shuts the pool
 * down.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ShadeTileLoader extends AbstractTileLoader implements TileListener {
    public static final ImageDiskCache diskCache = ImageDiskCache.getShared();

    public ThreadPoolExecutor executor;

    public final Object lockQueue = new Object();
    public final LinkedList queue = new LinkedList();

    public final Runnable drainTask = () -> queueDrain();

    public final int tileSize;

    /**
     * Clamped to 1..4 from the processor count. For example, 8 processors give 4 threads and a
     * pool of the same size.
     */
    public int threadCount;

    /**
     * Number of drain tasks started and not yet finished. It is read and changed only while
     * lockQueue is held.
     */
    private int runningDrains;

    public ShadeTileLoader(MapSource mapSource, int tileSize2) {
        super(mapSource);
        this.tileSize = tileSize2;
        this.threadCount = Runtime.getRuntime().availableProcessors();
        int i = this.threadCount;
        if (i < 1) {
            this.threadCount = 1;
        } else if (i > 4) {
            this.threadCount = 4;
        }
    }

    private void queueDrain() {
        Tile t;
        do {
            synchronized (this.lockQueue) {
                t = this.queue.isEmpty() ? null : (Tile) this.queue.removeFirst();
                // The count drops in the same locked block that found the queue empty. An enqueue,
                // which adds under this lock, either lands before the check and is taken here, or
                // sees the lower count and starts a new drain.
                if (t == null) {
                    this.runningDrains--;
                }
            }
            if (t != null) {
                t.state = Tile.State.DOWNLOADING;
                try {
                    t.setBitmap(renderDefault(t));
                    // Only a tile with a bitmap is dispatched. An empty result or any Throwable
                    // leaves the tile in ERROR without dispatch.
                    if (t.hasBitmap()) {
                        t.parent = null;
                        t.state = Tile.State.DOWNLOADED;
                        dispatchTile(t);
                    } else {
                        t.state = Tile.State.ERROR;
                    }
                } catch (Throwable th) {
                    t.state = Tile.State.ERROR;
                }
            } else {
                return;
            }
        } while (true);
    }

    @Override
    protected void onStop() {
        synchronized (this.lockQueue) {
            // shutdown lets running drains finish. After it, enqueue still queues tiles but starts
            // no new drain.
            if (this.executor != null) {
                this.executor.shutdown();
            }
        }
    }

    @Override
    public void setLoadListener(TileLoadListener newJobs) {
        throw new RuntimeException("no implementado");
    }

    @Override
    protected void onCancel() {
        synchronized (this.lockQueue) {
            if (!this.queue.isEmpty()) {
                // Running drains finish their current tile, then find the queue empty and exit.
                this.queue.clear();
            }
        }
    }

    @Override
    public void enqueue(Tile tile) {
        // Treats the first entry's tileId as the lowest zoom and the last entry's as the highest.
        // A tile outside that range is dispatched as ERROR at once and is never queued.
        if (tile.zoom < this.mapSource.tiles[0].tileId || tile.zoom > this.mapSource.tiles[this.mapSource.tiles.length - 1].tileId) {
            tile.state = Tile.State.ERROR;
            dispatchTile(tile);
            return;
        }
        synchronized (this.lockQueue) {
            this.queue.addLast(tile);
            // A new drain starts only while below the cap, and otherwise an active drain picks the
            // tile up. Example: with threadCount 4 and 4 drains running, the tile just waits in
            // the queue.
            if (!this.executor.isShutdown() && this.runningDrains < this.threadCount) {
                this.runningDrains++;
                this.executor.execute(this.drainTask);
            }
        }
    }

    @Override
    public void enqueueAll(List tiles) {
        throw new RuntimeException("no implementado");
    }

    @Override
    protected boolean onStart() {
        // enqueue dereferences executor, so calling enqueue before this runs throws
        // NullPointerException.
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(this.threadCount);
        return true;
    }

    @Override
    public int clearCache(long id, int zone, int ordinal, int version, int reason) {
        // Clears disk entries under the map type name and reports 0 whatever the arguments are.
        diskCache.clearCache(this.mapSource.getMapType().toString());
        return 0;
    }

    public Bitmap renderTile(Tile t, MapSource.MapType mt) {
        return renderWithMode(t, mt);
    }

    public Bitmap renderCached(Tile t, MapSource.MapType mt, int alpha) {
        MapSource.MapType mapType = mt;
        // Unlike renderWithMode, this limits zoom to the app's DEM zoom settings and measures
        // pixels from the tile set origin.
        if (t.zoom < Aplicacion.instance.settings.minDemZ || t.zoom > Aplicacion.instance.settings.maxDemZ) {
            return null;
        }
        TileInfo ti = this.mapSource.getTileByIndex(t.zoom);
        if (ti == null) {
            return null;
        }
        int tileSizeInPixels = this.mapSource.getTileSize();
        // Pixel positions use the map source's tile size, while the bitmap size and cache key use
        // this.tileSize. Example: column 10, originX 8 and 256-pixel tiles give 512 for the left
        // edge and 767 for the right edge.
        int alphaInPx = (t.column - ti.originX) * tileSizeInPixels;
        int alphaInPy = (t.row - ti.originY) * tileSizeInPixels;
        // The key holds origin-relative column and row, so it differs from renderWithMode's key
        // for the same tile whenever the origin is not zero.
        String keydc = String.format(Locale.US, "%s_%d_%d_%d_%d", new Object[]{mt.toString() + this.mapSource.getSource(), Integer.valueOf(t.column - ti.originX), Integer.valueOf(t.row - ti.originY), Integer.valueOf(t.zoom), Integer.valueOf(this.tileSize)});
        Bitmap bmp = diskCache.getBitmapByName(keydc, this.tileSize);
        if (bmp == null) {
            double[] pixelInLatLon1 = new double[2];
            double[] pixelInLatLon2 = new double[2];
            MapGeometry projection = ti.getProjection();
            projection.pixelToLatLon(alphaInPx, alphaInPy, pixelInLatLon1);
            projection.pixelToLatLon(((t.column - ti.originX + 1) * tileSizeInPixels) - 1, ((t.row - ti.originY + 1) * tileSizeInPixels) - 1, pixelInLatLon2);
            // RELIEF maps to getSlopeTile, SLOPE to getContourTile, ASPECT to getTile and any
            // other type to getHillshadeTile. The arguments are the size, the bottom-right first
            // coordinate, the top-left first, the top-left second and the bottom-right second,
            // then alpha.
            if (mapType == MapSource.MapType.RELIEF) {
                bmp = CompositeElevationProvider.getDefault().getSlopeTile(this.tileSize, pixelInLatLon2[0], pixelInLatLon1[0], pixelInLatLon1[1], pixelInLatLon2[1], alpha);
            } else if (mapType == MapSource.MapType.SLOPE) {
                bmp = CompositeElevationProvider.getDefault().getContourTile(this.tileSize, pixelInLatLon2[0], pixelInLatLon1[0], pixelInLatLon1[1], pixelInLatLon2[1], alpha);
            } else if (mapType == MapSource.MapType.ASPECT) {
                bmp = CompositeElevationProvider.getDefault().getTile(this.tileSize, pixelInLatLon2[0], pixelInLatLon1[0], pixelInLatLon1[1], pixelInLatLon2[1], alpha);
            } else {
                bmp = CompositeElevationProvider.getDefault().getHillshadeTile(this.tileSize, pixelInLatLon2[0], pixelInLatLon1[0], pixelInLatLon1[1], pixelInLatLon2[1], alpha);
            }
            // Only non-null renders are cached, so a failed render is tried again on the next
            // request.
            if (bmp != null) {
                diskCache.putBitmapByName(keydc, bmp);
            }
        }
        return bmp;
    }

    public final Bitmap renderDefault(Tile t) {
        return renderWithMode(t, this.mapSource.getMapType());
    }

    public final Bitmap renderWithMode(Tile t, MapSource.MapType mt) {
        Bitmap bmp = null;
        TileInfo ti = this.mapSource.getTileByIndex(t.zoom);
        if (ti != null) {
            // The key joins the map type name with the source, then column, row, zoom and size, so
            // each type and size is cached separately.
            String keydc = String.format(Locale.US, "%s_%d_%d_%d_%d", new Object[]{mt.toString() + this.mapSource.getSource(), Integer.valueOf(t.column), Integer.valueOf(t.row), Integer.valueOf(t.zoom), Integer.valueOf(this.tileSize)});
            bmp = diskCache.getBitmapByName(keydc, this.tileSize);
            if (bmp == null) {
                double[] pixelInLatLon1 = new double[2];
                double[] pixelInLatLon2 = new double[2];
                MapGeometry projection = ti.getProjection();
                // Tile corners in projected pixels: with tileSize 256, column 3 and row 2 they are
                // (768, 512) and (1023, 767).
                projection.pixelToLatLon(t.column * this.tileSize, t.row * this.tileSize, pixelInLatLon1);
                projection.pixelToLatLon(((t.column + 1) * this.tileSize) - 1, ((t.row + 1) * this.tileSize) - 1, pixelInLatLon2);
                // Same type-to-method mapping as renderCached, with alpha fixed at 255.
                if (mt == MapSource.MapType.RELIEF) {
                    bmp = CompositeElevationProvider.getDefault().getSlopeTile(this.tileSize, pixelInLatLon2[0], pixelInLatLon1[0], pixelInLatLon1[1], pixelInLatLon2[1], 255);
                } else if (mt == MapSource.MapType.SLOPE) {
                    bmp = CompositeElevationProvider.getDefault().getContourTile(this.tileSize, pixelInLatLon2[0], pixelInLatLon1[0], pixelInLatLon1[1], pixelInLatLon2[1], 255);
                } else if (mt == MapSource.MapType.ASPECT) {
                    bmp = CompositeElevationProvider.getDefault().getTile(this.tileSize, pixelInLatLon2[0], pixelInLatLon1[0], pixelInLatLon1[1], pixelInLatLon2[1], 255);
                } else {
                    bmp = CompositeElevationProvider.getDefault().getHillshadeTile(this.tileSize, pixelInLatLon2[0], pixelInLatLon1[0], pixelInLatLon1[1], pixelInLatLon2[1], 255);
                }
                if (bmp != null) {
                    diskCache.putBitmapByName(keydc, bmp);
                }
            }
        }
        return bmp;
    }

    @Override // unnamed.AbstractTileLoader, unnamed.TileLoader
    public Bitmap getBitmap(Tile t, int alpha) {
        return renderDefault(t);
    }
}
