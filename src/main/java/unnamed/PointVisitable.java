/*
 * Immutable point of two doubles that dispatches itself to a PointVisitor; recycle casts its
 * argument to PointVisitor, and create returns the shared TYPE.
 */
package unnamed;

public class PointVisitable extends AbstractObjectFactory {
    public final double coordX;
    public final double coordY;
    public static final Product TYPE = new Product();

    public PointVisitable(double coordX, double coordY) {
        this.coordX = coordX;
        this.coordY = coordY;
    }

    public void visit(PointVisitor v) {
        v.visit(this);
    }

    @Override
    public void recycle(Object o) {
        visit((PointVisitor) o);
    }

    @Override
    public Product create() {
        return TYPE;
    }
}
