/*
 * Estimates accumulated ascent and descent for a track by passing each point of an inclusive index
 * range through addPoint in order. addPoint keeps an anchor point and ignores points within
 * POS_DELTA_M of it. For farther points it tracks the highest and lowest altitude; once their
 * spread reaches ALT_DELTA_M, the spread is booked as climb or drop and the anchor moves. getX and
 * getY expose descent and ascent as a pair.
 */
package unnamed;

import java.util.List;

/**
 * Calculate desnivel acumulado estimation
 */
public class ElevationTracker implements AscentDescentFactory.Projection2 {

    public double startLat;
    public double startLon;
    public long startTime = -1;

    public double ascent;
    public double descent;
    public double lastAltitude;
    public double maxAltitude;
    public double minAltitude;

    private static final double POS_DELTA_M = 60;
    private static final double ALT_DELTA_M = 6;

    /**
     * releaseReadLock is in finally, so it runs even when reading or indexing a point throws.
     */
    public ElevationTracker(TrackPath track, int start, int finish) {
        try {
            List<TrackPoint2> points = track.readPoints();
            for (int i = start; i <= finish; i++) {
                TrackPoint2 p = points.get(i);
                addPoint(p.latitude, p.longitude, p.altitude, p.time);
            }
        } finally {
            track.releaseReadLock();
        }
    }

    @Override
    public double getX() {
        return descent;
    }

    @Override
    public double getY() {
        return ascent;
    }

    public final void addPoint(double latitude, double longitude, double altitude, long time) {

        // A startTime of -1 marks the empty state, so the first point only seeds the anchor and
        // the altitude references.
        if (startTime == -1) {
            startLat = latitude;
            startLon = longitude;
            startTime = time;
            lastAltitude = altitude;
            maxAltitude = altitude;
            minAltitude = altitude;
            return;
        }
        double dist = GeoMath.haversineDistance(startLat, startLon, latitude, longitude);

        if (dist > POS_DELTA_M) {
            if (altitude > maxAltitude)
                maxAltitude = altitude;
            if (altitude < minAltitude)
                minAltitude = altitude;
            // Example: lastAltitude 100, then a far point at 103 gives a spread of 3 and nothing
            // is booked. A later far point at 107 gives a spread of 7; since 107 >= 100, ascent
            // grows by 7 and 107 becomes the new reference.
            if (maxAltitude - minAltitude >= ALT_DELTA_M) {
                double stepAlt = maxAltitude - minAltitude;
                if (altitude >= lastAltitude)
                    ascent += stepAlt;
                else
                    descent += stepAlt;
                lastAltitude = altitude;
                maxAltitude = altitude;
                minAltitude = altitude;
                startLat = latitude;
                startLon = longitude;
                startTime = time;
            }
        }
    }
}
