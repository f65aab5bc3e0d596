package unnamed;

/**
 * Base of the menu entries (MenuEntry): an entry type, its title and its subtitle.
 */
public class BaseMenuEntry {
    public final int type;
    public final String title;
    public final String subtitle;

    public BaseMenuEntry(int type, String title, String subtitle) {
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
    }
}
