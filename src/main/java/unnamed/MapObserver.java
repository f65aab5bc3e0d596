package unnamed;

/**
 * Told after the map was moved.
 */
public interface MapObserver {
    void onMapMoved();
}
