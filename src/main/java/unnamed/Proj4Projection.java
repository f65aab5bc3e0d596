package unnamed;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.Projection;

/**
 * A projection whose maths is the served proj4j one, built from proj4 parameters on the datum's
 * ellipsoid: latitude and longitude in degrees to x, y in metres and back. The datum shift stays
 * with MapProjection, so the proj4 definition carries no towgs84.
 */
public abstract class Proj4Projection extends MapProjection {

    public final Projection proj;

    public Proj4Projection(Datum datum, String parameters) {
        super(datum);
        AbstractEllipsoid e = datum.getEllipsoid();
        proj = new CRSFactory().createFromParameters(null, parameters + " +a=" + e.getSemiMajorAxis()
                + " +b=" + e.getSemiMinorAxis() + " +units=m +no_defs").getProjection();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public double[] applyForward(double latitude, double longitude, double[] out) {
        ProjCoordinate p = proj.project(new ProjCoordinate(longitude, clampLatitude(latitude)), new ProjCoordinate());
        out[0] = p.x;
        out[1] = p.y;
        return out;
    }

    @Override
    public double[] applyInverse(double x, double y, double[] out) {
        ProjCoordinate p = proj.inverseProject(new ProjCoordinate(x, y), new ProjCoordinate());
        out[0] = p.y;
        out[1] = normalizeLongitude(p.x);
        return out;
    }
}
