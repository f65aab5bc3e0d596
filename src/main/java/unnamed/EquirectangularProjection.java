package unnamed;

/** A calibrated image in equirectangular projection, true to scale at a latitude (degrees). */
public class EquirectangularProjection extends BaseTrack {

    public EquirectangularProjection(Datum datum, double width, double height, double[] topLeft, double[] topRight,
                                     double[] bottomLeft, double trueScaleLatitude) {
        projection = new ScaleProjection(datum, trueScaleLatitude);
        initialize(width, height, topLeft, topRight, bottomLeft);
    }
}
