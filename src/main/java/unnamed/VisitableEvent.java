package unnamed;

public class VisitableEvent extends AbstractObjectFactory {

    public static final Product TYPE = new Product();

    public void visit(MapListsChangedListener visitor) {
        visitor.visit(this);
    }

    @Override
    public Product create() {
        // Every call returns the one shared TYPE instance.
        return TYPE;
    }

    @Override
    public void recycle(Object object) {
        // The object must be a MapListsChangedListener, or the cast throws ClassCastException.
        visit((MapListsChangedListener) object);
    }
}
