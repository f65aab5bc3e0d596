/*
 * Base for projections that pair a datum conversion with a subclass's forward and inverse
 * transform. Subclasses supply applyForward, applyInverse and isReady; the shared methods run the
 * datum step before the forward transform or after the inverse one, writing into a caller-supplied
 * out array whose first two slots hold the coordinates.
 */
package unnamed;

public abstract class MapProjection {

    public Datum projection;

    public MapProjection(Datum datum) {
        this.projection = datum;

    }

    public abstract double[] applyForward(double x, double y, double[] out);

    public abstract double[] applyInverse(double x, double y, double[] out);

    public abstract boolean isReady();

    public static double clampLatitude(double lat) {
        return lat > 90.0 ? 90.0 : (lat < -90.0 ? -90.0 : lat);
    }

    public static double normalizeLongitude(double lon) {
        // Java's % keeps the sign, so both ends need a branch: 370 gives 10, 200 gives -160, -200
        // gives 160.
        return (lon %= 360.0) > 180.0 ? lon - 360.0 : (lon < -180.0 ? lon + 360.0 : lon);
    }

    public void projectDirect(double lat, double lon, double[] out) {
        projection.fromWgs84(lat, lon, out);
    }

    public void projectWithFallback(double lat, double lon, double[] out) {
        // If the datum step throws, the raw inputs are used so the forward transform still runs.
        try {
            projection.toWgs84(lat, lon, out);
        } catch (Exception ex) {
            out[0] = lat;
            out[1] = lon;
        }
        applyForward(out[0], out[1], out);
    }

    public void inverseProject(double lat, double lon, double[] out) {
        applyInverse(lat, lon, out);

        try {
            // out is both input and output; on failure it keeps the inverse result.
            projection.fromWgs84(out[0], out[1], out);
        } catch (Exception ignored) {
            // keep out as is
        }
    }

    public void projectRaw(double lat, double lon, double[] out) {
        projection.toWgs84(lat, lon, out);
    }

}
