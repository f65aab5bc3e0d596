package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Draws a marker arrow of a given size (dp) whose tip points at a map point; the size is divided
 * by the map zoom so the arrow keeps its size on screen.
 */
public class ArrowRenderer {
    public final float size;
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public float zoom = 1f;

    public ArrowRenderer(float size) {
        this.size = size;
        fill.setColor(0xFFE53935);
        outline.setColor(0xFFFFFFFF);
        outline.setStyle(Paint.Style.STROKE);
        setZoom(1f);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom <= 0 ? 1f : zoom;
        final float s = size * Aplicacion.instance.settings.density / this.zoom;
        outline.setStrokeWidth(s / 12);
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(-s / 3, -s);
        path.lineTo(0, -s * 0.8f);
        path.lineTo(s / 3, -s);
        path.close();
    }

    /** The arrow's tip at canvas point x, y. */
    public void draw(Canvas canvas, float x, float y) {
        canvas.save();
        canvas.translate(x, y);
        canvas.drawPath(path, fill);
        canvas.drawPath(path, outline);
        canvas.restore();
    }
}
