/*
 * Iterable that also reports its size and answers membership tests.
 */
package unnamed;

import java.util.Iterator;

public interface SizedIterable extends Iterable{

    boolean contains(Object object);
    Iterator iterator();
    int size();

}
