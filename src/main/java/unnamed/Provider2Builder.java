package unnamed;

/** Values of a POI file's metadata table, gathered before a Provider2 is made. */
public class Provider2Builder {
    public GeoBoundingBox bounds;
    public String name;
    public long timestamp;
    public String path;
    public int index;
    public boolean enabled;
    public String description;

    public Provider2 build() {
        return new Provider2(this);
    }
}
