package unnamed;

/** Values of a POI file's metadata table, gathered before a PoiFileInfo is made. */
public class PoiFileInfoBuilder {
    public GeoBoundingBox bounds;
    public String name;
    public long timestamp;
    public String path;
    public int index;
    public boolean enabled;
    public String description;

    public PoiFileInfo build() {
        return new PoiFileInfo(this);
    }
}
