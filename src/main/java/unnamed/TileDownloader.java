/*
 * Loads map tiles for an online source, checking a local tile cache before downloading over HTTP.
 * Tiles wait in one queue guarded by queueLock and are drained by workers on a fixed thread pool:
 * enqueueAll starts batch workers that hand tile bytes to a TileLoadListener under a shared retry
 * budget, while enqueueTile starts single-tile workers that deliver decoded bitmaps and write
 * downloads to the cache. onStart opens the cache asynchronously and creates the pool, so it must
 * run before tiles are queued; enqueue, getBitmap and closeCache wait for that opening first.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.Aplicacion;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Request;

public class TileDownloader extends AbstractTileLoader implements TileListener {
    /**
     * Guards tileQueue, retryCount and pool submission; every queue access holds it.
     */
    public final Object queueLock = new Object();
    public final LinkedList tileQueue = new LinkedList<>();
    public final Paint tilePaint;
    public final Runnable workerTask;
    public final Runnable singleWorker;
    /**
     * Key under which this source's tiles are read from and written to the cache, taken from the
     * source's timestamp.
     */
    public final long sourceId;
    public final TileUrls.UrlSource urlFactory;
    public ThreadPoolExecutor threadPool;
    public String userAgent;
    public String referer;
    public TileCache tileCache;
    public Future initFuture;
    /**
     * batchSize is the number of failures allowed in the current enqueueAll batch; retryCount
     * counts failures so far across all of its tiles and threads.
     */
    public int batchSize;
    public int retryCount;
    public TileLoadListener listener;
    public int threadCount;

    public TileDownloader(OnlineMapSource src) {
        super(src);
        tilePaint = new Paint();
        workerTask = this::runFetchLoop;
        singleWorker = this::runDownloadLoop;

        // Without a source limit the pool size is the processor count clamped to 1..4; for example
        // 8 processors give 4 threads and 2 give 2.
        if (src.getMaxThreads() > 0) {
            this.threadCount = src.getMaxThreads();
        } else {
            // default thread number
            this.threadCount = Math.min(2 * 2, Math.max(1, threadCount = Runtime.getRuntime().availableProcessors()));
        }
        this.sourceId = src.getTimestamp();
        this.urlFactory = src.getUrlSource();
        // Index 0 is the user name, index 1 the password; the array needs both.
        if (src.getCredentials() != null) {
            this.userAgent = src.getCredentials()[0];
            this.referer = src.getCredentials()[1];
        }
        // Alpha is the source scale times 256, so a scale of 0.5 draws tiles at alpha 128.
        tilePaint.setAlpha((int) (256 * src.getScale()));
    }

    /**
     * Batch worker: takes tiles from the head of the queue until it is empty, looks each up in the
     * cache and downloads on a miss, then reports it to the listener. The HTTP client is created
     * on the first miss and reused for the rest of this run.
     */
    private void runFetchLoop() {
        OkHttpClient client = null;

        while (true) {
            Tile tile = null;
            synchronized (queueLock) {
                if (tileQueue.isEmpty()) return;
                tile = (Tile) tileQueue.removeFirst();
            }

            if (tile == null) return;

            Response response = null;
            try {
                // check cache
                byte[] data = fetchCachedBytes(tile.column, tile.row, tile.zoom);
                if (data != null && data.length > 0) {
                    tile.setData(data);
                } else {
                    // not on cache, download it
                    String url = urlFactory.buildUrl(tile.column, tile.row, tile.zoom);
                    if (client == null)
                        client = HttpRequests.createClient(url, 6000, 20000, userAgent, referer);
                    Request request = HttpRequests.buildGetRequest(url, ((OnlineMapSource) mapSource).getRequestHeaders(), ((OnlineMapSource) mapSource).getRequestOptions());
                    response = client.newCall(request).execute();
                    data = response.body() == null ? null : response.body().bytes();
                    if (data != null && data.length > 0)
                        tile.setData(data);
                }
            } catch (Throwable e) {
            } finally {
                if (response != null) response.close();
            }

            // listener not set, finish thread
            TileLoadListener tileListener = listener;
            // Fetch errors were swallowed above, so a tile without data falls through to the
            // failure path below; the listener is read once, and with none set the worker ends and
            // the tile is dropped.
            if (tileListener == null) return;
            if (tile.getData() != null) {
                // Decoding checks the bytes form an image; when the source has no underlying
                // source and a scale below 1, the tile is redrawn with tilePaint's alpha and its
                // bytes replaced with PNG data.
                tile.setBitmap(Tile.decodeBytes(tile.getData(), mapSource.getTileSize(), mapSource.getTileSize()));
                Bitmap bitmap = tile.acquireBitmap();
                if (bitmap != null) {
                    if (mapSource.getSource() == null && mapSource.getScale() < 1f) {
                        Bitmap bitPP = BitmapUtils.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitPP);
                        canvas.drawBitmap(bitmap, 0, 0, tilePaint);
                        tile.setData(ScreenCapture.toPngBytes(bitPP));
                    }
                    // The listener receives bytes only: the bitmap is released and cleared and the
                    // state reset to CREATED before the callback.
                    tile.release();
                    tile.state = Tile.State.CREATED;
                    tile.setBitmap(null);
                    tileListener.onTileLoaded(tile);

                    continue;
                }
            }
            // something went wrong: requeue the tile until the retry budget is used up
            boolean overBudget;
            synchronized (queueLock) {
                // Failures share one budget: with 25 tiles batchSize is 25/10 + 1 = 3, so the
                // first three failures requeue their tiles at the tail and each later one reports
                // null to the listener and drops the tile.
                overBudget = (++retryCount) > batchSize;
            }
            if (overBudget) {
                tileListener.onTileLoaded(null);
            } else {
                synchronized (queueLock) {
                    tileQueue.add(tile);
                }
            }
        }
    }

    /**
     * Single-tile worker started by enqueueTile: marks each tile DOWNLOADING, serves it from the
     * cache or the network through deliverTile, and marks it ERROR on failure. Like the batch
     * worker it exits once the queue is empty.
     */
    private void runDownloadLoop() {
        OkHttpClient client = null;

        while (true) {
            Tile tile = null;
            synchronized (queueLock) {
                if (tileQueue.isEmpty()) return;
                tile = (Tile) tileQueue.removeFirst();
            }

            if (tile == null) return;
            tile.state = Tile.State.DOWNLOADING;

            Response response = null;
            try {
                int column_signed;
                // For a hidden source the column is wrapped into the width of the zoom level's
                // tile entry, found at index zoom minus the first entry's tileId; with width 8,
                // column -1 becomes 7 and column 9 becomes 1.
                if (mapSource.hidden) {
                    if (tile.column < 0) {
                        column_signed = tile.column + mapSource.tiles[(tile.zoom - mapSource.tiles[0].tileId)].tileX;
                    } else {
                        column_signed = tile.column % mapSource.tiles[(tile.zoom - mapSource.tiles[0].tileId)].tileX;
                    }
                } else {
                    column_signed = tile.column;
                }
                // check cache
                Bitmap b = loadCachedBitmap(column_signed, tile.row, tile.zoom);
                if (b != null) {
                    deliverTile(b, tile);
                } else {
                    // not on cache, download it
                    String url = urlFactory.buildUrl(column_signed, tile.row, tile.zoom);
                    if (client == null)
                        client = HttpRequests.createClient(url, 6000, 20000, userAgent, referer);
                    Request request = HttpRequests.buildGetRequest(url, ((OnlineMapSource) mapSource).getRequestHeaders(), ((OnlineMapSource) mapSource).getRequestOptions());
                    response = client.newCall(request).execute();

                    b = null;
                    // The body is read only while active; otherwise the tile is marked ERROR
                    // below.
                    if (active) {
                        byte[] data = response.body() == null ? null : response.body().bytes();
                        if (data != null && data.length > 0) {
                            b = Tile.decodeBytes(data, mapSource.getTileSize(), mapSource.getTileSize());
                            if (b != null) {
                                // Same alpha redraw as the batch path; the decoded bitmap is
                                // recycled once copied.
                                if (mapSource.getSource() == null && mapSource.getScale() < 1f) {
                                    Bitmap bitPP = BitmapUtils.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitPP);
                                    canvas.drawBitmap(b, 0, 0, tilePaint);
                                    BitmapUtils.recycle(b);
                                    b = bitPP;
                                }
                                deliverTile(b, tile);
                                // Online sources cache the raw downloaded bytes, not the
                                // alpha-adjusted bitmap; a failed cache write does not affect the
                                // delivered tile.
                                if (mapSource.isOnlineType()) {
                                    try {
                                        tileCache.saveToFile(sourceId, column_signed, tile.row, tile.zoom, data);
                                    } catch (Exception ignored) {
                                    }
                                }
                                continue;
                            }
                        }
                    }

                    // Reached when inactive, when the body is empty or when the bytes do not
                    // decode; listeners are told only while active.
                    tile.state = Tile.State.ERROR;
                    if (active) notifyTileFailed(tile);
                }
            } catch (Throwable e) {
                tile.state = Tile.State.ERROR;
                if (active) notifyTileFailed(tile);
            } finally {
                if (response != null) response.close();
            }
        }
    }

    /**
     * Any failure, including a cache not yet opened, yields null and is treated as a cache miss.
     */
    private Bitmap loadCachedBitmap(int col, int row, int zoom) {
        Bitmap b = null;
        try {
            b = tileCache.getBitmap(sourceId, col, row, zoom, mapSource.getTileSize());
        } catch (Throwable ignored) {
        }

        return b;
    }

    @Override
    protected void onCancel() {
        // Drops pending tiles; a worker busy with a tile finishes it, then finds the queue empty
        // and exits.
        synchronized (queueLock) {
            if (!tileQueue.isEmpty()) tileQueue.clear();
        }
    }

    @Override
    protected boolean onStart() {
        // The cache opens on the app worker pool while the thread pool is created here, so the
        // caller does not wait for the cache.
        initFuture = Aplicacion.instance.getWorkerPool().submit(this::openCache);
        this.threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
        return true;
    }

    @Override
    protected void onStop() {
        // The current future is captured so closeCache waits for that same opening before
        // releasing the cache.
        Future future = initFuture;
        Aplicacion.instance.getWorkerPool().execute(() -> closeCache(future));
        synchronized (queueLock) {
            // shutdown lets running workers finish but accepts no new tasks; enqueueTile and
            // enqueueAll check isShutdown before submitting.
            this.threadPool.shutdown();
        }
    }

    @Override
    public void enqueue(Tile tile) {
        // Blocks the caller until the cache has been opened.
        awaitFuture(initFuture);
        enqueueTile(tile);
    }

    /**
     * Synchronous fetch of one tile with the same column wrapping, cache lookup and cache write as
     * the queued path but no alpha redraw; a new client is built per call, and null is returned
     * when inactive, on an empty or undecodable body, or on any error.
     */
    @Override
    public Bitmap getBitmap(Tile tile, int timeoutForConnection) {
        awaitFuture(initFuture);
        Response response = null;
        try {
            int col = tile.column;
            if (mapSource.hidden) {
                if (col < 0) {
                    col += mapSource.tiles[(tile.zoom - mapSource.tiles[0].tileId)].tileX;
                } else {
                    col = col % mapSource.tiles[(tile.zoom - mapSource.tiles[0].tileId)].tileX;
                }
            }
            Bitmap bitmap = loadCachedBitmap(col, tile.row, tile.zoom);
            if (bitmap != null) return bitmap;

            String url = urlFactory.buildUrl(col, tile.row, tile.zoom);
            OkHttpClient client = HttpRequests.createClient(url, 6000, 20000, userAgent, referer);

            Request request = HttpRequests.buildGetRequest(url, ((OnlineMapSource) mapSource).getRequestHeaders(), ((OnlineMapSource) mapSource).getRequestOptions());
            response = client.newCall(request).execute();
            if (active) {
                byte[] data = response.body() == null ? null : response.body().bytes();
                if (data != null && data.length > 0) {
                    bitmap = Tile.decodeBytes(data, mapSource.getTileSize(), mapSource.getTileSize());
                    if (bitmap != null) {
                        if (mapSource.isOnlineType()) {
                            try {
                                tileCache.saveToFile(sourceId, col, tile.row, tile.zoom, data);
                            } catch (Exception ignored) {
                            }
                        }
                        return bitmap;
                    }
                }
            }
            return null;
        } catch (Throwable e) {
        } finally {
            if (response != null) response.close();
        }
        return null;
    }

    public final void enqueueTile(Tile tile) {
        if (!OnlineMapSource.isOfflineMode()) {
            synchronized (queueLock) {
                tileQueue.addLast(tile);
                // Workers return once the queue is empty, so a new one is submitted while fewer
                // than threadCount are active; getActiveCount is only an estimate.
                if (!threadPool.isShutdown() && threadPool.getActiveCount() < threadCount)
                    threadPool.execute(singleWorker);
            }
        } else {
            // In offline mode nothing is queued: the tile is marked ERROR at once, and listeners
            // are told only when the source has an underlying source.
            tile.state = Tile.State.ERROR;
            if (mapSource.getSource() != null) notifyTileFailed(tile);
        }
    }

    public final byte[] fetchCachedBytes(int column, int row, int zoom) {
        byte[] data = null;
        try {
            data = tileCache.getBytes(sourceId, column, row, zoom);
        } catch (Throwable ignored) {
        }
        return data;
    }

    public final void closeCache(Future waitOnInit) {
        awaitFuture(waitOnInit);
        try {
            if (tileCache != null) tileCache.release();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void enqueueAll(List tiles) {
        // A batch replaces whatever was queued, sets the failure budget to a tenth of the batch
        // plus one, and starts threadCount batch workers; when inactive only retryCount is reset.
        retryCount = 0;
        if (active) {
            synchronized (queueLock) {
                tileQueue.clear();
                tileQueue.addAll(tiles);
                batchSize = (tileQueue.size() / 10) + 1;
                for (int i = 0; i < threadCount; i++) {
                    if (!threadPool.isShutdown()) threadPool.execute(workerTask);
                }
            }
        }
    }

    /**
     * Exceptions from the future, including interruption, are ignored, so callers go on even if
     * opening the cache failed.
     */
    private void awaitFuture(Future f) {
        if (f != null) {
            try {
                f.get();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void setLoadListener(TileLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Errors while opening are ignored, which leaves later cache reads to fail into misses;
     * clearing initFuture lets later waits return at once.
     */
    private void openCache() {
        try {
            tileCache = TileCache.getInstance();
            tileCache.open();
        } catch (Exception ignored) {
        }
        initFuture = null;
    }

    @Override
    public int clearCache(long sourceId, int zoom, int x, int y, int max) {
        return tileCache.deleteRange(sourceId, zoom, x, y, max);
    }

}
