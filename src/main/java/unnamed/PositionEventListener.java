package unnamed;

/**
 * Receives new positions posted on the event bus.
 */
public interface PositionEventListener {
    void onEvent(LocationEvent event);
}
