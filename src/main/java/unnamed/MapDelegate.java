package unnamed;

/**
 * Asks the map screen to draw the map again.
 */
public interface MapDelegate {
    void redraw();
}
