package unnamed;

/**
 * Handles an event of the map view (tiles loaded, source changed...).
 */
public interface MapEventHandler {
    void onMapEvent(Object event);
}
