/*
 * Contract for controlling a map view: centre, zoom level with byte-sized minimum and maximum
 * limits, rotation, animated moves, layers, listeners and the viewport projection. It declares
 * only method signatures. How zoom limits are enforced, what setZoomLevelSafe adds over
 * setZoomLevel, and how getCenter differs from getCenterPoint are left to implementations.
 */
package unnamed;

public interface MapController {

    void addListener(MapListener listener);

    void animateTo(double latitude, double longitude, boolean animated);

    void destroy();

    LatLonPoint getCenter();

    LatLonPoint getCenterPoint();

    void setCenter(LatLonPoint geoPoint);

    byte getZoomLevelMax();

    byte getZoomLevelMin();

    byte getZoomLevel();

    void setZoomLevel(byte zoomLevel);

    void setRotation(double rotation);

    void setZoomLevelMax(byte zoomLevelMax);

    void setZoomLevelMin(byte zoomLevelMin);

    MapViewport getProjection();

    double getScale();

    void setCenterAndZoom(double latitude, double longitude, byte zoomLevel);

    void setPosition(double latitude, double longitude);

    void setCenterPoint(LatLonPoint geoPoint);

    void addLayer(PrefsStore layer);

    void removeLayer(PrefsStore layer);

    void removeListener(MapListener listener);

    void refresh();

    void setProjection(MapViewport viewport);

    void stopAnimation();

    void setZoomLevelSafe(byte zoomLevel);

    boolean isAnimating();

}
