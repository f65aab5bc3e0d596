/*
 * Holds a latitude and longitude in degrees and an altitude in metres, and clones itself field for
 * field.
 */
package unnamed;

import java.io.Serializable;

public abstract class GeoPoint implements Serializable, Cloneable {

    /**
     * Latitude, in degrees.
     */
    public double latitude;

    /**
     * Longitude, in degrees.
     */
    public double longitude;

    /**
     * Altitude, in metres.
     */
    public float altitude;

    @Override
    public GeoPoint clone() {
        try {
            return (GeoPoint) super.clone();
        } catch (Exception e) {
            // Unreachable, since the class is Cloneable.
            throw new AssertionError();
        }
    }

}
