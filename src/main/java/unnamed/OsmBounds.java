/*
 * Keeps the four limits as immutable fields set once by the constructor, in the order minimum
 * latitude, minimum longitude, maximum latitude, maximum longitude.
 */
package unnamed;

import java.io.Serializable;

/**
 * The bounds element of an OSM document, in degrees.
 */
public class OsmBounds implements Serializable {
    public final double minLatitude, minLongitude, maxLatitude, maxLongitude;

    public OsmBounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }
}
