package unnamed;

/** A calibrated image in American polyconic (central meridian in degrees, latitude of origin 0). */
public class AmericanPolyconicProjection extends BaseTrack {

    public AmericanPolyconicProjection(double width, double height, double[] topLeft, double[] topRight, double[] bottomLeft,
                                       Datum datum, double centralMeridian, double falseEasting, double falseNorthing) {
        projection = new PolyconicProjection(datum, Math.toRadians(centralMeridian), 0.0, falseEasting, falseNorthing);
        initialize(width, height, topLeft, topRight, bottomLeft);
    }
}
