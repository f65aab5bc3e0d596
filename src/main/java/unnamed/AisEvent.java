package unnamed;

/**
 * An AIS message received by NmeaReceiver, posted on the bus; own is true for a report of this
 * vessel (VDO) and false for others (VDM). Listeners are AisEvent.Listener.
 */
public class AisEvent extends AbstractObjectFactory {
    public static final Product TYPE = new Product();

    public final AisDecoder.AisMessage message;
    public final boolean own;

    public AisEvent(AisDecoder.AisMessage message, boolean own) {
        this.message = message;
        this.own = own;
    }

    public interface Listener {
        void onEvent(AisEvent event);
    }

    @Override
    public Product create() {
        return TYPE;
    }

    @Override
    public void recycle(Object listener) {
        ((Listener) listener).onEvent(this);
    }
}
