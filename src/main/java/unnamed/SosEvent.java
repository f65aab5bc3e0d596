package unnamed;

/**
 * Posted by the track logger when a recording has had no GPS fix for longer than the alert
 * period and the user asked to be told.
 */
public class SosEvent extends AbstractObjectFactory {
    public static final Product TYPE = new Product();

    public interface Listener {
        void onSosEvent(SosEvent event);
    }

    @Override
    public void recycle(Object listener) {
        ((Listener) listener).onSosEvent(this);
    }

    @Override
    public Product create() {
        return TYPE;
    }
}
