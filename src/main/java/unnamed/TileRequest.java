package unnamed;

/**
 * What a TileRequestBuilder gathered, fixed once built: bounds, a tile key, two key/value tables,
 * a label, type and zoom range, time stamp, count, length and flags.
 */
public class TileRequest {
    public final GeoBoundingBox source;
    public final MapFileHeader tileKey;
    public final KeyValuePair[] extras;
    public final String label;
    public final byte type;
    public final byte maxZoom;
    public final byte minZoom;
    public final KeyValuePair[] layers;
    public final long timestamp;
    public final int count;
    public final long length;
    public final int flags;

    public TileRequest(TileRequestBuilder builder) {
        this.source = builder.source;
        this.tileKey = builder.tileKey;
        this.extras = builder.extras;
        this.label = builder.label;
        this.type = builder.type;
        this.maxZoom = builder.maxZoom;
        this.minZoom = builder.minZoom;
        this.layers = builder.layers;
        this.timestamp = builder.timestamp;
        this.count = builder.count;
        this.length = builder.length;
        this.flags = builder.flags;
    }
}
