/*
 * Draws a rectangular map selection between the inherited startPoint and endPoint, with circular
 * handles at each end. The rectangle path is rebuilt in map pixel coordinates whenever a point is
 * added or marker positions change. draw shifts it by the view origin only while painting.
 * initResources must run before addPoint, setZoomLevel or draw, since they use the paints and path
 * it creates.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

public class SelectionOverlay extends BaseMapOverlay {

    public final boolean filled;
    public Paint fillPaint, strokePaint;
    public Path selectionPath;

    /**
     * Read from the application settings when the overlay is built; the other two radii are 6 and
     * 12 times this density.
     */
    public final float handleRadius = Aplicacion.instance.settings.density;
    public final float handleRadiusLarge = 6f * handleRadius;
    public final float handleInset = 12f * handleRadius;

    public SelectionOverlay(boolean filled) {
        super();
        this.filled = filled;
    }

    @Override
    public int compareTo(Object o) {
        return comparePriority((MapOverlay) o);
    }

    /**
     * Positive when the other overlay's priority is below 1300; for example, 1000 gives 300.
     */
    public int comparePriority(MapOverlay that) {
        return 1300 - that.getPriority();
    }

    @Override
    public int getPriority() {
        return 1300;
    }

    @Override
    public void initResources() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPath = new Path();
        // Translucent fill behind the handles and, when filled is set, inside the rectangle.
        fillPaint.setARGB(120, 49, 97, 115);
        strokePaint.setARGB(255, 255, 255, 255);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Aplicacion.instance.settings.density);
    }

    @Override
    public void addPoint(PixelPoint p) {
        super.addPoint(p);
        // The path is cleared first because addRect appends, which would stack rectangles.
        selectionPath.reset();
        updateSelectionRect();
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean canceled) {
        super.setZoomLevel(zoomLevel, canceled);
        // Keeps the stroke width proportional to 1/zoom; for example, density 2 at zoom 4 gives
        // 0.5.
        strokePaint.setStrokeWidth(Aplicacion.instance.settings.density / zoomLevel);
    }

    @Override
    public void updateMarkerPositions(MapSource mapLayout, int zoomLevel) {
        super.updateMarkerPositions(mapLayout, zoomLevel);
        // The rectangle is rebuilt only when both corners exist.
        if(startPoint == null || endPoint == null) {
            return;
        }
        selectionPath.reset();
        updateSelectionRect();
    }

    @Override
    public void draw(Canvas canvas, int layer, int x0, int y0, int x1, int y1, float rotation, float zoomLevel) {
        // Only layer 1 is painted.
        if(!enabled || layer != 1) {
            return;
        }
        if(filled) {
            // Moved into view coordinates for painting and moved back afterwards, so the stored
            // path stays in map pixels.
            selectionPath.offset(-x0, -y0);
            canvas.drawPath(selectionPath, fillPaint);
            canvas.drawPath(selectionPath, strokePaint);
            selectionPath.offset(x0, y0);
        }
        canvas.save();
        // Handle centres are multiplied by zoomLevel to cancel this 1/zoomLevel scale, so only the
        // radii and stroke are scaled.
        float scale = 1.0f / zoomLevel;
        canvas.scale(scale, scale);
        if(endPoint != null) {
            float x = (endPoint.pixelX - x0) * zoomLevel, y = (endPoint.pixelY - y0) * zoomLevel;
            // Each handle is a filled disc with stroked rings at 1, 6 and 12 times density.
            canvas.drawCircle(x, y, handleInset, fillPaint);
            canvas.drawCircle(x, y, handleRadius, strokePaint);
            canvas.drawCircle(x, y, handleRadiusLarge, strokePaint);
            canvas.drawCircle(x, y, handleInset, strokePaint);
        }
        if(startPoint != null) {
            float startX = (startPoint.pixelX - x0) * zoomLevel, startY = (startPoint.pixelY - y0) * zoomLevel;
            canvas.drawCircle(startX, startY, handleInset, fillPaint);
            canvas.drawCircle(startX, startY, handleRadius, strokePaint);
            canvas.drawCircle(startX, startY, handleRadiusLarge, strokePaint);
            canvas.drawCircle(startX, startY, handleInset, strokePaint);
        }
        canvas.restore();
    }

    /**
     * reset and collectItems add nothing for this overlay.
     */
    @Override
    public void reset() {

    }

    @Override
    public void resetSelection() {
        super.resetSelection();
        // The path is cleared along with the inherited selection state.
        selectionPath.reset();
    }

    @Override
    public void collectItems(List items, MapOverlay.ViewParams params) {

    }

    /**
     * Normalises the corners so any drag direction works; for example, start (100,50) and end
     * (40,80) give the rectangle 40,50 to 100,80.
     */
    public final void updateSelectionRect() {
        if(startPoint == null || endPoint == null) {
            return;
        }
        int left = Math.min(startPoint.pixelX, endPoint.pixelX);
        int top = Math.min(startPoint.pixelY, endPoint.pixelY);
        int right = Math.max(startPoint.pixelX, endPoint.pixelX);
        int bottom = Math.max(startPoint.pixelY, endPoint.pixelY);
        selectionPath.addRect(left, top, right, bottom, Path.Direction.CW);
    }
}
