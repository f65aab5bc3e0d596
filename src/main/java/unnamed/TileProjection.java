/*
 * Gives GridProjection's pixel, projected and metre conversions shorter public names. Each method
 * passes its arguments to one base-class method unchanged and returns that method's result, so all
 * results and any range limits come from GridProjection.
 */
package unnamed;

/** Spherical Mercator tiles drawn in GCJ-02 coordinates (China); pixels and metres as GridProjection. */
public class TileProjection extends GridProjection {

    public TileProjection(int zoom, int tileSize, double[] offsets) {
        super(zoom, tileSize, offsets);
    }

    public int latToPixel(double latitude) {
        return latitudeToPixelY(latitude);
    }

    public int lonToPixel(double longitude) {
        return longitudeToPixelX(longitude);
    }

    public double pixelToLat(int y) {
        return pixelYToLatitude(y);
    }

    public double pixelToLon(int x) {
        return pixelXToLongitude(x);
    }

    /**
     * The out array is handed to toProjected as it is, and this class adds no check on it.
     */
    public double[] adjustLatLon(double latitude, double longitude, double[] out) {
        return toProjected(latitude, longitude, out);
    }

    public double[] project(double latitude, double longitude, double[] out) {
        return latLonToMeters(latitude, longitude, out);
    }
}
