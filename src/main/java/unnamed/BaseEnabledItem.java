/*
 * Gives LayerTreeItem implementations an enabled flag that starts true.
 */
package unnamed;

public abstract class BaseEnabledItem implements LayerTreeItem {
    public boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }
}
