package unnamed;

/**
 * Receives each decoded FIT monitoring (55) message.
 */
public interface InfoListener {
    void onInfo(InfoMessage msg);
}
