package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Grid lines over the map, computed for a square around a point and drawn until the view leaves
 * bounds. This base draws parallels and meridians in degrees; subclasses draw projected grids.
 */
public class ChartRenderer {

    /**
     * One grid line: its path relative to the renderer's origin, its end points in map pixels and
     * its label.
     */
    public static class GridLine {
        public final Path path = new Path();
        public int startX, startY, endX, endY;
        public String label;
        public boolean vertical;
    }

    /**
     * Map pixels the lines were computed for; an empty rect makes the next draw recompute.
     */
    public final RectF bounds = new RectF();
    public GridLine[] gridLines = new GridLine[0];
    public int gridSpacing;
    public int originX, originY;
    public final double[] topLeft = new double[2];
    public final double[] topRight = new double[2];
    public final double[] bottomLeft = new double[2];
    public final double[] bottomRight = new double[2];
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Steps in degrees from which the grid spacing is chosen.
     */
    public static final double[] DEGREE_STEPS = {0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1, 2, 5, 10, 15, 30};

    /**
     * While locked the lines are kept whatever the view shows; unlocking makes the next draw
     * compute them again.
     */
    public void setLocked(boolean locked) {
        if (locked) {
            bounds.set(-Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
        } else {
            bounds.setEmpty();
        }
    }

    /**
     * Builds parallels and meridians for a square of 4000 pixels around (x, y), at most about 40
     * lines across it.
     */
    public void drawGrid(MapGeometry geometry, int x, int y, int halfRange) {
        if (geometry == null) {
            return;
        }
        int x1 = x - 4000, x2 = x + 4000, y1 = y - 4000, y2 = y + 4000;
        geometry.pixelToLatLon(x1, y1, topLeft);
        geometry.pixelToLatLon(x2, y1, topRight);
        geometry.pixelToLatLon(x1, y2, bottomLeft);
        geometry.pixelToLatLon(x2, y2, bottomRight);
        double north = Math.max(topLeft[0], topRight[0]);
        double south = Math.min(bottomLeft[0], bottomRight[0]);
        double west = Math.min(topLeft[1], bottomLeft[1]);
        double east = Math.max(topRight[1], bottomRight[1]);
        double span = Math.min(north - south, east - west);
        if (!(span > 0)) {
            bounds.set(x1, y1, x2, y2);
            return;
        }
        double step = DEGREE_STEPS[DEGREE_STEPS.length - 1];
        for (double s : DEGREE_STEPS) {
            if (span / s <= 40) {
                step = s;
                break;
            }
        }
        int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step) - 1e-9));
        String format = "%." + decimals + "f\u00b0";
        List<GridLine> lines = new ArrayList<>();
        int[] xy = new int[2];
        boolean first = true;
        double lat0 = Math.floor(south / step) * step;
        double lon0 = Math.floor(west / step) * step;
        for (double lat = lat0; lat <= north + step / 2; lat += step) {
            GridLine line = buildLine(geometry, lat, lon0, lat, east + step, xy, first);
            first = false;
            line.label = String.format(Locale.getDefault(), format, lat);
            lines.add(line);
        }
        for (double lon = lon0; lon <= east + step / 2; lon += step) {
            GridLine line = buildLine(geometry, north + step, lon, lat0, lon, xy, false);
            line.vertical = true;
            line.label = String.format(Locale.getDefault(), format, lon);
            lines.add(line);
        }
        gridLines = lines.toArray(new GridLine[0]);
        bounds.set(x1, y1, x2, y2);
    }

    /**
     * A line from one point to another, through 10 intermediate points so it can bend with the
     * projection. The first line of a grid sets the origin.
     */
    public final GridLine buildLine(MapGeometry geometry, double lat1, double lon1, double lat2, double lon2, int[] xy, boolean setOrigin) {
        GridLine line = new GridLine();
        final int steps = 10;
        for (int i = 0; i <= steps; i++) {
            geometry.latLonToPixel(lat1 + (lat2 - lat1) * i / steps, lon1 + (lon2 - lon1) * i / steps, xy);
            if (i == 0) {
                if (setOrigin) {
                    originX = xy[0];
                    originY = xy[1];
                }
                line.startX = xy[0];
                line.startY = xy[1];
                line.path.moveTo(xy[0] - originX, xy[1] - originY);
            } else {
                line.path.lineTo(xy[0] - originX, xy[1] - originY);
            }
        }
        line.endX = xy[0];
        line.endY = xy[1];
        return line;
    }

    /**
     * Draws the lines for a view whose top left corner is the map pixel (offsetX, offsetY); labels
     * go where lines cross the left and top edges of the view.
     */
    public void draw(Canvas canvas, int offsetX, int offsetY, Paint paint, float scale) {
        textPaint.setColor(paint.getColor());
        textPaint.setTextSize(12f * com.obdera.oruxmaps.Aplicacion.instance.settings.density / scale);
        float margin = 4f / scale;
        for (GridLine line : gridLines) {
            line.path.offset(originX - offsetX, originY - offsetY);
            canvas.drawPath(line.path, paint);
            line.path.offset(offsetX - originX, offsetY - originY);
            if (line.label == null) {
                continue;
            }
            if (line.vertical) {
                if (line.endY == line.startY) continue;
                float t = (offsetY + margin - line.startY) / (float) (line.endY - line.startY);
                float lx = line.startX + t * (line.endX - line.startX);
                canvas.drawText(line.label, lx - offsetX + margin, margin + textPaint.getTextSize(), textPaint);
            } else {
                if (line.endX == line.startX) continue;
                float t = (offsetX + margin - line.startX) / (float) (line.endX - line.startX);
                float ly = line.startY + t * (line.endY - line.startY);
                canvas.drawText(line.label, margin, ly - offsetY - margin, textPaint);
            }
        }
    }
}
