/*
 * Scaled equirectangular projection: forward maps the wrapped longitude times scale to x and
 * latitude to y; inverse returns (y, x / scale), so latitude comes first.
 */
package unnamed;

public class ScaleProjection extends MapProjection {
    public final double originOffset;
    public double scale;

    public ScaleProjection(Datum datum) {
        super(datum);
        this.originOffset = 0.0;
        this.scale = 1.0;
    }

    /**
     * scale = cos(latitude); at 60° it is 0.5, so 10° of longitude gives x = 5 and the inverse
     * doubles it back.
     */
    public ScaleProjection(Datum datum, double latitude) {
        super(datum);
        this.originOffset = 0.0;
        this.scale = 1.0;
        this.scale = Math.cos(Math.toRadians(latitude));
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public double[] applyForward(double latitude, double longitude, double[] out) {
        double lat = GeoMath.wrapAngleNear(longitude, 0.0);
        out[0] = lat * this.scale;
        out[1] = latitude;
        return out;
    }

    @Override
    public double[] applyInverse(double x, double y, double[] out) {
        out[0] = y;
        out[1] = x / this.scale;
        return out;
    }
}
