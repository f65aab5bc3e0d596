package unnamed;

/**
 * Asks the GPS service for a new update interval (ms) of the fused location provider. Listeners
 * are PositionListener.
 */
public class PositionEvent extends AbstractObjectFactory {
    public static final Product TYPE = new Product();

    public final long interval;

    public PositionEvent(long interval) {
        this.interval = interval;
    }

    @Override
    public Product create() {
        return TYPE;
    }

    @Override
    public void recycle(Object listener) {
        ((PositionListener) listener).onEvent(this);
    }
}
