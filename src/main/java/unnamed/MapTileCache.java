package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

public class MapTileCache extends AbstractTileLoader implements TileListener {
    public GarminMapLayer store;
    /**
     * Kept as a field so register and unregister get the same reference.
     */
    public final ProfileChangedEvent.Listener listener = this::onReady;
    public Future pendingTask;

    public MapTileCache(MapSource source) {
        super(source);
    }

    /**
     * Runs only while active. Failures in reload are ignored.
     */
    private void onReady(ProfileChangedEvent event) {
        if (active)
            try {
                reload();
            } catch (Exception e) {
            }
    }

    /**
     * Runs on the worker pool after open. Clearing pendingTask stops later getBitmap calls from
     * waiting on it.
     */
    private void releaseStore() {
        try {
            store.load();
        } catch (Exception e) {
        }
        pendingTask = null;
    }

    /**
     * Blocks until the task ends. Its failures and interruptions are ignored.
     */
    private void awaitTask(Future future) {
        if (future != null) {
            try {
                future.get();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onStop() {
        Aplicacion.instance.eventBus.unregister(ProfileChangedEvent.TYPE, listener);
        // Captured into locals so the background close works on the store and load task as they
        // are now, even if the fields change.
        GarminMapLayer store = this.store;
        Future pending = pendingTask;
        Aplicacion.instance.getWorkerPool().submit(() -> closeAsync(pending, store));
    }

    @Override
    protected void onCancel() {

    }

    @Override
    public void enqueue(Tile tile) {
        Bitmap bmp = getBitmap(tile, 0);
        if (bmp != null) {
            deliverTile(bmp, tile);
        }
    }

    @Override
    protected boolean onStart() {
        if (new File(source.getPath()).exists()) {
            store = new GarminMapLayer(source);
            // The store loads in the background; getBitmap waits on this future before it reads
            // tiles.
            pendingTask = Aplicacion.instance.getWorkerPool().submit(this::releaseStore);
            Aplicacion.instance.eventBus.register(ProfileChangedEvent.TYPE, listener);
            return true;
        }

        return false;
    }

    public final void closeAsync(Future fu, GarminMapLayer gml) {
        // Waits for any pending load before closing, so a store is never closed while it is
        // loading.
        awaitTask(fu);
        if (gml != null) {
            try {
                gml.close();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public Bitmap getBitmap(Tile tile, int workerNumber) {
        // Waits for any pending load first, so reads never see a half-loaded store.
        awaitTask(pendingTask);
        return store.getTile(tile.column, tile.row, tile.zoom);
    }

    @Override
    public void enqueueAll(List tiles) {
        throw new RuntimeException("no implementado");
    }

    @Override
    public void setLoadListener(TileLoadListener event) {
        throw new RuntimeException("no implementado");
    }

    @Override
    public int clearCache(long time, int zoomLevel, int minZoom, int maxZoom, int maxCount) {
        if (store != null) {
            store.flush();
        }
        // Always returns 0, whether or not a store was flushed.
        return 0;
    }
}
