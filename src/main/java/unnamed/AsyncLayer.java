package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A loader that reads each tile while the caller waits (a file, a database): startLoading opens
 * the source, possibly in the background with loadTask, stopLoading closes it, loadTile reads one
 * tile. Requests from the view and from downloads both end in loadTile.
 */
public abstract class AsyncLayer extends AbstractTileLoader {

    /** The open or close still running in the background, if any; loadTile waits for it. */
    public volatile Future loadTask;
    private TileLoadListener loadListener;

    protected AsyncLayer(MapSource source) {
        super(source);
    }

    /** Whether the map's files are there. */
    public boolean hasSource() {
        return source.getPath() != null && new File(source.getPath()).exists();
    }

    public void startLoading() {
    }

    public boolean stopLoading() {
        return true;
    }

    /** Called before loadTile for each tile (e.g. to find where its images are). */
    public void prepare(Tile tile) {
    }

    public abstract Bitmap loadTile(Tile tile, int variant);

    /** Waits for future to end; its result and failure do not matter. */
    public void awaitTask(Future future) {
        if (future == null) return;
        try {
            future.get();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected boolean onStart() {
        if (!hasSource()) return false;
        startLoading();
        return true;
    }

    @Override
    protected void onStop() {
        stopLoading();
    }

    @Override
    protected void onCancel() {
    }

    @Override
    public void enqueue(Tile tile) {
        tile.state = Tile.State.DOWNLOADING;
        final Bitmap bitmap = getBitmap(tile, 0);
        if (bitmap != null) deliverTile(finishBitmap(bitmap, tile), tile);
        else notifyTileFailed(tile);
    }

    @Override
    public void enqueueAll(List tiles) {
        for (Object o : tiles) {
            final Tile tile = (Tile) o;
            tile.setBitmap(getBitmap(tile, 0));
            tile.state = tile.hasBitmap() ? Tile.State.DOWNLOADED : Tile.State.ERROR;
            final TileLoadListener l = loadListener;
            if (l != null) l.onTileLoaded(tile);
        }
    }

    @Override
    public void setLoadListener(TileLoadListener listener) {
        this.loadListener = listener;
    }

    @Override
    public Bitmap getBitmap(Tile tile, int worker) {
        prepare(tile);
        return loadTile(tile, worker);
    }
}
