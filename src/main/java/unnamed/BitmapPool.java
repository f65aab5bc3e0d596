package unnamed;

import android.graphics.Bitmap;

/**
 * Pool of reusable bitmaps, looked up by width, height and config.
 */
public interface BitmapPool {
    void release(Bitmap bitmap);

    int getSize(Bitmap bitmap);

    Bitmap get(int width, int height, Bitmap.Config config);

    String keyOf(Bitmap bitmap);

    String keyFor(int width, int height, Bitmap.Config config);

    Bitmap removeLast();
}
