package unnamed;

/**
 * What tracks and their segments share with the map's layer tree: a description and attached
 * media, besides the MapLayer3 visibility, centre and rename.
 */
public interface Trackable extends MapLayer3 {
    String getDescription();

    void setDescription(String description);

    void addOverlay(MediaOpener overlay);
}
