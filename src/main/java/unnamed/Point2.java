package unnamed;

/**
 * A planar coordinate of the geometry code (polygon edges, intersections, envelopes).
 */
public class Point2 implements Comparable<Point2>, Cloneable {
    public double x;
    public double y;

    public Point2() {
        this(0.0, 0.0);
    }

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point2(Point2 other) {
        this(other.x, other.y);
    }

    /**
     * Same x and y.
     */
    public boolean sameAs(Point2 other) {
        return x == other.x && y == other.y;
    }

    public boolean equalsPoint(Point2 other) {
        return sameAs(other);
    }

    public double distance(Point2 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point2 && sameAs((Point2) o);
    }

    /**
     * Mixes the bits of both ordinates.
     */
    public static int hash(double v) {
        long bits = Double.doubleToLongBits(v);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public int hashCode() {
        return 37 * (17 * 37 + hash(x)) + hash(y);
    }

    /**
     * Orders by x, then y.
     */
    @Override
    public int compareTo(Point2 other) {
        if (x != other.x) {
            return x < other.x ? -1 : 1;
        }
        if (y != other.y) {
            return y < other.y ? -1 : 1;
        }
        return 0;
    }

    @Override
    public Point2 clone() {
        try {
            return (Point2) super.clone();
        } catch (CloneNotSupportedException e) {
            return new Point2(this);
        }
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
