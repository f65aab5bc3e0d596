package unnamed;

/**
 * What tracks and their segments share with the map's layer tree: a description and attached
 * media, besides the LayerTreeItem visibility, centre and rename.
 */
public interface Trackable extends LayerTreeItem {
    String getDescription();

    void setDescription(String description);

    void addOverlay(MediaOpener overlay);
}
