package unnamed;

/**
 * Flat earth: metres on the plane tangent at an origin (degrees), the axes turned by a rotation in
 * degrees. Good over the small area of a local map.
 */
public class FlatEarthProjection extends MapProjection {

    public final double latitudeOrigin;
    public final double longitudeOrigin;
    public final double rotation;
    /** Metres per radian of latitude (meridian radius) and of longitude (parallel radius) at the origin. */
    public final double meridianRadius;
    public final double parallelRadius;

    public FlatEarthProjection(Datum datum) {
        this(datum, 0.0, 0.0, 0.0);
    }

    public FlatEarthProjection(Datum datum, double latitudeOrigin, double longitudeOrigin, double rotation) {
        super(datum);
        this.latitudeOrigin = latitudeOrigin;
        this.longitudeOrigin = longitudeOrigin;
        this.rotation = Math.toRadians(rotation);
        final double a = datum.getEllipsoid().getSemiMajorAxis();
        final double e2 = datum.getEllipsoid().getEccentricitySquared();
        final double sin = Math.sin(Math.toRadians(latitudeOrigin));
        final double w = 1 - e2 * sin * sin;
        meridianRadius = a * (1 - e2) / Math.pow(w, 1.5);
        parallelRadius = a / Math.sqrt(w) * Math.cos(Math.toRadians(latitudeOrigin));
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public double[] applyForward(double latitude, double longitude, double[] out) {
        final double dx = Math.toRadians(normalizeLongitude(longitude - longitudeOrigin)) * parallelRadius;
        final double dy = Math.toRadians(latitude - latitudeOrigin) * meridianRadius;
        final double cos = Math.cos(rotation), sin = Math.sin(rotation);
        out[0] = dx * cos - dy * sin;
        out[1] = dx * sin + dy * cos;
        return out;
    }

    @Override
    public double[] applyInverse(double x, double y, double[] out) {
        final double cos = Math.cos(rotation), sin = Math.sin(rotation);
        final double dx = x * cos + y * sin;
        final double dy = -x * sin + y * cos;
        out[0] = latitudeOrigin + Math.toDegrees(dy / meridianRadius);
        out[1] = normalizeLongitude(longitudeOrigin + Math.toDegrees(dx / parallelRadius));
        return out;
    }
}
