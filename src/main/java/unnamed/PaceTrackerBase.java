package unnamed;

import java.util.List;

/**
 * Statistics of a track as its points come in, live from the GPS (record) or replayed from a stored
 * track (addPoint, or updatePosition with addMeasurement). It keeps length, elapsed and stopped
 * time, speeds and elevation extremes of the current path and the track; the climb figures come
 * from the subclass (onSample, finish). Live, it decides which fixes become track points and
 * reports automatic new segments and automatic stops to its callback.
 */
public abstract class PaceTrackerBase {

    /**
     * Below this speed, in m/s, time counts as stopped.
     */
    public static final double STOPPED_SPEED = 0.3;

    public interface AggregatorCallback {
        /**
         * The path has reached the automatic segment distance or height: start a new segment.
         */
        void onAutoSegment();

        /**
         * A fix was accepted as a track point.
         */
        void onSample(double longitude, double latitude, double altitude, long timeMillis);

        /**
         * No movement for longer than the configured time: stop recording.
         */
        void onAutoStop();
    }

    public final Track track;
    public final AggregatorCallback callback;
    public TrackPath path;
    /**
     * Fixes closer than minDistance (m) to the last point are not recorded; minTime (ms) is the
     * expected time between fixes.
     */
    public long minTime;
    public double minDistance;
    public double autoSegmentDistance;
    public double autoSegmentAltitude;
    public long maxNoMovementTime = Long.MAX_VALUE;

    public int gradePercent;
    public double inverseGrade;
    public double verticalSpeed;
    public double currentSpeed;

    public boolean hasLast;
    public double lastLat, lastLon, lastAlt;
    public long lastTime;
    public long lastMoveTime;
    public double segmentStartAlt = Double.NaN;
    public long lastClimbTime = -1;
    public double lastClimbAlt;

    public PaceTrackerBase(Track track, AggregatorCallback callback) {
        this.track = track;
        this.callback = callback;
    }

    /**
     * One point for the climb figures: position, altitude, time, milliseconds and metres since the
     * previous point.
     */
    public abstract void onSample(TrackPath p, double lat, double lon, double alt, long time, long dt, double distance);

    /**
     * The path ends: flush what is still open, then call complete.
     */
    public abstract void finish(TrackPath p);

    /**
     * Forgets the previous point, so the next one starts a segment.
     */
    public void reset() {
        hasLast = false;
        segmentStartAlt = Double.NaN;
        lastClimbTime = -1;
        gradePercent = 0;
        inverseGrade = 0;
        verticalSpeed = 0;
        currentSpeed = 0;
    }

    public void configure(double autoSegmentDistance, double autoSegmentAltitude, double minDistance, long maxNoMovementTime) {
        this.autoSegmentDistance = autoSegmentDistance;
        this.autoSegmentAltitude = autoSegmentAltitude;
        this.minDistance = minDistance;
        this.maxNoMovementTime = maxNoMovementTime;
    }

    /**
     * The path the next live points belong to; a previous path is finished first.
     */
    public void setTrack(TrackPath path) {
        if (this.path != null && this.path != path) {
            endSegment(this.path);
        }
        this.path = path;
    }

    public void start() {
        startSegment();
    }

    public void startSegment() {
        reset();
    }

    public void endSegment(TrackPath p) {
        finish(p);
    }

    /**
     * The segment is over: the next point starts a new one.
     */
    public void complete(TrackPath p) {
        hasLast = false;
    }

    /**
     * Keeps the elevation extremes of the path and the track.
     */
    public void recordPoint(TrackPath p, double lat, double lon, double alt) {
        if (alt > p.maxElevation) p.setMaxElevation(lat, lon, alt);
        if (alt < p.minElevation) p.setMinElevation(lat, lon, alt);
        if (alt > track.maxElevation) track.setMaxAltitude(lat, lon, alt);
        if (alt < track.minElevation) track.setMinAltitude(lat, lon, alt);
    }

    /**
     * Vertical speed in metres per hour from the last climb point to this one.
     */
    public void onPoint(long time, double alt) {
        if (lastClimbTime >= 0 && time > lastClimbTime) {
            verticalSpeed = (alt - lastClimbAlt) * 3600000.0 / (time - lastClimbTime);
        }
        lastClimbTime = time;
        lastClimbAlt = alt;
    }

