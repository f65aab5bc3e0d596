package unnamed;

/**
 * One entry of a TIFF image file directory. The value is a single Integer, Long, Float, Double
 * or String, or a List of them when the entry holds more than one.
 */
public class TiffField implements Comparable<TiffField> {
    public final GeoKey tag;
    public final int type;
    public final long count;
    public final Object value;

    public TiffField(GeoKey tag, int type, long count, Object value) {
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.value = value;
    }

    public GeoKey getTag() {
        return tag;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public int compareTo(TiffField other) {
        return Integer.compare(tag.id, other.tag.id);
    }
}
