package unnamed;

/**
 * The point handed to {@link NTV2Grid}: latitude and longitude in degrees (east positive).
 * NTV2Grid.forward/inverse replace both values with the shift, in degrees, that takes the point to
 * the other datum; the shifted point is the given one plus these values.
 */
public class GridShift {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
