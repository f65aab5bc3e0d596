/*
 * Callback given the gesture type and touch event of an item click, returning a boolean.
 */
package unnamed;

public interface SelectionFilter {
	public boolean onItemClicked(GestureType type, TouchEvent event);
}
