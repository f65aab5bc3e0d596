package unnamed;

import android.graphics.Bitmap;

/**
 * Creating and freeing the bitmaps that tile loaders compose.
 */
public class BitmapUtils3 {

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
