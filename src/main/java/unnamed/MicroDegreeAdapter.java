/*
 * Gives a simplifier x and y for track points as longitude and latitude times one million, so 2.5
 * degrees reads as 2500000.0.
 */
package unnamed;

public class MicroDegreeAdapter implements CoordinateAccessor {
    public final RouteLoader loader;
    public MicroDegreeAdapter(RouteLoader loader) {
        super();
        this.loader = loader;
    }
    public double lonMicro(TrackPoint2 pt) {
        return 1e6 * pt.longitude;
    }
    public double latMicro(TrackPoint2 pt) {
        return 1e6 * pt.latitude;
    }
    /**
     * The cast is unchecked, so an argument that isn't a TrackPoint2 throws ClassCastException.
     */
    @Override
    public double getX(Object p) {
        return lonMicro((TrackPoint2) p);
    }
    @Override
    public double getY(Object p) {
        return latMicro((TrackPoint2) p);
    }
}
