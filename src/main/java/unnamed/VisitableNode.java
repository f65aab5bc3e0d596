/*
 * Factory whose create always returns one shared DEFAULT_TYPE instance; recycle lets the given
 * object visit this node.
 */
package unnamed;

public class VisitableNode extends AbstractObjectFactory {

    public static final Product DEFAULT_TYPE = new Product();
    public final BaseLogger source;

    public VisitableNode(BaseLogger logger) {
        this.source = logger;

    }

    @Override
    public void recycle(Object o) {
        // Any object that is not a HeadingCallback throws ClassCastException.
        this.accept((HeadingCallback)o);
    }

    public void accept(HeadingCallback visitor) {
        visitor.visit(this);
    }

    @Override
    public Product create() {
        return DEFAULT_TYPE;
    }
}
