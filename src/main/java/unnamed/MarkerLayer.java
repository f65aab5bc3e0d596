package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.LruCache;

import com.caverock.androidsvg.SVG;
import com.obdera.oruxmaps.Aplicacion;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads the images that markers show (photo waypoints) off the main thread and keeps the recent
 * ones in memory.
 */
public class MarkerLayer {

    /**
     * A marker whose image comes from a file.
     */
    public interface LoadableImage {
        boolean isLoadable();

        String getPath();

        void onBitmapLoaded(Bitmap bitmap);

        int getIndex();

        /**
         * Cache key of the image.
         */
        String getKey2();
    }

    public final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    public final Set<String> loading = new HashSet<>();

    /**
     * Returns the cached image at once. Otherwise the image is read on the worker pool, scaled to
     * the marker's icon size, and handed to image.onBitmapLoaded; null is returned meanwhile.
     */
    public Bitmap loadBitmap(String path, LoadableImage image) {
        if (path == null || image == null) {
            return null;
        }
        String key = image.getKey2();
        Bitmap cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        synchronized (loading) {
            if (!loading.add(key)) {
                return null;
            }
        }
        int size = image instanceof Waypoint ? ((Waypoint) image).getIconSize() : Waypoint.iconWidth;
        Aplicacion.instance.getWorkerPool().execute(() -> {
            Bitmap bitmap = BitmapUtils.loadThumbnail(path, size, size, false);
            synchronized (loading) {
                loading.remove(key);
            }
            if (bitmap != null) {
                cache.put(key, bitmap);
            }
            image.onBitmapLoaded(bitmap);
        });
        return null;
    }

    /**
     * Decodes an image stream, SVG or any format BitmapFactory reads; null when it cannot.
     */
    public Bitmap decodeImage(InputStream is, boolean svg) {
        try {
            return svg ? renderSvg(is, 0, 0) : BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Renders an SVG stream; a width or height of 0 keeps the document's own size.
     */
    public static Bitmap renderSvg(InputStream is, float width, float height) throws Exception {
        Picture picture = SVG.getFromInputStream(is).renderToPicture();
        float w = width > 0 ? width : picture.getWidth();
        float h = height > 0 ? height : picture.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(w)), Math.max(1, (int) Math.ceil(h)), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(picture, new RectF(0, 0, w, h));
        return bitmap;
    }
}
