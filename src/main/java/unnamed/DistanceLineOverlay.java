/*
 * Draws a line on the map from a fixed start to the point that setXYMap() supplies, labelled at
 * that end with the distance and bearing. The start is kept both as a location and as map pixels.
 * Whenever loadItems() supplies a map and zoom level, the start pixels are recomputed from the
 * location through that level's projection. draw() turns both pixel pairs into canvas coordinates
 * by subtracting the view origin. setZoomLevel() divides the stroke widths, the start mark radius
 * and the label scale by the current zoom.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;
import java.util.Locale;

/**
 * A line from a start point to the map centre, with the distance (and bearing) written at the
 * centre end. Used by the measuring and route-building tools.
 */
public class DistanceLineOverlay implements MapOverlay {

    public final Paint linePaint;
    public final Paint outlinePaint;
    public final Paint textPaint;
    public final Paint textOutlinePaint;
    public boolean drawing;
    public boolean showStartMark, showLine, showDistance, showBearing;
    public Location start;
    public final int[] startPixel = new int[]{0, 0};
    public final int[] endPixel = new int[]{0, 0};
    public Location end;
    public MapSource map;
    /**
     * Stays -1 until loadItems() runs; project() does nothing while the level lies outside the
     * map's tile levels.
     */
    public int zoomLevel = -1;
    public float zoom = 1f;

    public DistanceLineOverlay(int color) {
        final float density = Aplicacion.instance.settings.density;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(2 * density);
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(3 * density);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(14 * density);
        textOutlinePaint = new Paint(textPaint);
        textOutlinePaint.setColor(Color.WHITE);
        textOutlinePaint.setStyle(Paint.Style.STROKE);
        textOutlinePaint.setStrokeWidth(3 * density);
    }

    /**
     * What is drawn: a mark at the start, the line, the distance and the bearing.
     */
    public void setFlags(boolean startMark, boolean line, boolean distance, boolean bearing) {
        showStartMark = startMark;
        showLine = line;
        showDistance = distance;
        showBearing = bearing;
    }

    /**
     * Start of the line in map pixels and as a location; with a map loaded the pixel is
     * recomputed from the location.
     */
    public void setStartPoint(int x, int y, Location location) {
        // A copy, so later changes to the caller's Location do not move the line.
        start = location == null ? null : new Location(location);
        startPixel[0] = x;
        startPixel[1] = y;
        project();
    }

    private void project() {
        // Without a map or a valid level, the pixel given to setStartPoint() is kept. A projection
        // failure also leaves it as it was.
        if (start == null || map == null || zoomLevel < 0 || zoomLevel >= map.tiles.length) return;
        try {
            map.tiles[zoomLevel].getProjection().latLonToPixel(start.getLatitude(), start.getLongitude(), startPixel);
        } catch (Exception ignored) {
        }
    }

    /**
     * The text at the centre end: distance in the user's unit, then the bearing from the start.
     */
    public String getLabel() {
        if (start == null || end == null) return "";
        final StringBuilder sb = new StringBuilder();
        if (showDistance) {
            // Metres times distanceFactor. For example, 1500 m with a factor of 0.001 prints 1.50
            // followed by the unit name.
            final double meters = start.distanceTo(end);
            sb.append(String.format(Locale.US, "%.2f %s", meters * Aplicacion.instance.settings.distanceFactor,
                    Aplicacion.instance.settings.distanceUnit));
        }
        if (showBearing) {
            if (sb.length() > 0) sb.append("  ");
            float bearing = start.bearingTo(end);
            // bearingTo() returns -180 to 180; this shifts it to 0 to 360, so -90 becomes 270.
            if (bearing < 0) bearing += 360;
            sb.append(String.format(Locale.US, "%.0f%s", bearing, Aplicacion.instance.settings.angleUnit));
        }
        return sb.toString();
    }

    @Override
    public void draw(Canvas canvas, int layer, int xOrigin, int yOrigin, int width, int height, float rotation, float scale) {
        // reset() clears only start, which is enough to stop drawing.
        if (!drawing || start == null) return;
        final float sx = startPixel[0] - xOrigin;
        final float sy = startPixel[1] - yOrigin;
        final float ex = endPixel[0] - xOrigin;
        final float ey = endPixel[1] - yOrigin;
        if (showLine) {
            // The wider white stroke is drawn first, so the coloured line sits on a white edge.
            canvas.drawLine(sx, sy, ex, ey, outlinePaint);
            canvas.drawLine(sx, sy, ex, ey, linePaint);
        }
        if (showStartMark) canvas.drawCircle(sx, sy, 4 * Aplicacion.instance.settings.density / zoom, linePaint);
        final String label = getLabel();
        if (!label.isEmpty()) {
            canvas.save();
            // Scaling about the end point draws the text and its 8-pixel offset at 1/zoom size,
            // for example at half size at zoom 2.
            canvas.scale(1 / zoom, 1 / zoom, ex, ey);
            canvas.drawText(label, ex + 8, ey - 8, textOutlinePaint);
            canvas.drawText(label, ex + 8, ey - 8, textPaint);
            canvas.restore();
        }
    }

    @Override
    public void loadItems(MapSource map, int zoomLevel) {
        this.map = map;
        this.zoomLevel = zoomLevel;
        project();
    }

    @Override
    public void collectItems(List<Object> toCollect, ViewParams collectParam) {
    }

    @Override
    public void setXYMap(Location loc, int[] pixels, float factor) {
        // The end is copied like the start; pixels must hold at least x and then y.
        end = loc == null ? null : new Location(loc);
        endPixel[0] = pixels[0];
        endPixel[1] = pixels[1];
    }

    @Override
    public void reset() {
        start = null;
    }

    @Override
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean animated) {
        zoom = zoomLevel;
        // For example, density 2 at zoom 2 gives a 2-pixel line and a 3-pixel outline, the same as
        // density 1 at zoom 1.
        linePaint.setStrokeWidth(2 * Aplicacion.instance.settings.density / zoomLevel);
        outlinePaint.setStrokeWidth(3 * Aplicacion.instance.settings.density / zoomLevel);
    }

    @Override
    public int getPriority() {
        return 400;
    }

    @Override
    public void invalidate() {
    }

    @Override
    public int compareTo(Object another) {
        // Orders overlays by ascending priority, found by subtracting one priority from the other.
        return getPriority() - ((MapOverlay) another).getPriority();
    }
}
