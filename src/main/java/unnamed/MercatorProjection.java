/*
 * Converts latitude and longitude in degrees to x, y in metres with the ellipsoidal Mercator
 * formulas, and back. The constructor fixes the datum's semi-major axis and eccentricity and the
 * scale factor. applyForward fills the caller's array with x, y. applyInverse finds latitude by
 * iteration and fills it with latitude, longitude. Both methods return the array they were given.
 */
package unnamed;

/**
 * Mercator on the datum's ellipsoid, true to scale at the latitude of origin: latitude and
 * longitude in degrees to x, y in metres and back.
 */
public class MercatorProjection extends MapProjection {

    public final double a;
    public final double e;
    public final double centralMeridian;
    public final double k0;
    public final double falseEasting;
    public final double falseNorthing;

    /** On WGS84, without false origin. */
    public MercatorProjection(double centralMeridian, double latitudeOrigin) {
        this(DatumRegistry.wgs84, centralMeridian, latitudeOrigin, 0, 0);
    }

    /** Central meridian and latitude of true scale in degrees. */
    public MercatorProjection(Datum datum, double centralMeridian, double latitudeOrigin, double falseEasting, double falseNorthing) {
        super(datum);
        this.a = datum.getEllipsoid().getSemiMajorAxis();
        this.e = Math.sqrt(datum.getEllipsoid().getEccentricitySquared());
        this.centralMeridian = Math.toRadians(centralMeridian);
        final double phi1 = Math.toRadians(latitudeOrigin);
        // Scale factor from the latitude of true scale: with latitudeOrigin 0 it is cos 0 / sqrt(1
        // - 0) = 1, so distances along the equator are true.
        this.k0 = Math.cos(phi1) / Math.sqrt(1 - e * e * Math.sin(phi1) * Math.sin(phi1));
        this.falseEasting = falseEasting;
        this.falseNorthing = falseNorthing;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public double[] applyForward(double latitude, double longitude, double[] out) {
        final double phi = Math.toRadians(clampLatitude(latitude));
        final double es = e * Math.sin(phi);
        // IEEEremainder wraps the longitude offset into -π..π, so longitude 190 with central
        // meridian 0 gives the same x as -170.
        out[0] = falseEasting + a * k0 * Math.IEEEremainder(Math.toRadians(longitude) - centralMeridian, 2 * Math.PI);
        out[1] = falseNorthing + a * k0 * Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), e / 2));
        return out;
    }

    @Override
    public double[] applyInverse(double x, double y, double[] out) {
        // The first guess below is the spherical latitude; each pass then corrects it with the
        // eccentricity factor.
        final double t = Math.exp(-(y - falseNorthing) / (a * k0));
        double phi = Math.PI / 2 - 2 * Math.atan(t);
        // Runs at most 15 passes and stops early once a step changes the latitude by less than
        // 1e-12 radians.
        for (int i = 0; i < 15; i++) {
            final double es = e * Math.sin(phi);
            final double next = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), e / 2));
            if (Math.abs(next - phi) < 1e-12) {
                phi = next;
                break;
            }
            phi = next;
        }
        out[0] = Math.toDegrees(phi);
        out[1] = normalizeLongitude(Math.toDegrees(centralMeridian + (x - falseEasting) / (a * k0)));
        return out;
    }
}
