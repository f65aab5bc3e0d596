/*
 * Immutable pair of pixel coordinates with small geometry helpers and value semantics. compareTo,
 * equals and hashCode all work on the raw x and y, so points sort by x and then by y.
 */
package unnamed;

/**
 * A point in map pixel coordinates, as the label and overlay drawing code uses it.
 */
public class MapPoint implements Comparable<MapPoint> {
    public final double x;
    public final double y;

    public MapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Angle of the line to other, in radians.
     */
    public double angleTo(MapPoint other) {
        // The result lies in -pi..pi from the positive x axis; for example, from (0,0) to (0,1) it
        // gives pi/2.
        return Math.atan2(other.y - y, other.x - x);
    }

    public double distance(MapPoint other) {
        return Math.hypot(x - other.x, y - other.y);
    }

    public MapPoint offset(double dx, double dy) {
        // A zero offset returns this same instance, which is harmless because both fields are
        // final.
        return (dx == 0 && dy == 0) ? this : new MapPoint(x + dx, y + dy);
    }

    @Override
    public int compareTo(MapPoint other) {
        // For example, (1,5) against (1,2) has equal x, so it falls through to y and returns 1.
        if (x != other.x) {
            return x > other.x ? 1 : -1;
        }
        if (y != other.y) {
            return y > other.y ? 1 : -1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapPoint && ((MapPoint) o).x == x && ((MapPoint) o).y == y;
    }

    @Override
    public int hashCode() {
        long bx = Double.doubleToLongBits(x);
        long by = Double.doubleToLongBits(y);
        // Each 64-bit pattern is folded to 32 bits by xoring its halves, then both are combined
        // with the usual multiplier 31.
        return 31 * (31 + (int) (bx ^ (bx >>> 32))) + (int) (by ^ (by >>> 32));
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y;
    }
}
