package unnamed;

import java.util.Arrays;
import java.util.Iterator;

/** Base for int collections whose iterator yields IntEntry items. */

public abstract class IntCollectionBase implements IntCollection {
    /**
     * Both overloads delegate to removeAll(IntPredicate) and return its count.
     */
    public int removeAll(final IntSet filter) {
        return removeAll(new IntPredicate() {
            @Override
            public boolean apply(int value) {
                return filter.contains(value);
            }
        });
    }

    /**
     * Inverts the filter, so only values the set contains survive.
     */
    public int retainAll(final IntSet filter) {
        return removeAll(new IntPredicate() {
            @Override
            public boolean apply(int value) {
                return !filter.contains(value);
            }
        });
    }

    public int retainAll(final IntPredicate filter) {
        return removeAll(new IntPredicate() {
            @Override
            public boolean apply(int value) {
                return !filter.apply(value);
            }
        });
    }

    /**
     * Expects the iterator to yield exactly size() IntEntry items. More than that overruns the
     * array.
     */
    @Override
    public int[] toArray() {
        int[] result = new int[size()];
        Iterator it = iterator();
        int i = 0;
        while (it.hasNext())
            result[i++] = ((IntEntry) it.next()).value;
        return result;
    }

    @Override
    public String toString() {
        // Formats like Arrays.toString, for example "[1, 2]".
        return Arrays.toString(toArray());
    }
}
