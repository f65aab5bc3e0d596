/*
 * Converts between geographic degrees and planar coordinates. Easting is scale times the longitude
 * offset from the central meridian in radians. Northing is minus scale times the natural log of
 * the isometric term. Each result is then shifted by its false offset. applyInverse exponentiates
 * the northing and solves for latitude iteratively. The ellipsoid values are read once in the
 * constructor and not re-read later.
 */
package unnamed;

public class TransverseMercator extends MapProjection {

    public final Ellipsoid ellipsoid;
    public final double scale;
    public final double centralMeridian;
    public final double originLatitude;
    public final double semiMajorAxis;
    public final double eccentricity;
    public final double eccentricityExponent;
    public final double[] meridianCoefficients;
    public double falseEasting;
    public double falseNorthing;

    /**
     * Angles arrive in degrees and are stored in radians. computeMeridianSeries runs last because
     * it reads eccentricity and originLatitude, which must already be set.
     */
    public TransverseMercator(Datum datum, double centralMeridianDegrees, double originLatitudeDegrees, double falseEasting, double falseNorthing, double scale) {
        super(datum);
        Ellipsoid ellipsoid = datum.getEllipsoid();
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        this.originLatitude = Math.toRadians(originLatitudeDegrees);
        this.centralMeridian = Math.toRadians(centralMeridianDegrees);
        this.ellipsoid = ellipsoid;
        this.semiMajorAxis = ellipsoid.getSemiMajorAxis();
        this.eccentricity = ellipsoid.getEccentricity();
        this.eccentricityExponent = ellipsoid.getEccentricityExponent();
        meridianCoefficients = new double[4];
        this.scale = scale;
        computeMeridianSeries();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Fills and returns the caller's array, which needs at least two slots. Example: on the
     * central meridian at latitude 0 the isometric term is 1 and its log is 0, so the result is
     * exactly (falseEasting, falseNorthing).
     */
    @Override
    public double[] applyForward(double lat, double lon, double[] merc) {
        double latr = Math.toRadians(lat);
        double lon0 = Math.toRadians(lon) - this.centralMeridian;

        double y = scale * lon0;
        // At latitude 90 the tangent is 0, so the log is minus infinity and the northing becomes
        // plus infinity.
        lat = scale * -Math.log(isometricTerm(latr, Math.sin(latr), this.eccentricityExponent));
        merc[0] = y + falseEasting;
        merc[1] = lat + falseNorthing;

        return merc;
    }

    /**
     * Returns tan of half the colatitude divided by ((1 - r·sinφ)/(1 + r·sinφ))^(r/2), with r in
     * the eccentricity role.
     */
    public static double isometricTerm(double latr, double sinLatr, double r) {
        double er = r * sinLatr;
        return Math.tan((Math.PI / 2. - latr) / 2.) / Math.pow((1 - er) / (1 + er), r / 2.);
    }

    @Override
    public double[] applyInverse(double x, double y, double[] latLon) {
        x -= this.falseEasting;
        y -= this.falseNorthing;

        // Reverses the forward log step, turning the northing back into the isometric term t.
        y = Math.exp(-y / scale);
        double latr = inverseIsometricLatitude(y, this.eccentricityExponent);
        // Linear inverse of the forward easting. The result is not wrapped into any longitude
        // range.
        double lon1 = x / scale + this.centralMeridian;
        latLon[0] = Math.toDegrees(latr);
        latLon[1] = Math.toDegrees(lon1);

        return latLon;
    }

    private void computeMeridianSeries() {
        this.meridianCoefficients[0] = this.eccentricity / 2. + 5. * this.eccentricity * this.eccentricity / 24. + this.eccentricity * this.eccentricity * this.eccentricity / 12. + 13. * this.eccentricity * this.eccentricity * this.eccentricity * this.eccentricity / 360.;
        this.meridianCoefficients[1] = this.eccentricity * 7. * this.eccentricity / 48. + 29. * this.eccentricity * this.eccentricity * this.eccentricity / 240. + 811. * this.eccentricity * this.eccentricity * this.eccentricity * this.eccentricity / 11520.;
        this.meridianCoefficients[2] = 7. * this.eccentricity * this.eccentricity * this.eccentricity / 120. + 81. * this.eccentricity * this.eccentricity * this.eccentricity * this.eccentricity / 1120.;
        this.meridianCoefficients[3] = 4279. * this.eccentricity * this.eccentricity * this.eccentricity * this.eccentricity / 161280.;

        if (this.originLatitude != 0.0D) {
            double sinLat0 = StrictMath.sin(this.originLatitude);
            double cosLat0 = StrictMath.cos(this.originLatitude);
            double L0 = StrictMath.sqrt(1.0D - this.eccentricity * sinLat0 * sinLat0);
        }
    }

    /**
     * Fixed-point iteration that starts from the spherical estimate π/2 - 2·atan(t) and reapplies
     * the eccentricity correction to the current φ on each pass. It stops once a step is at most
     * 1e-10. If the fifteenth pass still moves more than that, remaining reaches 0 and it throws.
     */
    public static double inverseIsometricLatitude(double t, double r) {
        final int maxIterations = 15;
        double f = 0.5 * r;
        double phi = Math.PI / 2 - 2.0 * Math.atan(t);
        int remaining = maxIterations;
        double dphi;
        do {
            double con = r * Math.sin(phi);
            dphi = Math.PI / 2 - 2.0 * Math.atan(t * Math.pow((1.0 - con) / (1.0 + con), f)) - phi;
            phi = phi + dphi;
        } while (Math.abs(dphi) > 1e-10 && --remaining != 0);
        if (remaining <= 0) throw new RuntimeException("phi2 failed");
        return phi;
    }

}
