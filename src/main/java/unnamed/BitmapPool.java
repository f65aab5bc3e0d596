package unnamed;

import android.graphics.Bitmap;

/**
 * Pool of reusable bitmaps, looked up (and requested) by width, height and config.
 */
public interface BitmapPool {
    void release(Bitmap bitmap);

    int getSize(Bitmap bitmap);

    Bitmap get(int width, int height, Bitmap.Config config);

    String keyOf(Bitmap bitmap);

    String keyFor(int width, int height, Bitmap.Config config);

    Bitmap removeLast();

    void put(Bitmap bitmap);
    /**
     * Shrinks the pool down to the given size.
     */
    void trimToSize(int size);
}
