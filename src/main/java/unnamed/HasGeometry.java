/*
 * Declares one method that returns an ItemHolder.
 */
package unnamed;

public interface HasGeometry {
	ItemHolder provide();
}
