package unnamed;

/**
 * Receives each decoded FIT message.
 */
public interface MessageListener {
    void onMessage(MessageReader reader);
}
