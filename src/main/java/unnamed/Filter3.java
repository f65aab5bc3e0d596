/*
 * Callback that decides whether an item at a given position is accepted.
 */
package unnamed;

public interface Filter3 {
    boolean accept(Object item, int position);
}
