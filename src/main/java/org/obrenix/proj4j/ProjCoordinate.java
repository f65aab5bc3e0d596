package org.obrenix.proj4j;

/**
 * A coordinate: x (easting or longitude), y (northing or latitude) and an optional z. Being the
 * served proj4j coordinate, it is handed to the served transforms as it is.
 */
public class ProjCoordinate extends org.locationtech.proj4j.ProjCoordinate {

    public ProjCoordinate() {
        super();
    }

    public ProjCoordinate(double x, double y) {
        super(x, y);
    }

    public ProjCoordinate(double x, double y, double z) {
        super(x, y, z);
    }
}
