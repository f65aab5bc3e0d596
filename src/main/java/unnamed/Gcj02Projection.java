/*
 * Wraps a TileProjection for one projection id and pixel size, and converts between pixels, tile
 * coordinates, latitude/longitude and projected meters. obtain caches instances by pixel size and
 * id, so callers share one object for each pair. Lat/lon inputs go through CoordinateTransform
 * before they are projected, and pixel-to-lat/lon output goes back through it; pixelToMeters skips
 * that step.
 */
package unnamed;

public class Gcj02Projection implements MapGeometry {
    /**
     * Passed as centerAt to every instance that obtain creates.
     */
    public static final double[] scratch = new double[2];
    // instances cached by pixel size index, then projection id
    public static final MapGeometry[][] cache = new Gcj02Projection[4][22];

    public final TileProjection projection;

    public Gcj02Projection(int id, double[] centerAt, int pixelSize) {
        projection = new TileProjection(id, pixelSize, centerAt);
    }

    public static MapGeometry obtain(int id, int pixelSize) {
        // A pixelSize of 256 maps to row 0 and 1024 to row 3; values outside 256 to 1279, or an id
        // of 22 or more, fall outside the cache array.
        int indexZoom = (pixelSize / 256) - 1;
        if (cache[indexZoom][id] == null) {
            cache[indexZoom][id] = new Gcj02Projection(id, scratch, pixelSize);
        }
        return cache[indexZoom][id];
    }

    @Override
    public double[] pixelToLatLon(int x, int y, double[] dst) {
        dst[0] = projection.pixelToLat(y);
        dst[1] = projection.pixelToLon(x);
        // Longitude is passed before latitude, and the result is written back into dst.
        CoordinateTransform.gcj02ToWgs84Delta(dst[1], dst[0], dst);
        return dst;
    }

    @Override
    public int[] latLonToTile(double lat, double lon, int[] dst) {
        double[] mercatorPoint = new double[2];
        projection.adjustLatLon(lat, lon, mercatorPoint);
        dst[1] = (projection.latToPixel(mercatorPoint[0]));
        // Index 0 holds x, taken from longitude, and index 1 holds y, taken from latitude.
        dst[0] = (projection.lonToPixel(mercatorPoint[1]));
        return dst;
    }

    @Override
    public double[] latLonToMeters(double lat, double lon, double[] dst) {
        CoordinateTransform.wgs84ToGcj02(lon, lat, dst);
        return projection.project(dst[0], dst[1], dst);
    }

    @Override
    public MapProjection getProjection() {
        return projection;
    }

    @Override
    public double[] pixelToMeters(int x, int y, double[] dst) {
        dst[0] = projection.pixelToLat(y);
        dst[1] = projection.pixelToLon(x);
        return projection.project(dst[0], dst[1], dst);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int[] latLonToPixel(double lat, double lon, int[] dst) {
        double[] mercatorPoint = new double[2];
        CoordinateTransform.wgs84ToGcj02(lon, lat, mercatorPoint);
        dst[1] = projection.latToPixel(mercatorPoint[0]);
        dst[0] = projection.lonToPixel(mercatorPoint[1]);
        return dst;
    }
}
