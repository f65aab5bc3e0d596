package unnamed;

/**
 * An APRS packet received by AprsClient, posted on the bus; error is true when it reports a
 * failure instead of a packet. Listeners are PacketEventListener.
 */
public class PacketEvent extends AbstractObjectFactory {
    public static final Product TYPE = new Product();

    public final AprsPacket packet;
    public final boolean error;

    public PacketEvent(AprsPacket packet, boolean error) {
        this.packet = packet;
        this.error = error;
    }

    @Override
    public Product create() {
        return TYPE;
    }

    @Override
    public void recycle(Object listener) {
        ((PacketEventListener) listener).onEvent(this);
    }
}
