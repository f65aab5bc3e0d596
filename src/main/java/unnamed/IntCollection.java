/*
 * A collection of ints exposed as an array, a membership test, a size and boxed iteration.
 */
package unnamed;

import java.util.Iterator;

public interface IntCollection extends Iterable<Integer> {

    int[] toArray();

    boolean contains(int elem);

    int size();

    @Override
    Iterator<Integer> iterator();

}
