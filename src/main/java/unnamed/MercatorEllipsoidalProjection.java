package unnamed;

/** A calibrated image in Mercator on the map's datum ellipsoid. */
public class MercatorEllipsoidalProjection extends BaseTrack {

    public MercatorEllipsoidalProjection(double width, double height, double[] topLeft, double[] topRight, double[] bottomLeft, Datum datum) {
        projection = new MercatorProjection(datum, 0.0, 0.0, 0.0, 0.0);
        initialize(width, height, topLeft, topRight, bottomLeft);
    }
}
