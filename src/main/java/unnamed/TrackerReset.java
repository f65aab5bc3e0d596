package unnamed;

/**
 * Posted on the event bus when route tracking is reset; subscribers get it through TrackerResetListener.
 */
public class TrackerReset extends AbstractObjectFactory {
    public static final Product TYPE = new Product();

    /**
     * The argument must be a TrackerResetListener; this event is passed to it.
     */
    @Override
    public void recycle(Object listener) {
        ((TrackerResetListener) listener).onResult(this);
    }

    @Override
    public Product create() {
        return TYPE;
    }
}
