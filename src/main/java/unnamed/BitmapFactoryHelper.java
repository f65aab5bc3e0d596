package unnamed;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

/**
 * Keeps spent bitmaps for reuse, up to a byte budget (Aplicacion sets 24 MB): recycle() hands a
 * bitmap back, createBitmap() takes a kept one of the same size and config (cleared) before
 * allocating a new one. trimMemory() drops the pool when the system asks for memory.
 */
public final class BitmapFactoryHelper {
    static final ArrayList<Bitmap> pool = new ArrayList<>();
    static long maxBytes;
    static long bytes;

    private BitmapFactoryHelper() {
    }

    public static synchronized void setCacheBytes(long max) {
        maxBytes = max;
        trimTo(max);
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        synchronized (BitmapFactoryHelper.class) {
            for (int i = pool.size() - 1; i >= 0; i--) {
                Bitmap b = pool.get(i);
                if (b.getWidth() == width && b.getHeight() == height && b.getConfig() == config) {
                    pool.remove(i);
                    bytes -= b.getAllocationByteCount();
                    b.eraseColor(Color.TRANSPARENT);
                    return b;
                }
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    /** The bitmap must not be used by the caller afterwards. */
    public static void recycle(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        synchronized (BitmapFactoryHelper.class) {
            int size = bitmap.getAllocationByteCount();
            if (bitmap.isMutable() && bytes + size <= maxBytes && !pool.contains(bitmap)) {
                pool.add(bitmap);
                bytes += size;
                return;
            }
        }
        bitmap.recycle();
    }

    public static synchronized void trimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) trimTo(0);
        else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) trimTo(maxBytes / 2);
    }

    static void trimTo(long max) {
        while (bytes > max && !pool.isEmpty()) {
            Bitmap b = pool.remove(0);
            bytes -= b.getAllocationByteCount();
            b.recycle();
        }
    }
}
