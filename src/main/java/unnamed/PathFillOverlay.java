/*
 * Fills a path on a canvas with a colour or a drawable. On API 18 and above it clips the canvas to
 * the path. Below that, colours are drawn with the inherited fillPaint, and drawables are not
 * supported.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

public abstract class PathFillOverlay extends GridLayer {

    public PathFillOverlay(ChartAnimator context, ZoomController zoomController) {
        super(context, zoomController);
    }

    /**
     * clipPath is used only on API 18 and above. Below that, fills draw the path with the shared
     * fillPaint.
     */
    public final boolean supportsClipPath() {
        return DensityUtils.getApiLevel() >= 18;
    }

    public void fillPath(final Canvas canvas, final Path path, final int fillColor, final int alpha) {
        // Replaces the colour's alpha byte with alpha; for example, alpha 128 and 0xFF00FF00 give
        // 0x8000FF00.
        final int actualColor = (alpha << 24) | (fillColor & 0xFFFFFF);
        if (supportsClipPath()) {
            int newCount;
            newCount = canvas.save();
            canvas.clipPath(path);
            canvas.drawColor(actualColor);
            // Restoring to the saved count removes the clip, so later drawing is not confined to
            // the path.
            canvas.restoreToCount(newCount);
        } else {
            final Paint.Style oldStyle = fillPaint.getStyle();
            final int oldColor = fillPaint.getColor();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(actualColor);
            canvas.drawPath(path, fillPaint);
            // The paint's colour and style are restored afterwards because fillPaint is shared
            // with other drawing.
            fillPaint.setColor(oldColor);
            fillPaint.setStyle(oldStyle);
        }
    }

    public void fillPathWithDrawable(final Canvas canvas, final Path path, final Drawable drawable) {
        if (!supportsClipPath()) {
            throw new RuntimeException("Fill-drawables not (yet) supported below API level 18, this code was run on API level "
                    + DensityUtils.getApiLevel() + ".");
        }
        int newCount;
        newCount = canvas.save();
        canvas.clipPath(path);
        // The drawable spans the state's full content rectangle, and the path clip cuts it to
        // shape.
        drawable.setBounds((int) state.getRectLeft(), (int) state.getRectTop(),
                (int) state.getRectRight(), (int) state.getRectBottom());
        drawable.draw(canvas);
        canvas.restoreToCount(newCount);
    }
}
