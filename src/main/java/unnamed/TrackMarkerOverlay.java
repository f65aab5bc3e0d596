/*
 * Draws one bitmap at a TrackSource's current point while it is recording, only in pass 2 and only
 * after setDrawing(true). init must run first to decode the bitmap and set its centre offsets.
 * draw cancels the canvas scale so the bitmap keeps its pixel size, then rotates it with the map.
 * Its order among overlays comes from the priority given at construction.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class TrackMarkerOverlay extends AbstractMapOverlay {
    public final TrackSource trackSource;
    public int priority;
    public Bitmap trackBitmap;
    public int offsetX, offsetY;
    public boolean drawing;

    public TrackMarkerOverlay(TrackSource trackSource, int priority) {
        this.trackSource = trackSource;
        this.priority = priority;
    }

    @Override
    public void draw(Canvas canvas, int pass, int viewX, int viewY, int viewWidth, int viewHeight, float rotation, float scaleX) {
        if (!drawing || pass != 2)
            return;

        PixelPoint point = trackSource.getCurrentPoint();
        if (trackSource.isRecording() && point != null) {
            canvas.save();
            float inverseScale = 1f / scaleX;
            canvas.scale(inverseScale, inverseScale);

            // The position is multiplied by scaleX because the canvas was just scaled by 1/scaleX.
            float offsetX = (point.pixelX - viewX) * scaleX;
            float offsetY = (point.pixelY - viewY) * scaleX;

            canvas.translate(offsetX, offsetY);
            canvas.rotate(rotation);

            canvas.drawBitmap(trackBitmap, -this.offsetX, -this.offsetY, null);
            // restore undoes the scale, translate and rotate together.
            canvas.restore();
        }
    }

    @Override
    public void loadItems(MapSource mapSource, int tileIndex) {
        super.loadItems(mapSource, tileIndex);

        PixelPoint currentPoint = trackSource.getCurrentPoint();
        // The current point is reprojected against the new geometry only when both exist.
        if (mapGeometry != null && currentPoint != null) {
            int[] outPixel = new int[2];
            currentPoint.projectInto(mapGeometry, outPixel);
        }
    }

    @Override
    public void init() {
        trackBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.status_envio_track);
        // Both offsets are half the width, which centres a square bitmap on the point.
        offsetX = offsetY = (trackBitmap.getWidth() / 2);
    }

    @Override
    public int compareTo(Object other) {
        return comparePriority((MapOverlay) other);
    }

    public int comparePriority(MapOverlay other) {
        return priority - other.getPriority();
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * Zoom changes need no work here.
     */
    @Override
    public void setZoomLevel(float zoomLevel, boolean animated) {
    }

    @Override
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }
}
