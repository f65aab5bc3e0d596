/*
 * Listener with a single method that receives each change event.
 */
package unnamed;

public interface ChangeListener {
	public abstract void onChange(ChangeEvent event);
}
