/*
 * Intersects the infinite lines through a, b and through c, d by writing each in the form A x + B
 * y + C = 0 and solving with Cramer's rule; parallel or coincident lines give a zero det and a
 * non-finite result, which raises NonCartesianPointException.
 */
package unnamed;

public abstract class LineIntersector {
    public static PlanarPoint intersect(PlanarPoint a, PlanarPoint b, PlanarPoint c, PlanarPoint d) throws NonCartesianPointException {
        double a1 = a.y - b.y;
        double b1 = b.x - a.x;
        double c1 = (a.x * b.y) - (b.x * a.y);
        double a2 = c.y - d.y;
        double b2 = d.x - c.x;
        double c2 = (c.x * d.y) - (d.x * c.y);
        double det = (a1 * b2) - (a2 * b1);
        double x = ((b1 * c2) - (b2 * c1)) / det;
        double y = ((c1 * a2) - (c2 * a1)) / det;
        if (Double.isNaN(x) || Double.isInfinite(x) || Double.isNaN(y) || Double.isInfinite(y)) {
            throw new NonCartesianPointException();
        }
        return new PlanarPoint(x, y);
    }
}
