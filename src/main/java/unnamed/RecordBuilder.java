package unnamed;

public class RecordBuilder {
    public long duration;
    public long startTime;
    public long endTime;
    public GeoBoundingBox location;
    public byte type;
    public byte status;
    public byte flags;

    /**
     * Each call creates a new TileKey2 from the builder's current fields.
     */
    public TileKey2 build() {
        TileKey2 record = new TileKey2(this);
        return record;
    }
}
