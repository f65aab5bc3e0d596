/*
 * Holds a fixed boolean flag; recycle casts its argument to NodeVisitor and hands it to visit with
 * this object, while create always returns the shared static TYPE.
 */
package unnamed;

public class BooleanVisitable extends AbstractObjectFactory {
    public static final Product TYPE = new Product();
    public final boolean flag;

    public BooleanVisitable(boolean flag) {
        this.flag = flag;
    }

    @Override
    public void recycle(Object product) {
        accept((NodeVisitor) product);
    }

    @Override
    public Product create() {
        return TYPE;
    }

    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
