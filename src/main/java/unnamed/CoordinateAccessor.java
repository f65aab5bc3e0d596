package unnamed;

/**
 * Gives the planar x and y of a point for {@link RouteSimplifier}.
 */
public interface CoordinateAccessor<T> {
    double getX(T point);

    double getY(T point);
}
