package unnamed;

/**
 * Where a map view looks: its centre and zoom level.
 */
public class MapViewport {

    public final GeoPoint5 center;
    public final byte zoomLevel;

    public MapViewport(GeoPoint5 center, byte zoomLevel) {
        this.center = center;
        this.zoomLevel = zoomLevel;
    }

}
