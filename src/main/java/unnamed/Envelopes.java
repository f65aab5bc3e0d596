package unnamed;

/**
 * Geometries of the spatial index.
 */
public abstract class Envelopes {
    public static DistanceMetric rectangle(double x1, double y1, double x2, double y2) {
        return Rectangle2.create(x1, y1, x2, y2);
    }

    /**
     * A point is the rectangle of no size at it.
     */
    public static DistanceMetric point(double x, double y) {
        return Rectangle2.create(x, y, x, y);
    }
}
