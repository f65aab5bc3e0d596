package unnamed;

/** American polyconic; central meridian and latitude of origin in radians. */
public class PolyconicProjection extends Proj4Projection {

    public PolyconicProjection(Datum datum, double centralMeridian, double latitudeOrigin, double falseEasting, double falseNorthing) {
        super(datum, "+proj=poly +lon_0=" + Math.toDegrees(centralMeridian) + " +lat_0=" + Math.toDegrees(latitudeOrigin)
                + " +x_0=" + falseEasting + " +y_0=" + falseNorthing);
    }
}
