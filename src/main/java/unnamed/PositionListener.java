package unnamed;

/**
 * Receives each PositionEvent from the bus.
 */
public interface PositionListener {
    void onEvent(PositionEvent event);
}
