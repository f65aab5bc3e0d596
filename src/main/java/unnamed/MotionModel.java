package unnamed;

/**
 * A second camera that follows the 2D map (the 3D view): it receives the map position, zoom and
 * rotation, and may restrict where the map can move.
 */
public interface MotionModel {

    void setCursorPosition(float relative);

    void updatePosition(double latitude, double longitude, double zoom, float angle, int zoomIndex, TileInfo tile);

    void setRotation(float angle);

    boolean isLocked();

    void setZoom(double zoom);

    double getSize();

    double getMinZoom();

    double getMaxZoom();

    boolean isAllowed(double latitude, double longitude, int zoomIndex, TileInfo tile);
}
