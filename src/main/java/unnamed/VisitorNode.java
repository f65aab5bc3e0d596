package unnamed;

/**
 * Wraps a Waypoint for visitor dispatch. create always returns the same shared visitorType.
 * recycle casts its argument to SelectedWaypointListener and passes it to accept.
 */
public class VisitorNode extends AbstractObjectFactory {
    public static final Product visitorType = new Product();
    public final Waypoint owner;

    public VisitorNode(Waypoint waypoint) {
        this.owner = waypoint;
    }

    @Override
    public void recycle(Object o) {
        accept((SelectedWaypointListener) o);
    }

    @Override
    public Product create() {
        return visitorType;
    }

    public void accept(SelectedWaypointListener callback) {
        callback.visit(this);
    }
}
