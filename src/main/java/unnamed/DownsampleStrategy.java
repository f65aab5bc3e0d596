package unnamed;

/**
 * Calculates scaling factors for encoded images to be loaded into memory as Bitmaps.
 */
public abstract class DownsampleStrategy {
  /**
   * Downsamples by the largest power of two that keeps the image at least as large as the
   * requested bounds in both dimensions, preserving quality.
   */
  public static final DownsampleStrategy AT_LEAST = new AtLeast();
  /**
   * Downsamples by the smallest power of two that makes the image fit within the requested
   * bounds, favouring memory over quality.
   */

  public static final DownsampleStrategy AT_MOST = new AtMost();

  /**
   * Scales the image to fit within the requested bounds while preserving its aspect ratio.
   */
  public static final DownsampleStrategy CLAMPED_AUTOMATIC = new Automatic();

  /**
   * Like {@link #CLAMPED_AUTOMATIC}, but never scales the image up.
   */
  public static final DownsampleStrategy CENTER_OUTSIDE = new ClampedAutomatic();

  /**
   * Scales the image so that it fills the requested bounds while preserving its aspect ratio.
   */

  public static final DownsampleStrategy AUTOMATIC = new CenterOutside();

  /**
   * Loads the image at its full dimensions.
   */

  public static final DownsampleStrategy NONE = new None();

  public enum DecodeMode {
    MEMORY, QUALITY
  }

  public static final boolean PREFER_QUALITY = true;
  /**
   * DEFAULT is AUTOMATIC, which holds a CenterOutside instance, so by default the image is scaled
   * to cover the bounds.
   */
  public static final DownsampleStrategy DEFAULT = AUTOMATIC;

  public static class None extends DownsampleStrategy {
    @Override
    public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      return 1;
    }

    @Override
    public DecodeMode getDecodeMode(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      return DecodeMode.QUALITY;
    }
  }

  /**
   * Returns a scaling factor to apply to the original image dimensions.
   *
   * @param sourceWidth   the width of the original image before any transformations
   * @param sourceHeight  the height of the original image before any transformations
   * @param requestedWidth  width needed to display the image
   * @param requestedHeight height needed to display the image
   */
  public abstract float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight);

  /**
   * Returns whether decoding should favour image quality or memory use.
   */

  public abstract DecodeMode getDecodeMode(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight);

  public static class CenterOutside extends DownsampleStrategy {
    @Override
    public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      float widthRatio = requestedWidth / (float) sourceWidth;
      float heightRatio = requestedHeight / (float) sourceHeight;
      // The larger ratio makes the result cover both bounds. 1000x800 into 300x300 gives max(0.3,
      // 0.375) = 0.375, so 375x300.
      return  Math.max(widthRatio, heightRatio);
    }

    @Override
    public DecodeMode getDecodeMode(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      return DecodeMode.QUALITY;
    }
  }

  public static class ClampedAutomatic extends DownsampleStrategy {
    @Override
    public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      // CLAMPED_AUTOMATIC holds an Automatic instance and is read at call time, not construction.
      // Clamping to 1 stops upscaling: 200x100 into 400x400 stays at 1.
      return Math.min(1f,
          CLAMPED_AUTOMATIC.getScaleFactor(sourceWidth, sourceHeight, requestedWidth, requestedHeight));
    }

    @Override
    public DecodeMode getDecodeMode(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      // Only an exact 1f takes this branch. Automatic also answers QUALITY while PREFER_QUALITY is
      // true.
      boolean scaleToExactBounds = getScaleFactor(sourceWidth, sourceHeight, requestedWidth, requestedHeight) == 1f;
      if (scaleToExactBounds) {
        return DecodeMode.QUALITY;
      } else {
        return CLAMPED_AUTOMATIC.getDecodeMode(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
      }
    }
  }

  public static class AtLeast extends DownsampleStrategy {
    @Override
    public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      // Integer division: the requested width and height must be non-zero or this throws
      // ArithmeticException. A 1000x800 source into 300x300 gives 3 and 2, min 2, so the scale is
      // 1/2 (500x400, still at least 300x300).
      int widthPercentage = sourceWidth / requestedWidth;
      int heightPercentage = sourceHeight / requestedHeight;
      int minPercentage = Math.min(widthPercentage,  heightPercentage);
      // Zero means the source is already smaller than requested in some dimension, so it is kept
      // at 1 and never scaled up.
      return minPercentage == 0 ? 1f : 1f / Integer.highestOneBit(minPercentage);
    }

    @Override
    public DecodeMode getDecodeMode(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      return DecodeMode.QUALITY;
    }
  }

  public static class AtMost extends DownsampleStrategy {
    @Override
    public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      float heightRatio = (float) sourceHeight / requestedHeight;
      float widthRatio = (float) sourceWidth / requestedWidth;
      int ceilPercentage = (int) Math.ceil( Math.max(heightRatio,  widthRatio));

      // The original image has to be divided by at least this number to fit the requested bounds.
      int closestPowerOfTwo = Math.max(1, Integer.highestOneBit(ceilPercentage));
      // The divisor is rounded up to a power of two so the result always fits. A 1000x800 source
      // into 300x300 has a larger ratio of 3.33, ceil 4, already a power of two, so the scale is
      // 1/4 (250x200). A ceil of 3 gives 2 shifted to 4.
      int scaleFactor = closestPowerOfTwo << (closestPowerOfTwo >= ceilPercentage ? 0 : 1);
      return 1f / scaleFactor;
    }

    @Override
    public DecodeMode getDecodeMode(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      return DecodeMode.MEMORY;
    }
  }

  public static class Automatic extends DownsampleStrategy {
    @Override
    public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      // PREFER_QUALITY is a compile-time constant true, so the smaller ratio is returned. 1000x800
      // into 300x300 gives min(0.3, 0.375) = 0.3, so 300x240 fits.
      if (PREFER_QUALITY) {
        float widthPercentage = requestedWidth / (float) sourceWidth;
        float heightPercentage = requestedHeight / (float) sourceHeight;
        return Math.min(widthPercentage, heightPercentage);
      } else {
        int maxIntegerFactor = Math.max(sourceHeight / requestedHeight, sourceWidth / requestedWidth);
        return maxIntegerFactor == 0 ? 1f : 1f / Integer.highestOneBit(maxIntegerFactor);
      }
    }

    @Override
    public DecodeMode getDecodeMode(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
      if (PREFER_QUALITY) {
        return DecodeMode.QUALITY;
      } else {
        return DecodeMode.MEMORY;
      }
    }
  }

  public static final CacheKey2 KEY = CacheKey2.ofKeyValue("com.bumptech.glide.load.resource.bitmap.Downsampler.DownsampleStrategy", DEFAULT);
}
