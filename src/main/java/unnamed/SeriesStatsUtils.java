/*
 * Recomputes track and per-segment statistics. accumulateSegments and accumulateValues first zero
 * all totals and series, then replay every point through a tracker filter built from the track's
 * time gap and segment length. accumulateTotals replays no points; it sums the fields already
 * stored on each series into the track totals and derives average speeds from them. The reset
 * helpers are layered: resetTotals calls resetAccumulators, and resetSeries calls
 * resetSeriesBounds.
 */
package unnamed;


public abstract class SeriesStatsUtils {

    /**
     * Resets the track totals and each series, then replays every point through a
     * filter that has no callback. Each segment starts a fresh tracker segment.
     */
    public static void accumulateSegments(final Track track) {
        // Totals and series are zeroed first, so the replay accumulates onto fresh values.
        resetTotals(track);

        for (TrackPath series : track.getSegments()) {
            resetSeries(series);
        }

        // The filter has no callback here.
        final PaceTrackerBase tracker = TrackFilters.createFilter(
                track, null,
                TrackFilters.maxTimeGap(track), TrackFilters.averageSegmentLength(track));
        tracker.configure(0, 0, 0, Long.MAX_VALUE);

        track.forEachPoint(new Track.ChartDataListener() {
            // Last point seen in the current segment; it is cleared at each segment start.
            public TrackPoint2 previousPoint;

            @Override
            public void onSegmentStart(TrackPoint2 point, final TrackPath s) {
                previousPoint = null;
                tracker.startSegment();
            }

            @Override
            public void onPoint(TrackPoint2 point, TrackPath series) {
                // The first point of a segment has no predecessor, so it only seeds previousPoint and the tracker.
                // Because onSegmentStart clears previousPoint, a distance never spans two
                // segments.
                if (previousPoint == null) {
                    previousPoint = point;
                    tracker.addPoint(series, point.latitude, point.longitude, point.altitude, point.time, false, 0);
                    return;
                }

                // Great-circle distance between consecutive points, passed to addMeasurement
                // together with their time difference.
                double distance = GeoMath.haversineDistance(previousPoint.latitude, previousPoint.longitude, point.latitude, point.longitude);

                // The tracker's position is updated before the measurement for the same point is
                // added.
                tracker.updatePosition(point.latitude, point.longitude, point.time, false, 0);

                tracker.addMeasurement(series, point.latitude, point.longitude, point.altitude, point.time,
                        previousPoint == null ? 0 : point.time - previousPoint.time,
                        distance);

                previousPoint = point;
                if (point instanceof TrackPoint3) {
                    ((TrackPoint3) point).speed = (float) track.totalAscent;
                    ((TrackPoint3) point).accuracy = (float) track.totalDescent;
                }
            }

            @Override
            public void onSegmentEnd(TrackPath s) {
                tracker.endSegment(s);
            }
        });
    }

    /**
     * Replays every point through addPoint with a callback that does nothing, and sets each
     * segment's startTime from the point given at its start.
     */
    public static void accumulateValues(final Track track) {

        resetTotals(track);

        for (TrackPath series : track.getSegments()) {
            resetSeries(series);
        }

        final PaceTrackerBase tracker = TrackFilters.createFilter(
                track, new PaceTrackerBase.AggregatorCallback() {
                    @Override
                    public void onAutoSegment() {
                    }

                    @Override
                    public void onSample(double value, double time, double extra, long stamp) {
                    }

                    @Override
                    public void onAutoStop() {
                    }
                },
                TrackFilters.maxTimeGap(track), TrackFilters.averageSegmentLength(track));

        tracker.configure(0, 0, 0, Long.MAX_VALUE);

        track.forEachPoint(new Track.ChartDataListener() {

            @Override
            public void onSegmentStart(TrackPoint2 point, final TrackPath s) {
                tracker.startSegment();
                s.startTime = point.time;
            }

            @Override
            public void onPoint(TrackPoint2 point, TrackPath series) {
                tracker.addPoint(series,
                        point.latitude, point.longitude,
                        point.altitude, point.time,
                        false, 0
                );
            }

            @Override
            public void onSegmentEnd(TrackPath s) {
                tracker.endSegment(s);
            }
        });
    }

