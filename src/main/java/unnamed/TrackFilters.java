package unnamed;

import java.util.List;

/**
 * Builds the statistics filter of a track and the thresholds it is built with.
 */
public abstract class TrackFilters {

    /**
     * A filter for the track: fixes closer than minDistance metres to the last point are not
     * recorded, minTime is the expected time between fixes.
     */
    public static PaceTrackerBase createFilter(Track track, PaceTrackerBase.AggregatorCallback callback, long minTime, double minDistance) {
        PaceTrackerBase filter = new SplitPaceTracker(track, callback);
        filter.minTime = minTime;
        filter.minDistance = minDistance;
        return filter;
    }

    /**
     * The longest time between two consecutive points of the track, in ms.
     */
    public static long maxTimeGap(Track track) {
        long max = 0;
        for (TrackPath segment : track.getSegments()) {
            List<TrackPoint2> points = segment.copyPoints();
            for (int i = 1; i < points.size(); i++) {
                max = Math.max(max, points.get(i).time - points.get(i - 1).time);
            }
        }
        return max;
    }

    /**
     * The mean distance between consecutive points of the track, in metres; 0 without points.
     */
    public static double averageSegmentLength(Track track) {
        double total = 0;
        int count = 0;
        for (TrackPath segment : track.getSegments()) {
            List<TrackPoint2> points = segment.copyPoints();
            for (int i = 1; i < points.size(); i++) {
                TrackPoint2 a = points.get(i - 1), b = points.get(i);
                total += GeoMath.haversineDistance(a.latitude, a.longitude, b.latitude, b.longitude);
                count++;
            }
        }
        return count == 0 ? 0 : total / count;
    }

    /**
     * Number of points (odd, 3 to 25) spanning about 100 m of a track whose points are the given
     * distance apart; 3 when points are more than a minute apart.
     */
    public static int stepForDistance(long maxTimeGap, double averageSegmentLength) {
        if (maxTimeGap > 60000 || averageSegmentLength <= 0) {
            return 3;
        }
        int n = (int) Math.round(100 / averageSegmentLength);
        n = Math.max(3, Math.min(25, n));
        return n % 2 == 0 ? n + 1 : n;
    }
}
