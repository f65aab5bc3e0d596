/*
 * Draws a focus frame: a rectangle centred on a given point, painted with the caller's paint, then
 * outlined by four white lines set one stroke width further out. The size comes from a rectangle
 * at construction and, while autoUpdate is true, from each bounds change of the drawer.
 * updateBounds turns that size into a rectangle centred on the origin and restyles the outline
 * paint, so it must run after width or height change.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class FocusDrawable implements Overlay {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Rect bounds;
    public int width = 0;
    public int height = 0;
    public float strokeWidth;
    public boolean autoUpdate = true;
    /**
     * When true, width becomes Integer.MAX_VALUE, so the frame spans nearly the whole int range
     * horizontally.
     */
    public boolean wrapWidth;

    public FocusDrawable(Rect bounds, boolean wrapWidth) {
        this.wrapWidth = wrapWidth;
        this.height = bounds.height();
        if (wrapWidth) {
            this.width = Integer.MAX_VALUE;
        } else {
            this.width = bounds.width();
        }
        updateBounds();
    }

    @Override
    public void onBoundsChange(PositionBounded drawer) {
        if (autoUpdate) {
            Rect bounds2 = drawer.getBounds();
            this.height = bounds2.height();
            if (wrapWidth) {
                this.width = Integer.MAX_VALUE;
            } else {
                this.width = bounds2.width();
            }
            updateBounds();
        }
    }

    public final void updateBounds() {
        // Four density-independent pixels, e.g. 8 px at density 2.
        this.strokeWidth = android.content.res.Resources.getSystem().getDisplayMetrics().density * 4.0F;
        int _width = width;
        int _height = height;
        // Integer division rounds toward zero, so a width of 1 gives left 0 and right 0, an empty
        // rectangle that draw skips.
        bounds = new Rect(-_width / 2, -_height / 2, _width / 2, _height / 2);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int bounds2, int i, int h) {
        if (!bounds.isEmpty()) {
            // bounds2 and i are the centre, and h pads the rectangle on every side.
            canvas.drawRect(bounds.left + bounds2 - h, bounds.top + i - h, bounds.right + bounds2 + h, bounds.bottom + i + h, paint);

            // Left, top, bottom and right edges follow, each one strokeWidth outside the padded
            // rectangle and drawn with the white outline paint, not the passed paint.
            canvas.drawLine(bounds.left + bounds2 - h - strokeWidth, bounds.top + i - h - strokeWidth, bounds.left + bounds2 - h - strokeWidth, bounds.bottom + i + h + strokeWidth, this.paint);

            canvas.drawLine(bounds.left + bounds2 - h - strokeWidth, bounds.top + i - h - strokeWidth, bounds.right + bounds2 + h + strokeWidth, bounds.top + i - h - strokeWidth, this.paint);

            canvas.drawLine(bounds.right + bounds2 + h + strokeWidth, bounds.bottom + i + h + strokeWidth, bounds.left + bounds2 - h - strokeWidth, bounds.bottom + i + h + strokeWidth, this.paint);

            canvas.drawLine(bounds.right + bounds2 + h + strokeWidth, bounds.bottom + i + h + strokeWidth, bounds.right + bounds2 + h + strokeWidth, bounds.top + i - h - strokeWidth, this.paint);
        }
    }
}
