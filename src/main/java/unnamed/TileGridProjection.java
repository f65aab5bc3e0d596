package unnamed;

/**
 * Spherical Mercator tiles drawn in BD-09 coordinates (China). Pixels read back as GCJ-02
 * latitude / longitude.
 */
public class TileGridProjection extends GridProjection {

    public TileGridProjection(int zoom, double[] offsets, int tileSize) {
        super(zoom, tileSize, offsets);
    }

    /** out = {latitude, longitude} in GCJ-02 of pixel (x, y). */
    public double[] pixelToCoordinates(int x, int y, double[] out) {
        return CoordinateTransform.bd09ToGcj02(pixelXToLongitude(x), pixelYToLatitude(y), out);
    }

    /** out = {column, row} of a BD-09 latitude / longitude. */
    public int[] coordinatesToPixel(double latitude, double longitude, int[] out) {
        out[0] = longitudeToPixelX(longitude);
        out[1] = latitudeToPixelY(latitude);
        return out;
    }

    public double[] toCoordinates(double latitude, double longitude, double[] out) {
        return toProjected(latitude, longitude, out);
    }

    public double[] toMeters(double latitude, double longitude, double[] out) {
        return latLonToMeters(latitude, longitude, out);
    }
}
