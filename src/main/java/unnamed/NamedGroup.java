/*
 * Holds a named, namespaced group of style entries keyed by string, and creates each added entry
 * with the group's namespace.
 */
package unnamed;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class NamedGroup implements Serializable {
    public final String namespace;
    public final String description;
    public final String name;
    public final Map options;

    public NamedGroup(String name, String namespace, String description) {
        this.namespace = namespace;
        this.description = description;
        this.name = name;
        // A LinkedHashMap keeps entries in the order they were added.
        this.options = (new LinkedHashMap());
    }

    public MapsforgeThemeStyle addEntry(String key, boolean isDefault, boolean isVisible) {
        MapsforgeThemeStyle style = new MapsforgeThemeStyle(key, isDefault, isVisible, this.namespace);
        // Adding a key that already exists replaces its previous style.
        this.options.put(key, style);
        return style;
    }

    public String getDescription() {
        return this.description;
    }

    public String getName() {
        return this.name;
    }

    public MapsforgeThemeStyle getEntry(String key) {
        return (MapsforgeThemeStyle)this.options.get(key);
    }

    /**
     * The live map is returned, so changes made by callers alter the group.
     */
    public Map getEntries() {
        return this.options;
    }
}
