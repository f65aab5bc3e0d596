package unnamed;

/**
 * Receives each decoded FIT file_id (0) message.
 */
public interface StartListener {
    void onStart(StartMessage msg);
}
