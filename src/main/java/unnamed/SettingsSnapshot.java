/*
 * Holds an unchangeable copy of the seven values gathered by a SettingsBuilder. The constructor
 * copies each builder field once, so later changes to the builder's fields do not alter a
 * snapshot.
 */
package unnamed;

public class SettingsSnapshot {
    public final GeoBoundingBox settings;
    public final String name;
    public final String filePath;
    public final boolean enabled;
    public final long lastModified;
    public final String description;
    public final int count;

    public SettingsSnapshot(SettingsBuilder builder) {
        this.settings = builder.settings;
        this.name = builder.name;
        this.lastModified = builder.lastModified;
        this.filePath = builder.filePath;
        this.count = builder.count;
        this.enabled = builder.enabled;
        this.description = builder.description;
    }
}
