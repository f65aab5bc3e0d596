/*
 * Static cache of asset typefaces that keeps at most four entries and evicts the least recently
 * used. get and put each lock the cache separately. load checks the cache and, on a miss, creates
 * the typeface from assets and stores it; it returns null for a null or empty path.
 */
package unnamed;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.LruCache;

/** Caches Typeface objects loaded from assets, keyed by their path. */
public abstract class TypefaceCache {

  public static final LruCache cache = new LruCache(4);

  public static Typeface get(String fontPath) {
    synchronized (cache) {
      return (Typeface) cache.get(fontPath);
    }
  }

  public static void put(String fontPath, Typeface typeface) {
    synchronized (cache) {
      cache.put(fontPath, typeface);
    }
  }

  public static Typeface load(AssetManager assets, String fontPath) {
    if (TextUtils.isEmpty(fontPath)) {
      return null;
    }
    Typeface typeface = get(fontPath);
    if (typeface == null) {
      typeface = Typeface.createFromAsset(assets, fontPath);
      put(fontPath, typeface);
    }
    return typeface;
  }
}
