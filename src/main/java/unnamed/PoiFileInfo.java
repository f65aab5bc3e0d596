package unnamed;

/**
 * Copies every field of a PoiFileInfoBuilder; later changes to the builder do not change this
 * object.
 */
public class PoiFileInfo {
    public final GeoBoundingBox bounds;
    public final String name;
    public final long timestamp;
    public final String path;
    public final int index;
    public final boolean enabled;
    public final String description;

    public PoiFileInfo(final PoiFileInfoBuilder source) {
        bounds = source.bounds;
        name = source.name;
        timestamp = source.timestamp;
        path = source.path;
        index = source.index;
        enabled = source.enabled;
        description = source.description;
    }
}
