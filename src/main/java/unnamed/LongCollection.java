package unnamed;

import com.carrotsearch.hppc.predicates.LongPredicate;

/**
 * A container of primitive longs (LongArrayList): its size, a copy of its values, a membership test
 * and removal by predicate; iteration yields hppc LongCursor items.
 */
public interface LongCollection extends Iterable {
    int size();

    long[] toArray();

    boolean contains(long value);

    int removeAll(LongPredicate predicate);
}
