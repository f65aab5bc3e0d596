/*
 * Classifies the direction from one planar point to another into one of four quadrants.
 */
package unnamed;

public abstract class Quadrants {
    /**
     * @return 0 for first quadrant; 1 for second; 2 for third; 3 for fourth
     */
    public static int getQuadrant(final PlanarPoint fromPoint, final PlanarPoint toPoint) {
        if (toPoint.x == fromPoint.x && toPoint.y == fromPoint.y) {
            throw new IllegalArgumentException("Cannot compute the quadrant for two identical points " + fromPoint);
        }
        // Ties on an axis go to the right or upper side: from (0,0) to (0,-2) gives 3.
        if (toPoint.x >= fromPoint.x) {
            return toPoint.y >= fromPoint.y ? 0 : 3;
        }
        return toPoint.y >= fromPoint.y ? 1 : 2;
    }
}
