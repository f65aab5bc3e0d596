package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Shows a large image file at its full pixel size: load decodes it in the background, sampled
 * down so no side passes MAX_SIDE pixels, and a drawable made afterwards draws that picture
 * stretched over the original width and height.
 */
public class ImageDrawable extends Drawable {
    public static final int MAX_SIDE = 4096;
    /** The picture of the last image loaded. */
    public static volatile Bitmap loaded;

    /** Original size of the image file. */
    public static class LoadResult {
        public final int width, height;

        public LoadResult(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public final View view;
    public final int width, height;
    public final Bitmap picture;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ImageDrawable(View view, int width, int height) {
        this.view = view;
        this.width = width;
        this.height = height;
        this.picture = loaded;
    }

    public static DeferredTask load(Context context, String path) {
        return DeferredTask.fromCallable(() -> {
            ImageSource image = PathSourceFactory.forPath(path); // an image, a PDF or a TIFF, as its map is read later
            if (!image.open(false, true)) throw new IllegalArgumentException("Not an image: " + path);
            try {
                int width = image.getWidth(), height = image.getHeight();
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = 1;
                while (Math.max(width, height) / opts.inSampleSize > MAX_SIDE) opts.inSampleSize *= 2;
                Bitmap bitmap = image.decodeRegion(new Rect(0, 0, width, height), opts);
                if (bitmap == null) throw new IllegalArgumentException("Can not decode " + path);
                loaded = bitmap;
                return new LoadResult(width, height);
            } finally {
                image.release();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        if (picture != null) canvas.drawBitmap(picture, null, new Rect(0, 0, width, height), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
