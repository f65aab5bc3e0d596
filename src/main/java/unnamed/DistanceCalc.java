package unnamed;

import java.util.List;

/**
 * Distances over a route. compute() measures between two points by way of the route: each point is
 * taken to the nearest route point and the route's segment lengths between them are added up (on a
 * closed route the shorter way round is taken). Without alongRoute, or with a route of fewer than
 * two points, the straight distance is given. The result holds the distance in metres and the
 * straight distance.
 */
public final class DistanceCalc {
    private DistanceCalc() {
    }

    public static double[] compute(Track route, double lat1, double lon1, double lat2, double lon2, boolean closed, boolean alongRoute) {
        double straight = GeoMath.haversineDistance(lat1, lon1, lat2, lon2);
        List<TrackPoint2> points = route == null ? null : route.getPoints();
        if (!alongRoute || points == null || points.size() < 2) return new double[]{straight, straight};
        int a = nearest(points, lat1, lon1);
        int b = nearest(points, lat2, lon2);
        double forward = 0;
        for (int i = Math.min(a, b); i < Math.max(a, b); i++) {
            TrackPoint2 p = points.get(i), q = points.get(i + 1);
            forward += GeoMath.haversineDistance(p.latitude, p.longitude, q.latitude, q.longitude);
        }
        if (closed) {
            double total = 0;
            for (int i = 0; i < points.size() - 1; i++) {
                TrackPoint2 p = points.get(i), q = points.get(i + 1);
                total += GeoMath.haversineDistance(p.latitude, p.longitude, q.latitude, q.longitude);
            }
            forward = Math.min(forward, total - forward);
        }
        return new double[]{forward, straight};
    }

    static int nearest(List<TrackPoint2> points, double lat, double lon) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            TrackPoint2 p = points.get(i);
            double d = GeoMath.haversineDistance(lat, lon, p.latitude, p.longitude);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }
}
