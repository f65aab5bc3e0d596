/*
 * Contract for objects whose held contents can be cleared on demand.
 */
package unnamed;

public interface Clearable {
    public void clear();
}
