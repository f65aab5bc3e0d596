package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

/**
 * Draws a line from a waypoint to the last position set on the map. It implements the
 * {@link MapOverlay} interface.
 */
public class DragLineOverlay implements MapOverlay {

    /**
     * Point the line starts from
     */
    public Waypoint draggedPoint;
    /**
     * Keeps the last valid track and index pair, so loadItems(null, -1) can reproject with them.
     */
    public MapSource track;
    public int trackIndex;
    public boolean drawing;
    public final Paint mPaintLine;
    public final Paint mPaintLineOut;
    /**
     * Holds the line end in the same pixel space as draggedPoint. draw subtracts the tile origin
     * from both ends.
     */
    public final int[] lastScreenPosition = new int[] {0, 0};
    /**
     * Reused output buffer for latLonToPixel, so projecting allocates nothing.
     */
    public final int[] projectedPoint     = new int[] {0, 0};

    /**
     * Constructs a new instance of the DragLineOverlay class. The paint color of the line is set to
     * the given color.
     *
     * @param color The paint color of the line.
     */
    public DragLineOverlay(int color) {

        mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintLine.setColor(color);
        mPaintLine.setStrokeWidth(2 * Aplicacion.instance.settings.density);

        mPaintLineOut = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintLineOut.setColor(Color.WHITE);
        // The outline is one density unit wider than the line, leaving half a unit of white on
        // each side.
        mPaintLineOut.setStrokeWidth(3 * Aplicacion.instance.settings.density);
    }

    /**
     * Draws the line, outlined, and a circle at its end, when drawing is on and the layer is 1.
     */
    @Override
    public void draw(Canvas canvas, int tileSourceType, int xTile, int yTile, int tileW, int tileH, float diffXMap, float diffYMap) {
        // Draws only for tile source type 1, while drawing is on and a point is set.
        if (!drawing || tileSourceType != 1 || draggedPoint == null) {
            return;
        }

        // The outline is drawn first so the colored line sits on top.
        canvas.drawLine(draggedPoint.pixelX - xTile, draggedPoint.pixelY - yTile, lastScreenPosition[0] - xTile, lastScreenPosition[1] - yTile, mPaintLineOut);
        canvas.drawLine(draggedPoint.pixelX - xTile, draggedPoint.pixelY - yTile, lastScreenPosition[0] - xTile, lastScreenPosition[1] - yTile, mPaintLine);
        // The radius shrinks as diffYMap grows. For example, diffYMap 2 gives radius 2.
        canvas.drawCircle(lastScreenPosition[0] - xTile, lastScreenPosition[1] - yTile, 4 / diffYMap, mPaintLine);
    }

    /**
     * Stores the given track and recomputes the pixel position of the point.
     *
     * @param track The MapSource object, ignored when null.
     * @param trackIndex The index, ignored when negative.
     */
    @Override
    public void loadItems(MapSource track, int trackIndex) {
        // Index 0 is accepted. Track and index are stored only together, so they never mismatch.
        if (track != null  && trackIndex > -1) {
            this.track = track;
            this.trackIndex = trackIndex;
        }

        // Nothing can be projected until both a point and a track are known.
        if (draggedPoint == null || this.track == null) {
            return;
        }
        // An index outside tiles throws here, outside the try block.
        MapGeometry mapGeometry = this.track.tiles[this.trackIndex].getProjection();
        // If projection fails, the previous pixel position is kept.
        try {
            mapGeometry.latLonToPixel(draggedPoint.latitude, draggedPoint.longitude, projectedPoint);
            draggedPoint.pixelX = projectedPoint[0];
            draggedPoint.pixelY = projectedPoint[1];
        }
        catch (Exception e) {
        }
    }

    /**
     * Does nothing.
     */
    @Override
    public void reset() {

    }

    /**
     * This method is used to get the priority of the drag line. It will always return 500.
     *
     * @return int The priority of the drag line.
     */
    @Override
    public int getPriority() {
        return 500;
    }

    /**
     * This method is used to set the drawing status of the drag line.
     * @param drawing If true, the drag line is drawn, if false it is not.
     */
    @Override
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    /**
     * Stores the given screen position as the end of the line.
     *
     * @param location The location.
     * @param screenPosition The x/y position of the end of the line.
     * @param scale Not used.
     */
    @Override
    public void setXYMap(Location location, int[] screenPosition, float scale) {
        // The values are copied, so the caller may reuse its array.
        lastScreenPosition[0] = screenPosition[0];
        lastScreenPosition[1] = screenPosition[1];
    }

    /**
     * Divides the stroke widths by the zoom.
     *
     * @param zoom The zoom level.
     * @param redraw Not used.
     */
    @Override
    public void setZoomLevel(float zoom, boolean redraw) {
        // Zoom must be non-zero. Zoom 2 halves both widths.
        mPaintLine.setStrokeWidth(2 * Aplicacion.instance.settings.density / zoom);
        mPaintLineOut.setStrokeWidth(3 * Aplicacion.instance.settings.density / zoom);
    }

    /**
     * Does nothing.
     */
    @Override
    public void collectItems(List items, MapOverlay.ViewParams params) {

    }

    /**
     * Compares the priority of this overlay with another one.
     *
     * @param other The MapOverlay object to compare.
     * @return int 500 minus the priority of the other overlay.
     */
    public int comparePriority(MapOverlay other) {
        // Positive when the other overlay's priority is below 500.
        return 500 - other.getPriority();
    }

    /**
     * Does nothing.
     */
    @Override
    public void invalidate() {

    }

    /**
     * This method is used to set the point of the drag line.
     *
     * @param waypoint The new point of the drag line.
     */
    public void setPoint(Waypoint waypoint) {
        draggedPoint = waypoint;
        // Reprojects the new point with the last stored track.
        loadItems(null, -1);
    }

    /**
     * This method is used to compare the priority of two MapOverlay objects.
     *
     * @param another The MapOverlay object to compare.
     * @return int 500 minus the priority of the other overlay.
     */
    @Override
    public int compareTo(Object another) {
        // A non-MapOverlay argument throws ClassCastException.
        return comparePriority((MapOverlay) another);
    }
}
