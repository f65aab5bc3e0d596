/*
 * Adapts an EllipsoidalMercatorTileProjection to MapGeometry, converting between
 * latitude/longitude and pixel column/row at one zoom level with 256-pixel tiles. getInstance
 * keeps one geometry per zoom in INSTANCES, and each of these has a zero offset.
 */
package unnamed;

/** Ellipsoidal (WGS84) Mercator tiles of 256 pixels at one zoom level, rows from the north. */
public class EllipsoidalMercatorProjection implements MapGeometry {
    /** Zoom levels 0 to 21 with no offset, shared. */
    public static final MapGeometry[] INSTANCES = new EllipsoidalMercatorProjection[22];

    public final EllipsoidalMercatorTileProjection projection;

    public EllipsoidalMercatorProjection(int zoom, double[] offset) {
        projection = new EllipsoidalMercatorTileProjection(zoom, 256, offset);
    }

    public static MapGeometry getInstance(int zoom) {
        // Each instance is built on first request; a zoom outside 0–21 throws
        // ArrayIndexOutOfBoundsException.
        if (INSTANCES[zoom] == null) {
            INSTANCES[zoom] = new EllipsoidalMercatorProjection(zoom, new double[2]);
        }
        return INSTANCES[zoom];
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int[] latLonToPixel(double lat, double lon, int[] dest) {
        dest[0] = projection.lonToPixelX(lon);
        dest[1] = projection.latToPixelY(lat);
        return dest;
    }

    @Override
    public int[] latLonToTile(double lat, double lon, int[] dest) {
        // Tile coordinates are the pixel coordinates themselves here, not pixels divided by 256.
        return latLonToPixel(lat, lon, dest);
    }

    @Override
    public double[] latLonToMeters(double lat, double lon, double[] dest) {
        return projection.applyForward(lat, lon, dest);
    }

    @Override
    public double[] pixelToLatLon(int col, int row, double[] dest) {
        dest[0] = projection.pixelYToLat(row);
        dest[1] = projection.pixelXToLon(col);
        return dest;
    }

    @Override
    public MapProjection getProjection() {
        return projection;
    }

    @Override
    public double[] pixelToMeters(int col, int row, double[] dest) {
        // After this call dest holds latitude then longitude, and it is then overwritten in place
        // with the metre values.
        pixelToLatLon(col, row, dest);
        return latLonToMeters(dest[0], dest[1], dest);
    }

    @Override
    public int getNoDataValue() {
        // mapSize (256 × 2^zoom) is one past the last valid pixel, because the conversions cap at
        // mapSize - 1.
        return projection.mapSize;
    }
}
