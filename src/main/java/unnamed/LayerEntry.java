package unnamed;

/**
 * Adds no state or behavior; all three arguments pass straight to BaseEntry.
 */
public class LayerEntry extends BaseEntry {
    public LayerEntry(int i, String str, String str2) {
        super(i, str, str2);
    }
}
