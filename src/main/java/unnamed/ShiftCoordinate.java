package unnamed;

/**
 * A point looked up in an NTv2 grid, in the grid's own units: latitude in seconds (north
 * positive) and longitude in seconds (west positive). The sub grid fills in the interpolated
 * shifts (same units) and, where the file has them, their accuracies.
 */
public class ShiftCoordinate {
    private final double latitude;
    private final double longitude;
    private double latShift;
    private double lonShift;
    private double latAccuracy;
    private double lonAccuracy;
    private boolean latAccuracyAvailable;
    private boolean lonAccuracyAvailable;

    public ShiftCoordinate(double latitudeSeconds, double longitudeWestSeconds) {
        this.latitude = latitudeSeconds;
        this.longitude = longitudeWestSeconds;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatShift() {
        return latShift;
    }

    public void setLatShift(double latShift) {
        this.latShift = latShift;
    }

    public double getLonShift() {
        return lonShift;
    }

    public void setLonShift(double lonShift) {
        this.lonShift = lonShift;
    }

    public void setLatAccuracy(double latAccuracy) {
        this.latAccuracy = latAccuracy;
    }

    public void setLonAccuracy(double lonAccuracy) {
        this.lonAccuracy = lonAccuracy;
    }

    public void setLatAccuracyAvailable(boolean available) {
        this.latAccuracyAvailable = available;
    }

    public void setLonAccuracyAvailable(boolean available) {
        this.lonAccuracyAvailable = available;
    }
}
