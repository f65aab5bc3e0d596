// Garmin .img reader (org.free.garminimg): small working replacement; an area fill made of a repeated 32x32 pattern.
package org.free.garminimg.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Paint whose fill repeats the given pixels (rows of ARGB colours).
 */
public class CustomPaint extends Paint {
    public final int[][] pixels;

    public CustomPaint(int[][] pixels) {
        this.pixels = pixels;
        int h = pixels.length, w = h == 0 ? 0 : pixels[0].length;
        if (w > 0) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < h; y++)
                bitmap.setPixels(pixels[y], 0, w, 0, y, w, 1);
            setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }
    }
}
