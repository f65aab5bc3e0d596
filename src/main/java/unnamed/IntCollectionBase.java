/*
 * Shared helpers for hppc int collections. removeAll by container and both retainAll forms are
 * turned into predicates for the subclass's removeAll(IntPredicate), while toArray and toString
 * walk the iterator.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;

import com.carrotsearch.hppc.IntLookupContainer;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.predicates.IntPredicate;

/** Base for hppc int collections whose iterator yields IntCursor items. */

public abstract class IntCollectionBase implements com.carrotsearch.hppc.IntCollection {
    public int removeAll(final IntLookupContainer filter) {
        return removeAll(new IntPredicate() {
            @Override
            public boolean apply(int value) {
                return filter.contains(value);
            }
        });
    }

    /**
     * Keeps the values found in filter by removing every value the container lacks, and returns
     * whatever removeAll(IntPredicate) returns.
     */
    public int retainAll(final IntLookupContainer filter) {
        return removeAll(new IntPredicate() {
            @Override
            public boolean apply(int value) {
                return !filter.contains(value);
            }
        });
    }

    /**
     * Inverts the given predicate, so values for which it returns true are the ones kept.
     */
    public int retainAll(final IntPredicate filter) {
        return removeAll(new IntPredicate() {
            @Override
            public boolean apply(int value) {
                return !filter.apply(value);
            }
        });
    }

    /**
     * Expects the iterator to yield exactly size() IntCursor items. More than that overruns the
     * array.
     */
    @Override
    public int[] toArray() {
        // If the iterator yields fewer than size() items, the tail of the array stays 0.
        int[] result = new int[size()];
        Iterator it = iterator();
        int i = 0;
        while (it.hasNext())
            result[i++] = ((IntCursor) it.next()).value;
        return result;
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
