package unnamed;

/**
 * One x,y point of a shape, in the coordinates of the file.
 */
public class ShapePoint {
    public final double x;
    public final double y;

    public ShapePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
