package unnamed;

/**
 * Spherical (web) Mercator tiles of one zoom level: latitude / longitude (degrees, shifted by an
 * offset in degrees) to pixels of a square map of tileSize * 2^zoom pixels, row 0 at the north,
 * and to metres of the sphere of WGS84's semi-major axis.
 */
public class GridProjection extends MapProjection {
    public static final double RADIUS = 6378137.0;
    public static final double MAX_LATITUDE = 85.05112877980659;

    public final int mapSize;
    public final double[] offsets;

    public GridProjection(int zoom, int tileSize, double[] offsets) {
        super(DatumRegistry.wgs84);
        this.mapSize = tileSize << zoom;
        this.offsets = offsets;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /** The map's size in pixels. */
    public int getNoDataValue() {
        return mapSize;
    }

    public int latitudeToPixelY(double latitude) {
        final double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude + offsets[0]))));
        final double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mapSize;
        return (int) Math.max(0, Math.min(mapSize - 1, y));
    }

    public int longitudeToPixelX(double longitude) {
        final double x = mapSize * (longitude + offsets[1] + 180.0) / 360.0;
        return (int) Math.max(0, Math.min(mapSize - 1, x));
    }

    public double pixelYToLatitude(int y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / mapSize)))) - offsets[0];
    }

    public double pixelXToLongitude(int x) {
        return normalizeLongitude(x * 360.0 / mapSize - 180.0 - offsets[1]);
    }

    /** The latitude / longitude the tiles are drawn in: WGS84 itself for these tiles. */
    public double[] toProjected(double latitude, double longitude, double[] out) {
        out[0] = latitude;
        out[1] = longitude;
        return out;
    }

    /** out = {x, y} in spherical Mercator metres. */
    public double[] latLonToMeters(double latitude, double longitude, double[] out) {
        return applyForward(latitude, longitude, out);
    }

    @Override
    public double[] applyForward(double latitude, double longitude, double[] out) {
        final double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        out[0] = RADIUS * Math.toRadians(longitude);
        out[1] = RADIUS * Math.log(Math.tan(Math.PI / 4 + lat / 2));
        return out;
    }

    @Override
    public double[] applyInverse(double x, double y, double[] out) {
        out[0] = Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2);
        out[1] = normalizeLongitude(Math.toDegrees(x / RADIUS));
        return out;
    }
}
