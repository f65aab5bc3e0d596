package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.util.concurrent.Future;

/**
 * Opening this cache creates or opens OruxMapsImages.db under the source path, and the database
 * lives as long as the layer.
 */
public class TileImageCache extends AsyncLayer {
    public final ImageDatabase db;

    public TileImageCache(MapSource source) {
        super(source);
        this.db = new ImageDatabase(source.getPath() + "OruxMapsImages.db");
    }

    private void closeDatabase() {
        try {
            this.db.close();
        } catch (Exception e) {
            // ignore
        }
        super.loadTask = null;
    }

    @Override
    public void startLoading() {
        super.startLoading();
        ImageDatabase database = this.db;
        Future future = super.loadTask;
        // The database and the load task are captured first because stopLoading replaces loadTask.
        // The commit waits for the load that started here.
        Aplicacion.instance.getWorkerPool().submit(() -> TileImageCache.this.awaitAndCommit(future, database));
    }

    @Override
    public boolean stopLoading() {
        super.stopLoading();
        // The close runs as the new loadTask, so a later loadTile waits until the close has
        // finished.
        super.loadTask = Aplicacion.instance.getWorkerPool().submit(() -> TileImageCache.this.closeDatabase());
        return true;
    }

    public final void awaitAndCommit(Future future, ImageDatabase database) {
        this.awaitTask(future);
        try {
            database.commit();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public Bitmap loadTile(Tile tile, int variant) {
        // Blocks until the pending load or close task ends before the database is read.
        this.awaitTask(super.loadTask);
        return this.db.getImage(tile.column, tile.row, tile.zoom, ImageDatabase.decodeOptions());
    }
}
