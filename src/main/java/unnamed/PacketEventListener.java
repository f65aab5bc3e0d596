package unnamed;

/**
 * Receives the APRS packets AprsClient posts on the bus (PacketEvent.TYPE).
 */
public interface PacketEventListener {
    void onEvent(PacketEvent event);
}
