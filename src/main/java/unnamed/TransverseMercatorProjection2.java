/*
 * Builds a calibrated image whose map coordinates come from a transverse Mercator projection. It
 * converts the central meridian and latitude of origin from degrees to radians, creates the
 * projection, and then calibrates the image size against three corners.
 */
package unnamed;

/** A calibrated image in transverse Mercator (central meridian and latitude of origin in degrees). */
public class TransverseMercatorProjection2 extends BaseTrack {

    public TransverseMercatorProjection2(double width, double height, double[] topLeft, double[] topRight, double[] bottomLeft,
                                         Datum datum, double centralMeridian, double latitudeOrigin, double scaleFactor,
                                         double falseEasting, double falseNorthing) {
        projection = new TransverseMercatorProjection3(datum, Math.toRadians(centralMeridian), Math.toRadians(latitudeOrigin),
                scaleFactor, falseEasting, falseNorthing);
        initialize(width, height, topLeft, topRight, bottomLeft);
    }
}
