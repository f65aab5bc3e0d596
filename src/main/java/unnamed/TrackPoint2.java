package unnamed;

/**
 * One recorded point of a track segment. distance holds the distance to the following point of
 * the segment (0 on the last one), as TrackPath keeps it.
 */
public class TrackPoint2 extends GeoPoint {

    /**
     * Time of the fix, in milliseconds since the epoch; 0 when unknown.
     */
    public long time;
    public double distance;
    public double extra;

    public TrackPoint2(double longitude, double latitude, float altitude, long time) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.time = time;
    }

    /**
     * Also sets previous.distance to the distance from previous to this point.
     */
    public TrackPoint2(double longitude, double latitude, float altitude, long time, TrackPoint2 previous) {
        this(longitude, latitude, altitude, time);
        if (previous != null) {
            previous.distance = GeoMath.haversineDistance(previous.latitude, previous.longitude, latitude, longitude);
        }
    }

    public boolean isSameAs(TrackPoint2 other) {
        return other != null && other.latitude == latitude && other.longitude == longitude && other.time == time;
    }

    @Override
    public TrackPoint2 clone() {
        return (TrackPoint2) super.clone();
    }
}
