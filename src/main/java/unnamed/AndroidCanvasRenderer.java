/*
 * Draws onto a bitmap through one reusable Android Canvas. setSurface must be called first to
 * point the canvas at a StreamDecoder's bitmap, and every later draw call writes into that bitmap.
 * Surfaces and paints arrive as interface types and are cast to StreamDecoder and EncoderImpl to
 * reach the underlying Bitmap and Paint.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class AndroidCanvasRenderer implements DecoderOptions {

    public final Canvas canvas;

    public AndroidCanvasRenderer() {
        super();
        this.canvas = new Canvas();
    }


    @Override
    public void setSurface(SizedSurface surface) {
        this.canvas.setBitmap(((StreamDecoder) surface).bitmap);
    }

    @Override
    public void drawScaled(SizedSurface surface) {
        // Scales the source to the canvas's current size, which is the size of the bitmap given to
        // setSurface, so the whole target is covered. The temporary scaled copy is recycled right
        // after drawing.
        Bitmap bitmap = Bitmap.createScaledBitmap(((StreamDecoder) surface).bitmap, canvas.getWidth(), canvas.getHeight(), true);
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
    }

    @Override
    public void drawText(String text, float x, float y, Encoder mainPaint, Encoder backgroundPaint) {
        if (text != null) {
            // When a background paint is given, it is drawn first at the same position so the main
            // text lands on top of it.
            if (backgroundPaint != null) {
                canvas.drawText(text, x, y, ((EncoderImpl) backgroundPaint).paint);
            }
            canvas.drawText(text, x, y, ((EncoderImpl) mainPaint).paint);
        }
    }

    @Override
    public void drawSurface(SizedSurface buffer, float x, float y) {
        canvas.drawBitmap(((StreamDecoder) buffer).bitmap, x, y, null);
    }

    @Override
    public void fillRect(float x, float y, float width, float height, int argb) {
        // RectF takes right and bottom edges, so width and height are added to the origin; e.g.
        // x=10 with width=5 gives right=15.
        RectF rect = new RectF(x, y, width + x, height + y);
        Paint paint = new Paint();
        paint.setColor(argb);
        // a fully transparent color clears the area instead of drawing over it
        paint.setXfermode(new PorterDuffXfermode(argb == 0 ? PorterDuff.Mode.CLEAR : PorterDuff.Mode.SRC_OVER));
        canvas.drawRect(rect, paint);
    }

    @Override
    public void fillColor(int argb) {
        // Applies the same transparent-means-clear rule as fillRect to the whole bitmap: 0 wipes
        // it, any other color is blended over.
        canvas.drawColor(argb, argb == 0 ? PorterDuff.Mode.CLEAR : PorterDuff.Mode.SRC_OVER);
    }
}
