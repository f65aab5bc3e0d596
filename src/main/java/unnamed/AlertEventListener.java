package unnamed;

/**
 * Receives each AlertEvent from the bus.
 */
public interface AlertEventListener {
    void onAlertEvent(AlertEvent event);
}
