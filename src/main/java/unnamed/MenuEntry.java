/*
 * Passes its three constructor values to BaseMenuEntry and adds nothing.
 */
package unnamed;

public class MenuEntry extends BaseMenuEntry {
    public MenuEntry(int t, String tt, String st) {
        super(t, tt, st);
    }
}
