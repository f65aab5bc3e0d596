/*
 * Fills its bounds with squares of alternating white and light grey, row by row, clipped to the
 * bounds so the squares at the right and bottom edges are cut off cleanly.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Grey and white checkerboard drawn behind a colour, so that transparency shows.
 */
public class AlphaPatternDrawable extends Drawable {
    public final int squareSize;
    public final Paint paint = new Paint();

    public AlphaPatternDrawable(int squareSize) {
        // The size is clamped to at least 1, because a size of 0 would never advance either loop
        // in draw.
        this.squareSize = Math.max(1, squareSize);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.save();
        canvas.clipRect(b);
        for (int y = b.top, row = 0; y < b.bottom; y += squareSize, row++) {
            for (int x = b.left, col = 0; x < b.right; x += squareSize, col++) {
                // The parity of row plus column picks the colour: square (0,0) is white, (0,1) is
                // grey, and (1,1) is white again.
                paint.setColor(((row + col) & 1) == 0 ? 0xffffffff : 0xffcbcbcb);
                canvas.drawRect(x, y, x + squareSize, y + squareSize, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Every pixel inside the bounds is painted with an opaque colour.
        return PixelFormat.OPAQUE;
    }
}
