package unnamed;

/**
 * Receives each TypedMessage (service started or stopped, coordinates changed, zone alarms).
 */
public interface TypedMessageListener {
    void onTypedMessage(TypedMessage message);
}
