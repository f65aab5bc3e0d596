package unnamed;

/**
 * One value of the spatial index together with the geometry it is found by.
 */
public final class IndexEntry implements HasGeometry {
    public final Object value;
    public final ItemHolder geometry;

    public IndexEntry(Object value, ItemHolder geometry) {
        this.value = value;
        this.geometry = geometry;
    }

    public Object value() {
        return value;
    }

    @Override
    public ItemHolder provide() {
        return geometry;
    }

    @Override
    public String toString() {
        return "IndexEntry [value=" + value + ", geometry=" + geometry + "]";
    }
}
