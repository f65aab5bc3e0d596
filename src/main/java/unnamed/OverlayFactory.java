package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks drawn over the map by the calculators.
 */
public abstract class OverlayFactory {
    private static final int STEPS = 64;

    /**
     * The line from point 1 to point 2: a rhumb line (constant bearing) or the great circle,
     * sampled in equal steps so it draws as a curve on the map.
     */
    public static Track createLine(double lat1, double lon1, double lat2, double lon2, boolean rhumb) {
        double bearing = rhumb ? GeoMath.rhumbBearing(lat1, lon1, lat2, lon2) : GeoMath.bearing(lat1, lon1, lat2, lon2);
        double distance = rhumb ? GeoMath.rhumbDistance(lat1, lon1, lat2, lon2) : GeoMath.haversineDistance(lat1, lon1, lat2, lon2);
        List<TrackPoint2> points = new ArrayList<>();
        points.add(new TrackPoint2(lon1, lat1, 0, 0));
        for (int i = 1; i < STEPS; i++) {
            double d = distance * i / STEPS;
            double[] p = rhumb ? GeoMath.rhumbDestination(lat1, lon1, bearing, d) : GeoMath.destinationPoint(lat1, lon1, bearing, d);
            points.add(new TrackPoint2(p[1], p[0], 0, 0));
        }
        points.add(new TrackPoint2(lon2, lat2, 0, 0));
        Track track = new Track();
        track.setPoints(points);
        track.computeBounds(true);
        return track;
    }
}
