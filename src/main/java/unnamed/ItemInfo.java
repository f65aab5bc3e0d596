/*
 * Read-only view of an item's nesting level, expanded and checked states.
 */
package unnamed;

public interface ItemInfo {
    int getLevel();
    boolean isExpanded();
    boolean isChecked();
}
