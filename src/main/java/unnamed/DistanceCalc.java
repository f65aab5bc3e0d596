package unnamed;

import java.util.List;

/**
 * Measures along a track between the track points nearest to two positions. The result array
 * holds: 0 distance (m), 1 altitude at the first end, 2 altitude at the second end, 3 time (ms),
 * 4 and 5 the indexes of the two points (counted over all segments), 6 climb, 7 descent (m). The
 * two ends may be given in any order; the measure runs from the earlier point to the later one.
 */
public abstract class DistanceCalc {

    /**
     * Same as {@link #computeDistanceAndBearing} into a new array.
     */
    public static double[] compute(Track track, double lat0, double lon0, double lat1, double lon1, boolean unused, boolean unused2) {
        double[] results = new double[8];
        computeDistanceAndBearing(track, lat0, lon0, lat1, lon1, unused, results, unused2);
        return results;
    }

    public static double[] measureSegment(Track track, double lat0, double lon0, double lat1, double lon1, boolean unused, boolean unused2) {
        return compute(track, lat0, lon0, lat1, lon1, unused, unused2);
    }

    /**
     * Fills results (at least 8 long); an empty track leaves it zeroed.
     */
    public static void computeDistanceAndBearing(Track track, double lat0, double lon0, double lat1, double lon1, boolean unused, double[] results, boolean unused2) {
        java.util.Arrays.fill(results, 0, 8, 0);
        List<TrackPoint2> points = track.getPoints();
        if (points.isEmpty()) return;
        int i0 = nearest(points, lat0, lon0);
        int i1 = nearest(points, lat1, lon1);
        results[1] = points.get(i0).altitude;
        results[2] = points.get(i1).altitude;
        int from = Math.min(i0, i1), to = Math.max(i0, i1);
        double dist = 0, climb = 0, descent = 0;
        for (int i = from; i < to; i++) {
            TrackPoint2 a = points.get(i), b = points.get(i + 1);
            dist += GeoMath.haversineDistance(a.latitude, a.longitude, b.latitude, b.longitude);
            double d = b.altitude - a.altitude;
            if (d > 0) climb += d;
            else descent -= d;
        }
        long t0 = points.get(from).time, t1 = points.get(to).time;
        results[0] = dist;
        results[3] = t0 > 0 && t1 > 0 ? t1 - t0 : 0;
        results[4] = i0;
        results[5] = i1;
        results[6] = climb;
        results[7] = descent;
    }

    public static int nearest(List<TrackPoint2> points, double lat, double lon) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            TrackPoint2 p = points.get(i);
            double d = GeoMath.haversineDistance(lat, lon, p.latitude, p.longitude);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Fills in the point distances and the track's totals after a file was read.
     */
    public static void calculate(Track track) {
        track.accumulateSegments();
    }
}
