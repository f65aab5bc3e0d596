/*
 * Immutable axis-aligned rectangle held as a minimum corner (left, top) and a maximum corner
 * (right, bottom). It acts as its own rectangle and geometry view and derives intersection, union,
 * perimeter and area from the four edges.
 */
package unnamed;

import com.google.common.base.Preconditions;

public final class Rectangle2 implements DistanceMetric {

    public final double left;
    public final double top;
    public final double right;
    public final double bottom;

    public static Rectangle2 create(double x1, double y1, double x2, double y2) {
        return new Rectangle2(x1, y1, x2, y2);
    }

    /**
     * Guava checkArgument throws IllegalArgumentException unless x2 >= x1 and y2 >= y1, so (x1,
     * y1) is the minimum corner. Equal values give a zero-width or zero-height rectangle.
     */
    public Rectangle2(double x1, double y1, double x2, double y2) {
        Preconditions.checkArgument(x2 >= x1);
        Preconditions.checkArgument(y2 >= y1);
        this.left = x1;
        this.top = y1;
        this.right = x2;
        this.bottom = y2;
    }

    @Override
    public DistanceMetric toRect() {
        return this;
    }

    @Override
    public ItemHolder asGeometry() {
        return this;
    }

    @Override
    public boolean isRectangle() {
        return true;
    }

    @Override
    public boolean intersects(DistanceMetric r) {
        // The other rectangle's edges come through its getters, so any DistanceMetric works, not
        // only a Rectangle2.
        return MathUtils.intersects(this.left, this.top, this.right, this.bottom, r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
    }

    /**
     * Returns the smallest rectangle containing both this rectangle and {@code r}.
     */
    @Override
    public DistanceMetric union(DistanceMetric r) {
        // Example: (0,0,2,2) with (1,-1,3,1) gives (0,-1,3,2). Taking the minimum of the lower
        // edges and the maximum of the upper edges keeps the constructor check satisfied.
        return new Rectangle2(min(this.left, r.getLeft()), min(this.top, r.getTop()), max(this.right, r.getRight()), max(this.bottom, r.getBottom()));
    }

    /**
     * When a equals b, or either is NaN, a < b is false, so min returns b and max returns a.
     */
    public static double min(double a, double b) {
        if (a < b) {
            return a;
        } else {
            return b;
        }
    }

    public static double max(double a, double b) {
        if (a < b) {
            return b;
        } else {
            return a;
        }
    }

    @Override
    public double getLeft() {
        return this.left;
    }

    @Override
    public double getTop() {
        return this.top;
    }

    @Override
    public double getRight() {
        return this.right;
    }

    @Override
    public double getBottom() {
        return this.bottom;
    }

    @Override
    public double perimeter() {
        // For (0,0,3,2), perimeter is 2*3 + 2*2 = 10 and area is 3*2 = 6. A zero-width rectangle
        // has area 0.
        return 2 * (right - left) + 2 * (bottom - top);
    }

    @Override
    public double area() {
        return (right - left) * (bottom - top);
    }

    @Override
    public int hashCode() {
        return ObjectHelper.hash(new Object[]{Double.valueOf(this.left), Double.valueOf(this.top), Double.valueOf(this.right), Double.valueOf(this.bottom)});
    }

    @Override
    public boolean equals(Object obj) {
        // Only a non-null result of castOrNull is compared; the same four edges that hashCode
        // mixes are then checked one by one.
        final Rectangle2 other = (Rectangle2) CastUtil.castOrNull(obj, Rectangle2.class);
        return other != null
                && ObjectHelper.equal(this.left, other.left)
                && ObjectHelper.equal(this.right, other.right)
                && ObjectHelper.equal(this.top, other.top)
                && ObjectHelper.equal(this.bottom, other.bottom);
    }

    @Override
    public String toString() {
        return "Rectangle [x1=" + this.left + ", y1=" + this.top + ", x2=" + this.right + ", y2=" + this.bottom + "]";
    }
}
