/*
 * Converts between geographic degrees and projected metres on a datum's ellipsoid. The constructor
 * caches the ellipsoid constants and the meridian arc at the latitude of origin, and both
 * directions use them. applyForward adds series terms in powers of the scaled longitude offset to
 * the meridian arc. applyInverse first finds a footpoint latitude from the northing, then corrects
 * it with powers of the scaled easting offset. The static instances are preset grids, each with
 * its own datum, origin, scale factor and false offsets.
 */
package unnamed;

/**
 * Transverse Mercator on the datum's ellipsoid (USGS series to the sixth order): latitude and
 * longitude in degrees to easting and northing in metres and back. Also the national grids built
 * on it.
 */
public class TransverseMercatorProjection3 extends MapProjection {

    public static final TransverseMercatorProjection3 BRITISH_NATIONAL_GRID = new TransverseMercatorProjection3(
            new Datum("OSGB 36", "Great Britain", "Airy 1830", 375, -111, 431, 0, 0, 0, 0),
            Math.toRadians(-2), Math.toRadians(49), 0.9996012717, 400000, -100000);
    public static final TransverseMercatorProjection3 IRISH_GRID = new TransverseMercatorProjection3(
            new Datum("Ireland 1965", "Ireland", "Modified Airy", 506, -122, 611, 0, 0, 0, 0),
            Math.toRadians(-8), Math.toRadians(53.5), 1.000035, 200000, 250000);
    public static final TransverseMercatorProjection3 ITALY_ZONE_1 = new TransverseMercatorProjection3(
            new Datum("Rome 1940", "Italy", "International 1924", -225, -65, 9, 0, 0, 0, 0),
            Math.toRadians(9), 0, 0.9996, 1500000, 0);
    /**
     * Zone 2 takes its datum from zone 1's projection field, so zone 1 must be declared first;
     * otherwise that field would still be null during static initialisation. Only the central
     * meridian and the false easting differ.
     */
    public static final TransverseMercatorProjection3 ITALY_ZONE_2 = new TransverseMercatorProjection3(
            ITALY_ZONE_1.projection, Math.toRadians(15), 0, 0.9996, 2520000, 0);
    /**
     * The central meridian is given as degrees, minutes and seconds and summed to decimal degrees:
     * 15 + 0.8 + 0.0082778 gives about 15.80828.
     */
    public static final TransverseMercatorProjection3 SWEDISH_GRID = new TransverseMercatorProjection3(
            new Datum("RT 90", "Sweden", "Bessel 1841", 414.1, 41.3, 603.1, 0, 0, 0, 0),
            Math.toRadians(15 + 48 / 60.0 + 29.8 / 3600.0), 0, 1.0, 1500000, 0);
    public static final TransverseMercatorProjection3 VICTORIA_AMG = new TransverseMercatorProjection3(
            new Datum("AGD 66", "Australia", "Australian National", -133, -48, 148, 0, 0, 0, 0),
            Math.toRadians(147), 0, 0.9996, 500000, 10000000);

    public final double a;
    public final double e2;
    /**
     * The second eccentricity squared is derived from e2; for example, e2 = 0.0067 gives 0.0067 /
     * 0.9933, about 0.006745.
     */
    public final double ep2;
    public double centralMeridian;
    public double latitudeOrigin;
    public double scaleFactor;
    public double falseEasting;
    public double falseNorthing;
    /**
     * The meridian arc at the latitude of origin is computed once; northings are measured from it.
     * With an origin on the equator it is 0, because every term of meridianArc vanishes at phi =
     * 0.
     */
    private double m0;

    /** Central meridian and latitude of origin in radians. */
    public TransverseMercatorProjection3(Datum datum, double centralMeridian, double latitudeOrigin,
                                         double scaleFactor, double falseEasting, double falseNorthing) {
        super(datum);
        this.a = datum.getEllipsoid().getSemiMajorAxis();
        this.e2 = datum.getEllipsoid().getEccentricitySquared();
        this.ep2 = e2 / (1 - e2);
        this.centralMeridian = centralMeridian;
        this.latitudeOrigin = latitudeOrigin;
        this.scaleFactor = scaleFactor;
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
        this.m0 = meridianArc(latitudeOrigin);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /** Distance along the meridian from the equator to latitude phi (radians). */
    private double meridianArc(double phi) {
        // Series in powers of e2 up to e6; each term is scaled by a.
        final double e4 = e2 * e2, e6 = e4 * e2;
        return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }

    /** latitude, longitude (degrees) to out = {easting, northing}. */
    @Override
    public double[] applyForward(double latitude, double longitude, double[] out) {
        final double phi = Math.toRadians(latitude);
        final double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        // Radius of curvature in the prime vertical at this latitude.
        final double n = a / Math.sqrt(1 - e2 * sin * sin);
        final double t = tan * tan;
        final double c = ep2 * cos * cos;
        // IEEEremainder wraps the longitude offset into plus or minus pi before scaling it by
        // cos(phi). For longitude 179 on a central meridian of -179, the offset of 358 degrees
        // becomes -2.
        final double aa = Math.IEEEremainder(Math.toRadians(longitude) - centralMeridian, 2 * Math.PI) * cos;
        final double a2 = aa * aa, a3 = a2 * aa, a4 = a3 * aa, a5 = a4 * aa, a6 = a5 * aa;
        out[0] = falseEasting + scaleFactor * n * (aa + (1 - t + c) * a3 / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * a5 / 120);
        // On the central meridian aa is 0, so easting equals falseEasting and northing reduces to
        // falseNorthing + scaleFactor * (meridianArc(phi) - m0).
        out[1] = falseNorthing + scaleFactor * (meridianArc(phi) - m0 + n * tan * (a2 / 2
                + (5 - t + 9 * c + 4 * c * c) * a4 / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * a6 / 720));
        return out;
    }

    /** easting, northing (metres) to out = {latitude, longitude} in degrees. */
    @Override
    public double[] applyInverse(double easting, double northing, double[] out) {
        final double e4 = e2 * e2, e6 = e4 * e2;
        // Reverses the forward northing: it removes the false northing, divides out the scale
        // factor and adds back the arc at the origin.
        final double m = m0 + (northing - falseNorthing) / scaleFactor;
        // Dividing the arc by a times the first meridianArc coefficient gives the rectifying
        // latitude mu.
        final double mu = m / (a * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
        final double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        // Footpoint latitude: the latitude whose meridian arc equals m, expanded as a series in
        // e1.
        final double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        final double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
        final double c1 = ep2 * cos * cos;
        final double t1 = tan * tan;
        final double n1 = a / Math.sqrt(1 - e2 * sin * sin);
        // Radius of curvature in the meridian at the footpoint latitude.
        final double r1 = a * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        // At easting = falseEasting, d is 0, so phi equals phi1 and lambda equals the central
        // meridian.
        final double d = (easting - falseEasting) / (n1 * scaleFactor);
        final double d2 = d * d, d3 = d2 * d, d4 = d3 * d, d5 = d4 * d, d6 = d5 * d;
        final double phi = phi1 - (n1 * tan / r1) * (d2 / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * d4 / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * d6 / 720);
        final double lambda = centralMeridian + (d - (1 + 2 * t1 + c1) * d3 / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * d5 / 120) / cos;
        out[0] = Math.toDegrees(phi);
        // The central meridian plus the offset can pass plus or minus 180 degrees, so the result
        // goes through normalizeLongitude.
        out[1] = normalizeLongitude(Math.toDegrees(lambda));
        return out;
    }
}
