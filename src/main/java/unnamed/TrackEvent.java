package unnamed;

/**
 * Posted by the route navigators when the position has stayed beyond the end of the route, so the
 * route tracker checks what is near.
 */
public class TrackEvent extends AbstractObjectFactory {
    public static final Product ANY = new Product();

    public interface Listener {
        void onTrackEvent(TrackEvent event);
    }

    /**
     * The argument must be a TrackEvent.Listener; this event is passed to it.
     */
    @Override
    public void recycle(Object listener) {
        ((Listener) listener).onTrackEvent(this);
    }

    @Override
    public Product create() {
        return ANY;
    }
}
