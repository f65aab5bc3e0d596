/*
 * Provides one projection object for each zoom level from 0 to 21, each wrapping an
 * EquirectangularTileProjection built with a zero offset. The conversions delegate to that
 * projection. pixelToMeters chains pixel to lat/lon to meters, and latLonToTile first runs the
 * inverse transform through project and then converts the result to pixels.
 */
package unnamed;

/**
 * Bundles one EquirectangularTileProjection per zoom level. pixelToLatLon and latLonToPixel swap axes relative
 * to their argument names, and isSwapped reports this to callers.
 */
public class ZoomProjection implements MapGeometry, GridElevationSource {
    public final EquirectangularTileProjection projection;
    /**
     * Filled once in the static block below. forZoom indexes it directly, so a zoom outside 0 to
     * 21 throws ArrayIndexOutOfBoundsException.
     */
    public static final MapGeometry[] ZOOM_PROJECTIONS = new ZoomProjection[22];

    static {
        for (int i = 0; i < 22; ++i) {
            ZoomProjection.ZOOM_PROJECTIONS[i] = new ZoomProjection(i, new double[]{0.0, 0.0});
        }
    }

    public ZoomProjection(int zoom, double[] off) {
        projection = new EquirectangularTileProjection(zoom, off);
    }

    public static MapGeometry forZoom(int zoom) {
        return ZoomProjection.ZOOM_PROJECTIONS[zoom];
    }

    @Override
    public double[] pixelToLatLon(int x, int y, double[] result) {
        result[0] = projection.xToLon(y);
        result[1] = projection.yToLat(x);
        return result;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int[] latLonToPixel(double latitude, double longitude, int[] result) {
        result[1] = projection.latToY(latitude);
        result[0] = projection.lonToX(longitude);
        return result;
    }

    @Override
    public int getNoDataValue() {
        return projection.getSize();
    }

    @Override
    public int[] latLonToTile(double lat, double lon, int[] result) {
        // project's two outputs are passed on as the latitude and longitude for latLonToPixel.
        double[] pixel = new double[2];
        this.project(lat, lon, pixel);
        this.latLonToPixel(pixel[0], pixel[1], result);
        return result;
    }

    @Override
    public boolean isSwapped() {
        return true;
    }

    @Override
    public double[] latLonToMeters(double latitude, double longitude, double[] result) {
        return projection.applyForward(latitude, longitude, result);
    }

    @Override
    public MapProjection getProjection() {
        return projection;
    }

    @Override
    public double[] pixelToMeters(int x, int y, double[] result) {
        // result is reused: it first holds the pair produced by pixelToLatLon and is then
        // overwritten with meters.
        this.pixelToLatLon(x, y, result);
        this.latLonToMeters(result[0], result[1], result);
        return result;
    }

    public double[] project(double x, double y, double[] result) {
        return projection.applyInverse(x, y, result);
    }
}
