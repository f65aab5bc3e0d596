package unnamed;

/** A calibrated image drawn in plain latitude / longitude (Garmin maps without Mercator). */
public class GarminLatLonProjection extends BaseTrack {

    public GarminLatLonProjection(double width, double height, double[] topLeft, double[] topRight, double[] bottomRight, double[] bottomLeft) {
        projection = new ScaleProjection(DatumRegistry.wgs84);
        initialize(width, height, topLeft, topRight, bottomLeft);
    }
}
