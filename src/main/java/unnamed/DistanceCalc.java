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

    /**
     * compute() with what the route knows between the two route points nearest to each end:
     * [0] distance, [1] and [2] the altitudes there (-9999 when unknown), [3] the time between them
     * in seconds (0 when unknown), [4] the straight distance, [5] unused, [6] climb and [7] descent
     * along the route between them.
     */
    public static double[] measureSegment(Track route, double lat1, double lon1, double lat2, double lon2, boolean closed, boolean alongRoute) {
        double[] d = compute(route, lat1, lon1, lat2, lon2, closed, alongRoute);
        double[] result = {d[0], -9999, -9999, 0, d[1], 0, 0, 0};
        List<TrackPoint2> points = route == null ? null : route.getPoints();
        if (points == null || points.isEmpty()) return result;
        int ia = nearest(points, lat1, lon1), ib = nearest(points, lat2, lon2);
        TrackPoint2 a = points.get(ia), b = points.get(ib);
        result[1] = a.altitude;
        result[2] = b.altitude;
        if (a.time > 0 && b.time > 0) result[3] = Math.abs(b.time - a.time) / 1000;
        for (int i = Math.min(ia, ib); i < Math.max(ia, ib); i++) {
            double step = points.get(i + 1).altitude - points.get(i).altitude;
            result[step > 0 ? 6 : 7] += step;
        }
        return result;
    }

    /**
     * The route point nearest to the given place, or null without a route point.
     */
    public static GeoPoint toGeoPoint(Track route, double lat, double lon) {
        List<TrackPoint2> points = route == null ? null : route.getPoints();
        if (points == null || points.isEmpty()) return null;
        return points.get(nearest(points, lat, lon));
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
