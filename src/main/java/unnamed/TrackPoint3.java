/*
 * Track point extended with accuracy, speed, distance and an integer bearing index. It is built
 * from coordinates or copied from a TrackPoint2, clones its extra fields, and judges bearings as
 * near when they are adjacent on a ring of eight.
 */
package unnamed;

public class TrackPoint3 extends TrackPoint2 implements Cloneable {
    public float accuracy;
    public float speed;
    public int bearingIndex;
    public double distance;

    public TrackPoint3(double latitude, double longitude, float altitude, long time, double extra) {
        // The superclass constructor takes longitude before latitude, so the arguments are passed
        // in swapped order.
        super(longitude, latitude, altitude, time);
        this.extra = extra;
    }

    public TrackPoint3(TrackPoint2 source) {
        super(source.longitude, source.latitude, source.altitude, source.time);
        this.extra = source.extra;
    }

    public void setBearingTo(TrackPoint2 wp) {
        double latitudeDelta = wp.latitude - this.latitude;
        double longitudeDelta = wp.longitude - this.longitude;
        // Passes the deltas as (longitude, latitude), that is, east-west first.
        this.bearingIndex = DirectionUtils.directionIndex(longitudeDelta, latitudeDelta);
    }

    @Override
    public TrackPoint3 clone() {
        TrackPoint3 clonedPoint = (TrackPoint3) super.clone();
        clonedPoint.accuracy = accuracy;
        clonedPoint.speed = speed;
        clonedPoint.bearingIndex = bearingIndex;
        clonedPoint.distance = distance;
        return clonedPoint;
    }

    // Directions are compared as neighbours on a ring of eight, so 0 and 7 are adjacent.
    public boolean isNearDirection(int directionIndex) {
        int diffBearing = Math.abs(directionIndex - bearingIndex);
        // Example: indexes 3 and 4 differ by 1 and are near; 0 and 7 differ by 7 and are near; 2
        // and 4 differ by 2 and are not.
        return diffBearing < 2 || diffBearing == 7;
    }

    /**
     * Copies only the base point fields; accuracy, speed, bearingIndex and distance keep their
     * current values.
     */
    public void copyFrom(TrackPoint2 sourcePoint) {
        this.latitude = sourcePoint.latitude;
        this.longitude = sourcePoint.longitude;
        this.altitude = sourcePoint.altitude;
        this.time = sourcePoint.time;
        this.extra = sourcePoint.extra;
    }
}
