package unnamed;

import java.io.Serializable;

/**
 * The bounds element of an OSM document, in degrees.
 */
public class BoundingBox2 implements Serializable {
    public final double minLatitude, minLongitude, maxLatitude, maxLongitude;

    public BoundingBox2(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }
}
