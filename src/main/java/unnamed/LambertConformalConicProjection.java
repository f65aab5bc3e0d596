/*
 * Builds a calibrated image in Lambert conformal conic: a conic projection is made from the datum,
 * origin, both standard parallels and false origin, then initialize fits the image size and three
 * corner points.
 */
package unnamed;

/** A calibrated image in Lambert conformal conic (angles in degrees). */
public class LambertConformalConicProjection extends BaseTrack {

    public LambertConformalConicProjection(double width, double height, double[] topLeft, double[] topRight, double[] bottomLeft,
                                           Datum datum, double latitudeOrigin, double centralMeridian, double standardParallel1,
                                           double standardParallel2, double falseEasting, double falseNorthing) {
        // The projection field is set before initialize is called with the corners.
        projection = new LambertConicProjection(datum, latitudeOrigin, centralMeridian, standardParallel1, standardParallel2, falseEasting, falseNorthing);
        initialize(width, height, topLeft, topRight, bottomLeft);
    }
}