    /**
     * Sums per-series values into track totals without replaying points. totalLength is a running
     * offset: each non-empty series gets as endTime the summed durations of the non-empty series
     * before it; e.g. durations 60000 and 30000 give endTime 0 and 60000.
     */
    public static void accumulateTotals(final Track track) {

        resetTotals(track);

        long totalLength = 0;

        for (TrackPath series : track.getSegments()) {
            track.totalDistance += series.length;

            // An empty series skips this block and keeps its stored timing fields, which are still
            // added below.
            if (series.size() > 0) {
                TrackPoint2 first = series.firstPoint();
                TrackPoint2 last = series.lastPoint();
                series.startTime = first.time;
                // The duration is last point time minus first point time.
                series.pausedTime = last.time - series.startTime;
                series.endTime = totalLength;
                totalLength += series.pausedTime;
            }

            track.totalTime += series.pausedTime;
            track.ascentTime += series.maxTime;
            track.descentTime += series.lastTime;

            track.stoppedTime += series.movingTime;

            // Extremes are replaced only on a strictly larger or smaller value, so on a tie the
            // earlier series keeps its position.
            if (series.maxElevation > track.maxElevation) {
                track.setMaxAltitude(series.maxElevX, series.maxElevY, series.maxElevation);
            }
            if (series.minElevation < track.minElevation) {
                track.setMinAltitude(series.minElevX, series.minElevY, series.minElevation);
            }
            series.distance = series.avgSpeed;
            // If movingTime is zero or not below pausedTime, series.distance is used as the
            // average. Otherwise it is length * 1000 / (pausedTime - movingTime); e.g. 500, 200000
            // and 100000 give 5.
            if (series.movingTime == 0 || series.pausedTime - series.movingTime <= 0) {
                series.avgMovingSpeed = series.distance;
            } else {
                series.avgMovingSpeed = series.length * 1000 / (series.pausedTime - series.movingTime);
            }

            // Recomputed on each pass from the running totals, so the last series leaves the
            // overall average; with no time it keeps the 0 set by resetTotals.
            if (track.totalTime > 0) {
                track.avgSpeed = track.totalDistance * 1000 / track.totalTime;
            }

            track.durationSum += series.duration;
            track.totalAscent += series.ascent;
            track.totalDescent += series.descent;
            track.averageAltitudeSum += series.averageAltitude;
            track.ascentDistance += series.upDistance;
            track.descentDistance += series.downDistance;
            if (series.maxSpeed > track.maxSpeed) {
                track.setMaxSpeed(series.maxSpeedLat, series.maxSpeedLon, series.maxSpeed);
            }
        }

        // With no time beyond stoppedTime, the moving average stays at the 0 set by resetTotals.
        if (track.totalTime - track.stoppedTime > 0) {
            track.avgMovingSpeed = track.totalDistance * 1000 / (track.totalTime - track.stoppedTime);
        }
    }

    public static void resetSeries(final TrackPath series) {
        resetSeriesBounds(series);

        series.length = 0;
        series.pausedTime = 0;
        series.endTime = 0;
        series.avgMovingSpeed = 0;
        series.movingTime = 0;
        series.setMaxSpeed(0, 0, 0);
        series.avgSpeed = 0;
    }

    public static void resetSeriesBounds(TrackPath series) {
        // The max starts at -Double.MAX_VALUE and the min at Double.MAX_VALUE, so the first real
        // elevation replaces both.
        series.setMaxElevation(0, 0, -Double.MAX_VALUE);
        series.setMinElevation(0, 0, Double.MAX_VALUE);
        series.ascent = 0;
        series.upDistance = 0;
        series.lastTime = 0;
        series.maxTime = 0;

        series.downDistance = 0.0;
        series.descent = 0;
    }

    public static void resetTotals(Track track) {
        resetAccumulators(track);
        track.totalDistance = 0;
        track.totalTime = 0;
        track.avgMovingSpeed = 0;
        track.stoppedTime = 0;
        track.resetMaxSpeed();
        track.avgSpeed = 0;
    }

    public static void resetAccumulators(Track track) {
        track.totalAscent = 0;

        track.durationSum = 0;
        track.resetExtremes();

        track.descentTime = 0;
        track.ascentTime = 0;

        track.averageAltitudeSum = 0;
        track.totalDescent = 0;
        track.ascentDistance = 0;
        track.descentDistance = 0;
    }
}
