/*
 * Supplies map tiles from an image database in the map source's folder or, when a file named by
 * the map's code sits there, by cutting them out of that image. startLoading queues a task that
 * waits for the current load task and then commits the database. stopLoading releases the image
 * and replaces the load task with one that closes the database. loadTile waits for whichever of
 * those tasks is pending before it reads.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.concurrent.Future;

public class TileImageCache extends AsyncLayer {
    public final ImageDatabase db;
    /**
     * A map calibrated from an image keeps the image beside its calibration, named by the map's
     * code: its tiles are cut from that image, not read from the database. Null otherwise.
     */
    public final ImageSource image;
    /**
     * True while image is open. It is guarded by this object's lock, which cutTile and stopLoading
     * share.
     */
    private boolean imageOpen;

    public TileImageCache(MapSource source) {
        super(source);
        this.db = new ImageDatabase(source.getPath() + "OruxMapsImages.db");
        final File picture = new File(source.getPath(), String.valueOf(source.getCode()));
        this.image = picture.isFile() ? PathSourceFactory.forPath(picture.getPath()) : null;
    }

    /**
     * Close failures are swallowed, and loadTask is cleared once the close has run.
     */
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
        // The database and future are copied to locals so the queued task commits this database
        // after this load, even if loadTask has been replaced by then.
        ImageDatabase database = this.db;
        Future future = super.loadTask;
        Aplicacion.instance.getWorkerPool().submit(() -> TileImageCache.this.awaitAndCommit(future, database));
    }

    @Override
    public boolean stopLoading() {
        super.stopLoading();
        synchronized (this) {
            if (imageOpen) image.release();
            imageOpen = false;
        }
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
        this.awaitTask(super.loadTask);
        if (image != null) return cutTile(tile);
        return this.db.getImage(tile.column, tile.row, tile.zoom, ImageDatabase.decodeOptions());
    }

    /** The image's part under the tile, on a tile-sized bitmap; null beyond the image. */
    public synchronized Bitmap cutTile(Tile tile) {
        // Opening is retried on each call until it succeeds, and a failure returns null. With
        // 256-pixel tiles and a 600-pixel-wide image, column 2 covers 512 to 600: an 88-pixel
        // strip drawn at the top left of a 256 bitmap. Column 3 starts at 768, past the image, and
        // returns null.
        if (!imageOpen) imageOpen = image.open(true, true);
        if (!imageOpen) return null;
        final int size = source.getTileSize();
        final int left = tile.column * size, top = tile.row * size;
        final int right = Math.min(left + size, image.getWidth()), bottom = Math.min(top + size, image.getHeight());
        if (left >= right || top >= bottom) return null;
        final Bitmap part = image.decodeTile(left, top, right, bottom);
        if (part == null) return null;
        final Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(part, 0, 0, null);
        return out;
    }
}
