package unnamed;

import android.graphics.Bitmap;

/**
 * Pool of reusable bitmaps, requested by width, height and config.
 */
public interface BitmapPool {
    Bitmap get(int width, int height, Bitmap.Config config);
    void put(Bitmap bitmap);
    /**
     * Shrinks the pool down to the given size.
     */
    void trimToSize(int size);
}
