package unnamed;

/**
 * Posted by the track logger when it asks the GPS for fixes, with the interval between fixes in
 * milliseconds.
 */
public class TrackIdEvent extends AbstractObjectFactory {
    public static final Product TYPE = new Product();

    public final long interval;

    public TrackIdEvent(long interval) {
        this.interval = interval;
    }

    public interface Listener {
        void onTrackIdEvent(TrackIdEvent event);
    }

    @Override
    public void recycle(Object listener) {
        ((Listener) listener).onTrackIdEvent(this);
    }

    @Override
    public Product create() {
        return TYPE;
    }
}
