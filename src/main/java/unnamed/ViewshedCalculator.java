package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Date;

/**
 * What can be seen from a point: the terrain of a box around it is sampled from the elevation
 * models on a square grid, and each cell is marked visible when no cell between it and the
 * observer rises above the line of sight. The answer is a track holding one ground overlay, the
 * image of the visible cells.
 */
public class ViewshedCalculator {

    /** Whether the elevation models cover the box. */
    public static class DemInfo {
        public boolean available;
        public int missing;
    }

    private static final double EARTH_RADIUS = 6371000d;
    private static final int VISIBLE_COLOR = 0x7000C000;

    public final double latitude, longitude, minLat, maxLat, minLon, maxLon;
    public final int size;
    public final boolean circle;
    public final boolean curvature;
    public final float[] elevations;
    public final double cellHeight, cellWidth;
    private final DemInfo demInfo = new DemInfo();

    /**
     * @param size samples per side; row 0 is the north edge, column 0 the west edge.
     */
    public ViewshedCalculator(double latitude, double longitude, double minLat, double maxLat, double minLon, double maxLon,
                              int size, boolean circle, boolean curvature) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.minLat = minLat;
        this.maxLat = maxLat;
        this.minLon = minLon;
        this.maxLon = maxLon;
        this.size = size;
        this.circle = circle;
        this.curvature = curvature;
        this.cellHeight = (maxLat - minLat) / (size - 1) * 111320d;
        this.cellWidth = (maxLon - minLon) / (size - 1) * 111320d * Math.cos(Math.toRadians(latitude));
        this.elevations = new float[size * size];
        final CompositeElevationProvider dem = CompositeElevationProvider.getDefault();
        for (int row = 0; row < size; row++) {
            final double lat = maxLat - (maxLat - minLat) * row / (size - 1);
            for (int col = 0; col < size; col++) {
                final float e = dem.getElevation(lat, minLon + (maxLon - minLon) * col / (size - 1));
                if (e <= -9999f) demInfo.missing++;
                elevations[row * size + col] = e;
            }
        }
        // At least half the box must have elevations.
        demInfo.available = demInfo.missing * 2 < elevations.length;
    }

    public DemInfo getDemInfo() {
        return demInfo;
    }

    /**
     * Casts a ray from the observer to every cell on the edge of the square of the given radius
     * (in cells) and keeps, along each ray, the steepest slope met so far; a cell is visible when
     * its own slope reaches it.
     *
     * @param height observer height above the ground, in metres.
     */
    public Track compute(int observerRow, int observerCol, double height, int radius) {
        final boolean[] visible = new boolean[size * size];
        float ground = elevations[observerRow * size + observerCol];
        if (ground <= -9999f) ground = 0f;
        final double eye = ground + height;
        visible[observerRow * size + observerCol] = true;
        for (int i = -radius; i <= radius; i++) {
            castRay(visible, observerRow, observerCol, eye, observerRow - radius, observerCol + i);
            castRay(visible, observerRow, observerCol, eye, observerRow + radius, observerCol + i);
            castRay(visible, observerRow, observerCol, eye, observerRow + i, observerCol - radius);
            castRay(visible, observerRow, observerCol, eye, observerRow + i, observerCol + radius);
        }
        final int[] pixels = new int[size * size];
        final double r2 = (double) radius * radius;
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                final int dr = row - observerRow, dc = col - observerCol;
                if (circle && dr * dr + dc * dc > r2) continue;
                if (visible[row * size + col]) pixels[row * size + col] = VISIBLE_COLOR;
            }
        }
        final Bitmap image = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);

        final Track track = new Track(Aplicacion.instance.getString(R.string.qa_viewshed), new Date());
        final GroundOverlay overlay = new GroundOverlay(track, 0, 0, latitude, longitude, ground, new Date(), 1,
                Aplicacion.instance.getString(R.string.qa_viewshed), "", false);
        overlay.setPointAX(minLon);
        overlay.setPointAY(maxLat);
        overlay.setPointBY(minLat);
        overlay.setPointDX(maxLon);
        overlay.onBitmapLoaded(image);
        track.addExtraWaypoint(overlay);
        return track;
    }

    private void castRay(boolean[] visible, int row0, int col0, double eye, int row1, int col1) {
        final int steps = Math.max(Math.abs(row1 - row0), Math.abs(col1 - col0));
        double maxSlope = Double.NEGATIVE_INFINITY;
        for (int s = 1; s <= steps; s++) {
            final int row = row0 + Math.round((float) (row1 - row0) * s / steps);
            final int col = col0 + Math.round((float) (col1 - col0) * s / steps);
            if (row < 0 || col < 0 || row >= size || col >= size) return;
            final float e = elevations[row * size + col];
            if (e <= -9999f) continue;
            final double dy = (row - row0) * cellHeight;
            final double dx = (col - col0) * cellWidth;
            final double distance = Math.sqrt(dx * dx + dy * dy);
            double target = e;
            if (curvature) target -= distance * distance / (2 * EARTH_RADIUS);
            final double slope = (target - eye) / distance;
            if (slope >= maxSlope) {
                visible[row * size + col] = true;
                maxSlope = slope;
            }
        }
    }
}
