/*
 * Read-only access to a point's latitude and longitude as doubles.
 */
package unnamed;

public interface GeoPoint4 {
    public double getLatitude();
    public double getLongitude();
}
