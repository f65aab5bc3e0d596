/*
 * A mutable two-dimensional point with value equality, hashing and an x-then-y ordering, so points
 * can be kept in hash-based and sorted collections; equals, hashCode and compareTo all work on the
 * raw doubles without tolerance.
 */
package unnamed;

/**
 * A planar coordinate of the geometry code (polygon edges, intersections, envelopes).
 */
public class PlanarPoint implements Comparable<PlanarPoint>, Cloneable {
    public double x;
    public double y;

    public PlanarPoint() {
        this(0.0, 0.0);
    }

    public PlanarPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public PlanarPoint(PlanarPoint other) {
        this(other.x, other.y);
    }

    /**
     * Same x and y.
     */
    public boolean sameAs(PlanarPoint other) {
        // Exact comparison, so 0.1 + 0.2 and 0.3 count as different.
        return x == other.x && y == other.y;
    }

    public boolean equalsPoint(PlanarPoint other) {
        return sameAs(other);
    }

    public double distance(PlanarPoint other) {
        double dx = x - other.x;
        double dy = y - other.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlanarPoint && sameAs((PlanarPoint) o);
    }

    /**
     * Mixes the bits of both ordinates.
     */
    public static int hash(double v) {
        // Folds the 64 bits into 32 by XOR-ing the high half into the low half.
        long bits = Double.doubleToLongBits(v);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public int hashCode() {
        // Seeds with 17 * 37, adds hash(x), multiplies by 37 and adds hash(y), so swapping x and y
        // usually changes the result.
        return 37 * (17 * 37 + hash(x)) + hash(y);
    }

    /**
     * Orders by x, then y.
     */
    @Override
    public int compareTo(PlanarPoint other) {
        // Only x decides unless the two x values are equal, so (1, 5) sorts before (2, 0).
        if (x != other.x) {
            return x < other.x ? -1 : 1;
        }
        if (y != other.y) {
            return y < other.y ? -1 : 1;
        }
        return 0;
    }

    @Override
    public PlanarPoint clone() {
        try {
            // Copies both doubles; the class implements Cloneable.
            return (PlanarPoint) super.clone();
        } catch (CloneNotSupportedException e) {
            return new PlanarPoint(this);
        }
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
