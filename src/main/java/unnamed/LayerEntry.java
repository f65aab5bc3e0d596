package unnamed;

/**
 * Adds no state or behavior; all three arguments (type, title, subtitle) pass straight to BaseMenuEntry.
 */
public class LayerEntry extends BaseMenuEntry {
    public LayerEntry(int i, String str, String str2) {
        super(i, str, str2);
    }
}
