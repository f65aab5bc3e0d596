/*
 * Converts coordinates between WGS-84, GCJ-02 and BD-09 by adding or removing the
 * polynomial-plus-sine offset that delta computes for a WGS-84 point. wgs84ToGcj02 adds it,
 * gcj02ToWgs84Delta subtracts it once, gcj02ToWgs84 inverts wgs84ToGcj02 by repeated correction,
 * and the two BD-09 methods apply a small rotation and scale on top of GCJ-02 values. Results are
 * written into the caller's out array and that same array is returned, so a caller can reuse one
 * buffer.
 */
package unnamed;

/**
 * The datum offsets used by map tiles of China: GCJ-02 (the national obfuscated datum) and BD-09
 * (GCJ-02 with a further offset). Every method takes longitude first and writes out = {latitude,
 * longitude}; points outside China are passed through.
 */
public final class CoordinateTransform {
    public static final double A = 6378245.0;
    public static final double EE = 0.00669342162296594323;
    public static final double X_PI = Math.PI * 3000.0 / 180.0;

    private CoordinateTransform() {
    }

    /**
     * A plain longitude/latitude box test; points on its edges count as inside.
     */
    public static boolean outOfChina(double lon, double lat) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * Outside the box the point is copied unchanged, so out holds the input with latitude first.
     */
    public static double[] wgs84ToGcj02(double lon, double lat, double[] out) {
        if (outOfChina(lon, lat)) {
            out[0] = lat;
            out[1] = lon;
            return out;
        }
        double[] d = delta(lon, lat);
        out[0] = lat + d[0];
        out[1] = lon + d[1];
        return out;
    }

    /** One step back: the GCJ-02 offset taken at the GCJ-02 point itself (a few metres off). */
    public static double[] gcj02ToWgs84Delta(double lon, double lat, double[] out) {
        if (outOfChina(lon, lat)) {
            out[0] = lat;
            out[1] = lon;
            return out;
        }
        double[] d = delta(lon, lat);
        out[0] = lat - d[0];
        out[1] = lon - d[1];
        return out;
    }

    /** Back from GCJ-02 by iteration, to well under a metre. */
    public static double[] gcj02ToWgs84(double lon, double lat, double[] out) {
        // The guess starts at the GCJ-02 point; each round moves it by the error between its
        // forward transform and the target, so the error shrinks until it is under 1e-9 degrees or
        // ten rounds pass. Outside the box the forward transform changes nothing, the first error
        // is zero and the input comes back unchanged.
        double wLat = lat, wLon = lon;
        double[] g = new double[2];
        for (int i = 0; i < 10; i++) {
            wgs84ToGcj02(wLon, wLat, g);
            final double dLat = g[0] - lat, dLon = g[1] - lon;
            wLat -= dLat;
            wLon -= dLon;
            if (Math.abs(dLat) < 1e-9 && Math.abs(dLon) < 1e-9) break;
        }
        out[0] = wLat;
        out[1] = wLon;
        return out;
    }

    public static double[] wgs84ToBd09(double lon, double lat, double[] out) {
        wgs84ToGcj02(lon, lat, out);
        // out now holds GCJ-02 latitude then longitude, read back as y and x before being
        // overwritten with the BD-09 result.
        final double x = out[1], y = out[0];
        final double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        final double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        out[0] = z * Math.sin(theta) + 0.006;
        out[1] = z * Math.cos(theta) + 0.0065;
        return out;
    }

    /**
     * Undoes the rotation and scale of wgs84ToBd09 with the signs reversed; unlike the WGS-84
     * methods it has no outOfChina pass-through.
     */
    public static double[] bd09ToGcj02(double lon, double lat, double[] out) {
        final double x = lon - 0.0065, y = lat - 0.006;
        final double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        final double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        out[0] = z * Math.sin(theta);
        out[1] = z * Math.cos(theta);
        return out;
    }

    /** {dLat, dLon} in degrees that GCJ-02 adds at a WGS-84 point. */
    private static double[] delta(double lon, double lat) {
        // Offsets are evaluated relative to 105°E, 35°N.
        final double x = lon - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        final double radLat = Math.toRadians(lat);
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        final double sqrtMagic = Math.sqrt(magic);
        // The raw offsets are metre-like amounts, turned into degrees by dividing by the meridian
        // radius of curvature for latitude and the parallel radius for longitude, both built from
        // A and EE at this latitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLon};
    }
}
