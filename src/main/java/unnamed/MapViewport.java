package unnamed;

/**
 * Where a map view looks: its centre and zoom level.
 */
public class MapViewport {

    public final LatLonPoint center;
    public final byte zoomLevel;

    public MapViewport(LatLonPoint center, byte zoomLevel) {
        this.center = center;
        this.zoomLevel = zoomLevel;
    }

}
