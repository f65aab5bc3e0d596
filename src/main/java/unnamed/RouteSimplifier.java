package unnamed;

/**
 * Douglas-Peucker simplification of points of any type, read through a CoordinateAccessor. The
 * measures handed to PolylineSimplifier are squared, as it compares them with the squared
 * tolerance.
 */
public class RouteSimplifier<T> extends PolylineSimplifier {
    public final CoordinateAccessor<T> accessor;

    /**
     * sample is an empty array of the point type, so simplify's results are arrays of that type.
     */
    public RouteSimplifier(T[] sample, CoordinateAccessor<T> accessor) {
        super(sample);
        this.accessor = accessor;
    }

    @Override
    @SuppressWarnings("unchecked")
    public double distance(Object a, Object b) {
        double dx = accessor.getX((T) a) - accessor.getX((T) b);
        double dy = accessor.getY((T) a) - accessor.getY((T) b);
        return dx * dx + dy * dy;
    }

    /**
     * Squared distance from p to the segment from s1 to s2.
     */
    @Override
    @SuppressWarnings("unchecked")
    public double computeArea(Object p, Object s1, Object s2) {
        double x = accessor.getX((T) s1), y = accessor.getY((T) s1);
        double dx = accessor.getX((T) s2) - x, dy = accessor.getY((T) s2) - y;
        double px = accessor.getX((T) p), py = accessor.getY((T) p);
        if (dx != 0 || dy != 0) {
            double t = ((px - x) * dx + (py - y) * dy) / (dx * dx + dy * dy);
            if (t > 1) {
                x += dx;
                y += dy;
            } else if (t > 0) {
                x += dx * t;
                y += dy * t;
            }
        }
        dx = px - x;
        dy = py - y;
        return dx * dx + dy * dy;
    }
}
