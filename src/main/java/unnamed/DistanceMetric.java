package unnamed;

/**
 * Axis-aligned bounding rectangle of the spatial index; also a geometry of its own, whose bounds are
 * itself.
 */
public interface DistanceMetric extends ItemHolder {
    DistanceMetric toRect();

    ItemHolder asGeometry();

    boolean isRectangle();

    boolean intersects(DistanceMetric r);

    /**
     * Smallest rectangle holding this one and r.
     */
    DistanceMetric union(DistanceMetric r);

    double getLeft();

    double getTop();

    double getRight();

    double getBottom();

    double perimeter();

    double area();

    @Override
    default boolean offer(DistanceMetric r) {
        return intersects(r);
    }

    @Override
    default DistanceMetric getItem() {
        return toRect();
    }
}
