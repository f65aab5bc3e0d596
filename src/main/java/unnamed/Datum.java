package unnamed;

/**
 * A reference ellipsoid plus a 7-parameter shift relative to WGS84. All fields are final.
 */
public class Datum {
    public final String name;
    public final String description;
    public final Ellipsoid ellipsoid;
    public final double rx;
    public final double ry;
    public final double rz;
    public final double dx;
    public final double dy;
    public final double dz;
    public final double dScale;

    /**
     * Construct Datum using the given ellipsoid and no shift
     *
     * @see Ellipsoid
     */
    public Datum(String name, String longName, Ellipsoid ellipsoid) {
        // Zero shift, rotation and scale.
        this(name, longName, ellipsoid, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Construct Datum using the ellipsoid known by the given name
     *
     * @see Ellipsoid
     */
    public Datum(String name, String longName, String ellipsoidName,
                 double dx, double dy, double dz, double rx, double ry, double rz, double dS) {
        this(name, longName, Ellipsoid.fromName(ellipsoidName), dx, dy, dz, rx, ry, rz, dS);
    }

    /**
     * Construct a Datum with a custom reference ellipsoid
     *
     * @param name     short name
     * @param longName longer full name
     * @param a        semimajor axis
     * @param b        semiminor axis
     * @param dx       displacement of X axis relative to WGS1984 Ellipsoid
     * @param dy       displacement of Y axis relative to WGS1984 Ellipsoid
     * @param dz       displacement of Z axis relative to WGS1984 Ellipsoid
     * @param rx       x-axis rotation
     * @param ry       y-axis rotation
     * @param rz       z-axis rotation
     * @param dS       scale error
     * @see Ellipsoid
     */
    public Datum(String name, String longName, double a, double b,
                 double dx, double dy, double dz, double rx, double ry, double rz, double dS) {
        // The axes a and b define an ellipsoid named "Custom".
        this(name, longName, new Ellipsoid("Custom", a, b, false), dx, dy, dz, rx, ry, rz, dS);
    }

    /**
     * Construct Datum
     *
     * @param name  short name
     * @param longN longer full name
     * @param ell   reference ellipsoid
     * @param dx    displacement of X axis relative to WGS1984 Ellipsoid
     * @param dy    displacement of Y axis relative to WGS1984 Ellipsoid
     * @param dz    displacement of Z axis relative to WGS1984 Ellipsoid
     * @param rx    x-axis rotation
     * @param ry    y-axis rotation
     * @param rz    z-axis rotation
     * @param dS    scale error
     */
    public Datum(String name, String longN, Ellipsoid ell, double dx, double dy, double dz, double rx, double ry, double rz, double dS) {

        this.name = name;
        this.description = longN;
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.dScale = dS;
        this.ellipsoid = ell;
    }


    /**
     * Converts geodetic coordinates (latitude, longitude) from this datum to
     * WGS84
     *
     * @param latr    Latitude
     * @param longr   Longitude
     * @param geodetr receives the transformed latitude and longitude
     * @return geodetr
     */
    public double[] toWgs84(double latr, double longr, double[] geodetr) {

        // Reverses the stored shift by negating all seven parameters and swapping source and
        // target ellipsoids. This is the small-angle approximation of the inverse, not an exact
        // one.
        double dx, dy, dz, rx, ry, rz, dS;

        dx = -this.dx;
        dy = -this.dy;
        dz = -this.dz;
        rx = -this.rx;
        ry = -this.ry;
        rz = -this.rz;
        dS = -this.dScale;
        // WGS84 axes, with b = a(1 - f).
        double semiMajorWGS84 = 6378137.0;
        double semiMinorWGS84 = 6356752.314245179;

        double semiMajor = this.getEllipsoid().getSemiMajorAxis();
        double semiMinor = this.getEllipsoid().getSemiMinorAxis();

        transformGeodetic(latr, longr, semiMajorWGS84, semiMinorWGS84, semiMajor, semiMinor, dx, dy, dz, rx, ry, rz, dS, geodetr);

        return geodetr;
    }

    public double[] toWgs84Array(double[] latlong, double[] geodetr) {

        double dx, dy, dz, rx, ry, rz, dS;

        dx = -this.dx;
        dy = -this.dy;
        dz = -this.dz;
        rx = -this.rx;
        ry = -this.ry;
        rz = -this.rz;
        dS = -this.dScale;
        double semiMajorWGS84 = 6378137.0;
        double semiMinorWGS84 = 6356752.314245179;

        double semiMajor = this.getEllipsoid().getSemiMajorAxis();
        double semiMinor = this.getEllipsoid().getSemiMinorAxis();

        transformGeodetic(latlong[0], latlong[1], semiMajorWGS84, semiMinorWGS84, semiMajor, semiMinor, dx, dy, dz, rx, ry, rz, dS, geodetr);

        return geodetr;
    }

    public Ellipsoid getEllipsoid() {
        return ellipsoid;
    }


    /**
     * Convert from WGS84 to local datum coordinates
     */
    public double[] fromWgs84(double latr, double longr, double[] geodetr) {
        double semiMajorWGS84 = 6378137.0;
        double semiMinorWGS84 = 6356752.314245179;

        double semiMajor = this.getEllipsoid().getSemiMajorAxis();
        double semiMinor = this.getEllipsoid().getSemiMinorAxis();

        // The forward direction uses the stored parameters as they are, with this datum's
        // ellipsoid as the source.
        transformGeodetic(latr, longr, semiMajor, semiMinor, semiMajorWGS84, semiMinorWGS84, this.dx, this.dy, this.dz, this.rx, this.ry, this.rz, this.dScale, geodetr);
        return geodetr;
    }

    public double[] fromWgs84Array(double[] latlong, double[] geodetr) {
        double semiMajorWGS84 = 6378137.0;
        double semiMinorWGS84 = 6356752.314245179;

        double semiMajor = this.getEllipsoid().getSemiMajorAxis();
        double semiMinor = this.getEllipsoid().getSemiMinorAxis();

        transformGeodetic(latlong[0], latlong[1], semiMajor, semiMinor, semiMajorWGS84, semiMinorWGS84, this.dx, this.dy, this.dz, this.rx, this.ry, this.rz, this.dScale, geodetr);
        return geodetr;
    }

    /**
     * Converts geodetic coordinates (latitude, longitude) from one ellipsoid to
     * another, using a 7-parameter transformation.
     *
     * @param latr       Latitude in degrees
     * @param longr      Longitude in degrees
     * @param semiMajor0 of source ellipsoid
     * @param semiMinor0 of source ellipsoid
     * @param semiMajor1 of target ellipsoid
     * @param semiMinor1 of target ellipsoid
     * @param dx         Translation shift
     * @param dy         Translation shift
     * @param dz         Translation shift
     * @param rx         Rotational shift
     * @param ry         Rotational shift
     * @param rz         Rotational shift
     * @param dS         scale shift
     * @param geodetr    receives the transformed latitude and longitude in degrees
     */
    public final void transformGeodetic(double latr, double longr,
                                        double semiMajor0, double semiMinor0,
                                        double semiMajor1, double semiMinor1,
                                        double dx, double dy, double dz,
                                        double rx, double ry, double rz, double dS,
                                        double[] geodetr) {
        // Inputs are in degrees, and the trigonometry needs radians.
        double lat = latr * Math.PI / 180.0;
        double lon = Math.PI * longr / 180.0;
        double semiMajor02 = semiMajor0 * semiMajor0;
        double semiMinor02 = semiMinor0 * semiMinor0;
        double cosLat = Math.cos(lat);
        double cosLon = Math.cos(lon);
        double sinLat = Math.sin(lat);
        double sinLon = Math.sin(lon);

        /*
        **  Cartesian XYZ on the source ellipsoid
        */
        double rn = semiMajor02 / Math.sqrt(semiMajor02 * cosLat * cosLat + semiMinor02 * sinLat * sinLat);
        // rn is the prime-vertical radius a² / sqrt(a²cos²φ + b²sin²φ). The height is taken as
        // zero.
        double rnCosLat = cosLat * rn;
        double x = cosLon * rnCosLat;
        double y = rnCosLat * sinLon;
        // The b²/a² factor places z on the ellipsoid surface rather than on a sphere.
        double z = semiMinor02 / semiMajor02 * rn * sinLat;

        /*
        **  7 parameter datum transformation
        */
        double scale = dS + 1.0;
        // Linearised rotation matrix: rotations multiply coordinates directly, so they must be in
        // radians. dS is a fraction, so 1e-6 means 1 ppm.
        double x1 = dx + (rz * y + x - ry * z) * scale;
        double y1 = dy + (-x * rz + y + z * rx) * scale;
        double z1 = dz + scale * (x * ry - y * rx + z);

        /*
        **  Convert cartesian to lat/lon on the target ellipsoid
        */
        double p = Math.sqrt(x1 * x1 + y1 * y1);
        double semiMajor12 = semiMajor1 * semiMajor1;
        double semiMinor12 = semiMinor1 * semiMinor1;
        double diff = semiMajor12 - semiMinor12;
        // Bowring's method: theta is the parametric latitude estimate used in the next line.
        double theta = Math.atan(z1 * semiMajor1 / (p * semiMinor1));
        double sinTheta = Math.sin(theta);
        double cosTheta = Math.cos(theta);
        geodetr[0] = Math.atan((z1 + diff / semiMinor12 * semiMinor1 * sinTheta * sinTheta * sinTheta)
                / (p - diff / semiMajor12 * semiMajor1 * cosTheta * cosTheta * cosTheta));
        // atan(y/x) returns only -90..90 degrees, so the quadrant is corrected below.
        double lonRad = geodetr[1] = Math.atan(y1 / x1);
        // 57.2957... is 180/π.
        geodetr[0] *= 57.29577951308232;
        double lonDeg = lonRad * 57.29577951308232;
        geodetr[1] = lonDeg;
        // atan only covers half the circle; the input longitude picks the quadrant
        if (lonDeg < 0.0 && longr > 45.0) {
            geodetr[1] = lonDeg + 180.0;
        } else if (lonDeg > 0.0 && longr < -45.0) {
            geodetr[1] = lonDeg - 180.0;
        }
    }

    @Override
    public String toString() {
        // Formatted as "name:description".
        return name + ":" + description;
    }

    /**
     * WGS84 datum: conversions leave the coordinates unchanged
     */
    public static class Wgs84 extends Datum {
        public Wgs84() {
            super("WGS 1984", "Global Definition", Ellipsoid.WGS84);
        }

        @Override
        public double[] toWgs84(double latr, double longr, double[] geodetr) {
            geodetr[0] = latr;
            geodetr[1] = longr;
            return geodetr;
        }

        @Override
        public double[] toWgs84Array(double[] latlong, double[] geodetr) {
            geodetr[0] = latlong[0];
            geodetr[1] = latlong[1];
            return geodetr;
        }

        @Override
        public double[] fromWgs84(double latr, double longr, double[] geodetr) {
            geodetr[0] = latr;
            geodetr[1] = longr;
            return geodetr;
        }

        @Override
        public double[] fromWgs84Array(double[] latlong, double[] geodetr) {
            geodetr[0] = latlong[0];
            geodetr[1] = latlong[1];
            return geodetr;
        }
    }
}
