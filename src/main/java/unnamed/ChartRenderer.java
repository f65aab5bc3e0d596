package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A computed region of a coordinate grid: the lines over an area of the map (bounds, in map
 * pixels), drawn by GridOverlay while the view stays inside the area. The plain region has no
 * lines; AxisGridRenderer computes those of a projection.
 */
public class ChartRenderer {
    public final RectF bounds = new RectF();
    public final double[] topLeft = new double[2];
    public final double[] topRight = new double[2];
    public final double[] bottomLeft = new double[2];
    public final double[] bottomRight = new double[2];
    public int gridSpacing;
    /** Map pixel the line paths are relative to. */
    public int originX, originY;
    public GridLine[] gridLines;
    public boolean locked;
    public Paint labelPaint;

    /** Works out the region around the map pixel centerX, centerY. */
    public void compute(MapGeometry map, int centerX, int centerY, int halfRange) {
        bounds.set(centerX - 4000, centerY - 4000, centerX + 4000, centerY + 4000);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** Draws the lines and their labels; offsetX, offsetY is the map pixel at the canvas origin. */
    public void draw(Canvas canvas, int offsetX, int offsetY, Paint paint, float scale) {
        GridLine[] lines = gridLines;
        if (lines == null) return;
        canvas.save();
        canvas.translate(originX - offsetX, originY - offsetY);
        for (GridLine line : lines) canvas.drawPath(line.path, paint);
        canvas.restore();
        if (labelPaint == null) {
            labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            labelPaint.setStyle(Paint.Style.FILL);
        }
        labelPaint.setColor(paint.getColor());
        // about 12dp on screen whatever the zoom
        labelPaint.setTextSize(12 * Resources.getSystem().getDisplayMetrics().density / scale);
        for (GridLine line : lines) {
            if (line.label != null) {
                canvas.drawText(line.label, line.startX - offsetX, line.startY - offsetY, labelPaint);
            }
        }
    }
}
