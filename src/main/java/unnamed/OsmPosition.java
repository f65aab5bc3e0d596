package unnamed;

/**
 * The position of an OSM node.
 */
public class OsmPosition extends GeoPoint3 {
    public OsmPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
