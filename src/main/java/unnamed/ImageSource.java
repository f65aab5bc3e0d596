package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * An image file read by regions: opened once, then asked for its size, a region or a tile, or
 * the whole image; released when done.
 */
public abstract class ImageSource {
    public final String path;

    public ImageSource(String path) {
        this.path = path;
    }

    public abstract boolean open(boolean requiresAlpha, boolean highQuality);

    public abstract void release();

    /** The region, made smaller by the options' sample size as a region decoder does. */
    public Bitmap decodeRegion(Rect bounds, BitmapFactory.Options opts) {
        final Bitmap region = decodeTile(bounds.left, bounds.top, bounds.right, bounds.bottom);
        if (region == null || opts == null || opts.inSampleSize <= 1) return region;
        return Bitmap.createScaledBitmap(region, Math.max(1, region.getWidth() / opts.inSampleSize), Math.max(1, region.getHeight() / opts.inSampleSize), true);
    }

    public abstract int getHeight();

    public abstract int getWidth();

    public abstract Bitmap decodeFull();

    public abstract Bitmap decodeTile(int left, int top, int right, int bottom);

    /** The whole image at its own size. */
    public Bitmap getBitmap() {
        return decodeFull();
    }
}
