/*
 * Decodes an image stream once per integer key, rescales it to the size returned by
 * ColorFilterUtil.computeDimensions, and shares the result through a static map of (bitmap, count)
 * pairs. The stream-taking constructor sets the key and then calls loadScaled. On a miss,
 * loadScaled decodes the stream and stores the bitmap with count 1. On a hit, it returns the
 * cached bitmap and increments the count. destroyBitmap only drops this instance's reference
 * because shouldRecycle returns false, while recycleAll recycles every cached bitmap and empties
 * the map; all map access synchronizes on CACHE.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.mapsforge.core.graphics.ResourceBitmap;
import org.mapsforge.map.android.graphics.AndroidBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class BitmapCache extends AndroidBitmap implements ResourceBitmap {

    public static final Logger LOGGER = Logger.getLogger(BitmapCache.class.getName());
    /**
     * Key is the boxed int key; value is a Pair of the shared Bitmap and how many times loadScaled
     * has returned it.
     */
    public static final Map CACHE = new HashMap();
    public final int key;

    public BitmapCache(int key) {
        this.key = key;
    }

    public static void recycleAll() {
        // Bitmaps still held by instances are recycled too; the cleared map makes later loadScaled
        // calls decode again.
        synchronized (CACHE) {
            Collection collection = CACHE.values();

            for (Iterator<Pair<Bitmap, Integer>> iterator = collection.iterator(); iterator.hasNext(); ) {
                iterator.next().first.recycle();
            }

            CACHE.clear();
        }
    }

    public static Bitmap loadScaled(InputStream stream, float magnification, int compressFormat, int densityDpi, int http, int key) throws IOException {
        synchronized (CACHE) {
            Pair<Bitmap, Integer> pair = (Pair<Bitmap, Integer>)CACHE.get(key);
            Bitmap bitmap;

            if (pair == null) {
                // The stream is read only on a miss; on a hit it is left untouched.
                bitmap = BitmapFactory.decodeStream(stream, null, createBitmapFactoryOptions(AndroidGraphicFactory.TRANSPARENT_BITMAP));
                // decodeStream yields null for undecodable data, so nothing is cached and the
                // caller gets an IOException.
                if (bitmap == null) {
                    throw new IOException("BitmapFactory failed to decodeStream");
                }

                float[] dimensions = ColorFilterUtil.computeDimensions(bitmap.getWidth(), bitmap.getHeight(), magnification, compressFormat, densityDpi, http);
                // Computed sizes are truncated before comparing, e.g. 100.7 x 50.2 against a
                // 100x50 bitmap counts as equal, so no rescale happens.
                if ((int)dimensions[0] != bitmap.getWidth() || (int)dimensions[1] != bitmap.getHeight()) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)dimensions[0], (int)dimensions[1], true);
                }

                pair = new Pair<>(bitmap, 1);
                CACHE.put(key, pair);
            } else {
                // Already cached: bump the reference count
                pair = new Pair<>(pair.first, pair.second + 1);
                CACHE.put(key, pair);
            }

            // On a hit this is the same Bitmap instance returned earlier for the key.
            bitmap = pair.first;
            return bitmap;
        }
    }

    /**
     * Always false, so destroyBitmap never recycles the shared cached bitmap.
     */
    public static boolean shouldRecycle(int key) {
        return false;
    }

    @Override
    protected void destroyBitmap() {
        // Clears only this instance's field; the bitmap stays in CACHE.
        if (bitmap != null) {
            if (shouldRecycle(key)) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    public BitmapCache(InputStream stream, float magnification, int compressFormat, int densityDpi, int http, int key)
            throws IOException {
        this(key);
        bitmap = loadScaled(stream, magnification, compressFormat, densityDpi, http, key);
    }

}
