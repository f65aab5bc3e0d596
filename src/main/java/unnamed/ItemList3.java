/*
 * Iterable of raw elements that can also report its element count.
 */
package unnamed;

import java.util.Iterator;

public interface ItemList3 extends Iterable {
    @Override
    Iterator iterator();

    int size();
}
