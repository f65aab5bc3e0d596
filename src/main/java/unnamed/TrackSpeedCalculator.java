/*
 * Splits a track into consecutive slices of a fixed distance and returns one double[6] of
 * statistics per slice, read through the index constants. One pass over the points adds each
 * step's distance and time to the open slice; a step that crosses a slice boundary is split in
 * proportion, and its remainder opens the next slice. Each slice also gets its average speed, a
 * peak speed sampled over blocks of time, and its net altitude change.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class TrackSpeedCalculator {

    /**
     * 0: deltaDistance
     * 1: avg
     * 2: deltaTime
     * 3: max
     * 4: ascent
     * 5: descent
     */
    private static final int DISTANCE = 0;
    private static final int AVG = 1;
    private static final int TIME = 2;
    private static final int MAX = 3;
    private static final int ASCENT = 4;
    private static final int DESCENT = 5;

    public static class SegmentStats {

        public float[] xValues = new float[0], yValues = new float[0];
        public float maxValue = -Float.MAX_VALUE, minValue = Float.MAX_VALUE;

    }

    public static ArrayList computeSegments(TrackPath track, double slice) {
        ArrayList results = new ArrayList<>();
        double[] interval = new double[6];

        try {
            List points = track.readPoints();

            int nPoints = points.size();
            // With fewer than two points the list comes back empty.
            if (nPoints > 1) {

                // points should be TrackPoint2 instances
                TrackPoint2 lastPoint = (TrackPoint2) points.get(0);
                double targetDistance = slice;
                int startIndex = 1;
                boolean finished = false;
                // sum of the distances of the segments already added
                double accumulatedDistance = 0;

                do {

                    double alt1 = lastPoint.altitude;
                    int i = startIndex;
                    long currentDelta = 0;
                    double distanceFraction = 0;
                    double remainderDistance = 0;
                    double timeFraction = 0;

                    while (i < nPoints) {
                        TrackPoint2 nextPoint = (TrackPoint2) points.get(i);

                        // A nonzero distance stored on lastPoint is used as the step length; zero
                        // falls back to the haversine distance between the two points.
                        double deltaDistance = lastPoint.distance;
                        if (deltaDistance == 0) {
                            deltaDistance = GeoMath.haversineDistance(lastPoint.latitude, lastPoint.longitude, nextPoint.latitude, nextPoint.longitude);
                        }
                        double deltaTime = nextPoint.time - lastPoint.time;

                        interval[DISTANCE] += deltaDistance;
                        interval[TIME] += deltaTime;

                        if (interval[DISTANCE] > targetDistance) {
                            // split the step at the segment boundary, the rest goes to the next segment
                            double overshoot = interval[DISTANCE] - targetDistance;
                            // Example with slice 100: an open slice of 60 plus a step of 60
                            // overshoots by 20, so the step keeps 40 and two thirds of its time,
                            // and 20 with one third of the time carries over. When a carried
                            // remainder alone reaches the target, overshoot is not below the step
                            // and nothing is split.
                            if (overshoot < deltaDistance) {

                                double deltaPct = overshoot / deltaDistance;
                                deltaDistance -= overshoot;
                                interval[DISTANCE] -= overshoot;
                                timeFraction = deltaPct * deltaTime;
                                deltaTime -= timeFraction;
                                interval[TIME] -= timeFraction;
                                remainderDistance = overshoot;

                            }
                        }

                        distanceFraction += deltaDistance;
                        currentDelta = (long) (currentDelta + deltaTime);
                        // The block total resets with each slice, so a slice shorter than 10000
                        // time units keeps a MAX of 0.
                        if (currentDelta >= 10_000) {
                            // max speed is sampled over blocks of at least 10000 time units
                            double partialSpeed = 1_000 * distanceFraction / currentDelta;
                            if (partialSpeed > interval[MAX]) {
                                interval[MAX] = partialSpeed;
                            }
                            currentDelta = 0;
                            distanceFraction = 0;
                        }

                        // Keep walking unless the slice reached its target or this is the last
                        // point.
                        if (!(interval[DISTANCE] >= targetDistance) && i != nPoints - 1) {
                            i++;
                            lastPoint = nextPoint;
                            continue;
                        }

                        // segment complete or last point reached
                        if (interval[TIME] > 0) interval[AVG] = interval[DISTANCE] / interval[TIME];
                        float alt2 = nextPoint.altitude;
                        // Only the net change from the slice's first altitude to its last point is
                        // kept; a drop from 120 to 95 stores DESCENT as -25.
                        if (alt2 > alt1) interval[ASCENT] = alt2 - alt1;
                        else if (alt2 < alt1) interval[DESCENT] = alt2 - alt1;

                        // next segment
                        results.add(interval);
                        accumulatedDistance += interval[DISTANCE];
                        // Aiming at the next multiple of slice keeps boundaries from drifting:
                        // after a slice that ended at 110, the next target is 2 × 100 − 110 = 90.
                        targetDistance = (results.size() + 1) * slice - accumulatedDistance;
                        interval = new double[6];

                        // carry over the rest of the split step
                        interval[DISTANCE] += remainderDistance;
                        interval[TIME] += timeFraction;
                        startIndex = i + 1;
                        // After the last point, a leftover split remainder is stored as a final
                        // short slice.
                        if (i >= nPoints - 1) {
                            finished = true;
                            if (remainderDistance > 0) {
                                if (interval[TIME] > 0) interval[AVG] = interval[DISTANCE] / interval[TIME];
                                results.add(interval);
                            }
                        }
                        lastPoint = nextPoint;
                        break;
                    }

                } while (!finished);
            }

        } finally {
            // The read lock is released even when reading or the loop throws.
            track.releaseReadLock();
        }

        return results;

    }

}