    /**
     * A live fix. It becomes a track point when it is the first of the segment or at least
     * minDistance from the last one; otherwise, after maxNoMovementTime without movement, the
     * callback is told to stop.
     */
    public void record(TrackPath p, double lat, double lon, double alt, long time, boolean hasSpeed, float speed) {
        path = p;
        if (hasLast) {
            double distance = GeoMath.haversineDistance(lastLat, lastLon, lat, lon);
            if (distance < minDistance) {
                if (time - lastMoveTime > maxNoMovementTime && callback != null) {
                    lastMoveTime = time;
                    callback.onAutoStop();
                }
                return;
            }
        }
        addPoint(p, lat, lon, alt, time, hasSpeed, speed);
        lastMoveTime = time;
        if (callback != null) {
            callback.onSample(lon, lat, alt, time);
            if (Double.isNaN(segmentStartAlt)) segmentStartAlt = alt;
            if ((autoSegmentDistance > 0 && p.length >= autoSegmentDistance)
                    || (autoSegmentAltitude > 0 && Math.abs(alt - segmentStartAlt) >= autoSegmentAltitude)) {
                callback.onAutoSegment();
            }
        }
    }

    /**
     * Adds one point to the statistics of the path and the track.
     */
    public void addPoint(TrackPath p, double lat, double lon, double alt, long time, boolean hasSpeed, float speed) {
        if (!hasLast) {
            updatePosition(lat, lon, time, hasSpeed, speed);
            recordPoint(p, lat, lon, alt);
            onSample(p, lat, lon, alt, time, 0, 0);
            lastAlt = alt;
            return;
        }
        long dt = Math.max(0, time - lastTime);
        double distance = GeoMath.haversineDistance(lastLat, lastLon, lat, lon);
        updatePosition(lat, lon, time, hasSpeed, speed);
        addMeasurement(p, lat, lon, alt, time, dt, distance);
        lastAlt = alt;
    }

    /**
     * Moves the tracker to a new position and updates the current speed: the GPS speed when there
     * is one, else distance over time, smoothed over the last fixes.
     */
    public void updatePosition(double lat, double lon, long time, boolean hasSpeed, float speed) {
        if (hasLast) {
            double instant;
            if (hasSpeed) {
                instant = speed;
            } else {
                long dt = time - lastTime;
                instant = dt > 0 ? GeoMath.haversineDistance(lastLat, lastLon, lat, lon) * 1000 / dt : currentSpeed;
            }
            currentSpeed = currentSpeed * 0.5 + instant * 0.5;
        } else {
            currentSpeed = hasSpeed ? speed : 0;
        }
        hasLast = true;
        lastLat = lat;
        lastLon = lon;
        lastTime = time;
    }

    /**
     * One point with its time and distance from the previous one, for the climb figures.
     */
    public void addMeasurement(TrackPath p, double lat, double lon, double alt, long time, long dt, double distance) {
        p.length += distance;
        track.totalDistance += distance;
        // pausedTime holds the path's elapsed time and movingTime its stopped time
        p.pausedTime += dt;
        track.totalTime += dt;
        if (currentSpeed < STOPPED_SPEED) {
            p.movingTime += dt;
            track.stoppedTime += dt;
        }
        if (currentSpeed > p.maxSpeed) p.setMaxSpeed(lat, lon, currentSpeed);
        if (currentSpeed > track.maxSpeed) track.setMaxSpeed(lat, lon, currentSpeed);
        if (p.pausedTime > 0) p.avgSpeed = p.length * 1000 / p.pausedTime;
        if (p.pausedTime - p.movingTime > 0) p.avgMovingSpeed = p.length * 1000 / (p.pausedTime - p.movingTime);
        if (track.totalTime > 0) track.avgSpeed = track.totalDistance * 1000 / track.totalTime;
        if (track.totalTime - track.stoppedTime > 0) track.avgMovingSpeed = track.totalDistance * 1000 / (track.totalTime - track.stoppedTime);
        onSample(p, lat, lon, alt, time, dt, distance);
    }

    public double getVerticalSpeed() {
        return verticalSpeed;
    }

    public float getCurrentAverageSpeed() {
        return (float) currentSpeed;
    }

    public int getGradient() {
        return gradePercent;
    }

    /**
     * Metres climbed over the whole track.
     */
    public double getAccumulatedGain() {
        return track.totalAscent;
    }
}
