package unnamed;

/**
 * Told when the map view changed (moved, scaled or a tool opened); the source may be null.
 */
public interface MapChangeListener {
    void onMapChanged(Object source);
}
