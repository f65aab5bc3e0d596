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
     * Each call creates a new SubFileParameter from the builder's current fields.
     */
    public SubFileParameter build() {
        return new SubFileParameter(this);
    }
}
