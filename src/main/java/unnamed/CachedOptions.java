package unnamed;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Options with shared, locked instances for each value of the cache flag.
 */
public class CachedOptions extends RequestOptions {
  public static CachedOptions enabledInstance;
  public static CachedOptions disabledInstance;

  /**
   * Creates a new instance of {@link CachedOptions} with the given resource class.
   */
  public static CachedOptions ofClass(Class clazz) {
    return (CachedOptions) new CachedOptions().decode(clazz);
  }

  /**
   * Creates a new instance of {@link CachedOptions} with the given
   * {@link DiskCacheStrategy}.
   */
  public static CachedOptions ofTransformation(DiskCacheStrategy transformation) {
    return (CachedOptions) new CachedOptions().diskCacheStrategy(transformation);
  }

  /**
   * Creates a new instance of {@link CachedOptions} with the given
   * {@link DigestableKey}.
   */
  public static CachedOptions ofDecoder(DigestableKey decoder) {
    return (CachedOptions) new CachedOptions().signature(decoder);
  }

  /**
   * Returns a shared, locked instance for the given flag, creating it on first use.
   */
  public static CachedOptions ofCache(boolean cacheOnDisk) {
    if (cacheOnDisk) {
      if (enabledInstance == null) {
        enabledInstance = (CachedOptions) ((CachedOptions) new CachedOptions().skipMemoryCache(true)).lock();
      }
      return enabledInstance;
    } else {
      if (disabledInstance == null) {
        disabledInstance = (CachedOptions) ((CachedOptions) new CachedOptions().skipMemoryCache(false)).lock();
      }
      return disabledInstance;
    }
  }

  @Override
  public boolean equals(Object o) {
    // The other object must also be a CachedOptions, so a plain BaseOptions with the same settings
    // is never equal.
    return o instanceof CachedOptions && super.equals(o);
  }

  @Override
  public int hashCode() {
    // Kept identical to the parent hash so that objects equal here still hash alike.
    return super.hashCode();
  }
}
