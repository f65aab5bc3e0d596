package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One style layer of a render theme's style menu: its id, whether it is offered to the user
 * (visible) and switched on by default (enabled), its titles per language and the overlay
 * layers that can be toggled under it.
 */
public class MapsforgeThemeStyle implements Serializable {
    public final String id;
    public final boolean visible;
    public final boolean enabled;
    /** Language of the title used when the asked one is missing. */
    public final String defaultLanguage;
    public final Map<String, String> titles = new HashMap<>();
    public final List<MapsforgeThemeStyle> overlays = new ArrayList<>();

    public MapsforgeThemeStyle(String id, boolean visible, boolean enabled, String defaultLanguage) {
        this.id = id;
        this.visible = visible;
        this.enabled = enabled;
        this.defaultLanguage = defaultLanguage;
    }

    public String getId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void addTranslation(String language, String title) {
        titles.put(language, title);
    }

    /** The title in that language, else in the default language, else the id. */
    public String getTitle(String language) {
        String title = titles.get(language);
        if (title == null) title = titles.get(defaultLanguage);
        return title != null ? title : id;
    }

    public void addOverlay(MapsforgeThemeStyle overlay) {
        overlays.add(overlay);
    }

    public List<MapsforgeThemeStyle> getOverlays() {
        return overlays;
    }
}
