package unnamed;

/** Lambert azimuthal equal area; centre longitude and latitude in radians. */
public class LambertAzimuthalProjection extends Proj4Projection {

    public LambertAzimuthalProjection(Datum datum, double centralMeridian, double latitudeOrigin) {
        super(datum, "+proj=laea +lon_0=" + Math.toDegrees(centralMeridian) + " +lat_0=" + Math.toDegrees(latitudeOrigin));
    }
}
