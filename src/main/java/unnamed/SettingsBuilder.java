package unnamed;

/** Values of a POI file's metadata table, gathered before a SettingsSnapshot is made. */
public class SettingsBuilder {
    public GeoBoundingBox settings;
    public String name;
    public String filePath;
    public boolean enabled;
    public long lastModified;
    public String description;
    public int count;

    public SettingsSnapshot build() {
        return new SettingsSnapshot(this);
    }
}
