/*
 * Keeps a growable list of primitive longs: elements is the backing array, count is the number of
 * leading slots in use, and growthPolicy chooses each new array length when growBy runs out of
 * room. Searching, equality, hashing and toArray look only at the first count slots, while
 * removeAll compacts the surviving values in place and zeroes the freed slots.
 */
package unnamed;

import com.carrotsearch.hppc.cursors.LongCursor;
import com.carrotsearch.hppc.predicates.LongPredicate;

import java.util.Arrays;
import java.util.Iterator;
import java.util.RandomAccess;

public class LongArrayList extends LongCollectionBase implements LongCollection, RandomAccess, Cloneable {

    /**
     * Shared zero-length starting storage that can never be written to; growBy copies out of it on
     * the first growth.
     */
    public static final long[] EMPTY_ARRAY = {};

    public final IndexMapper growthPolicy;
    public long[] elements = EMPTY_ARRAY;
    public int count;

    public LongArrayList(int initialCapacity) {
        this(initialCapacity, new ArrayGrowth());
    }

    public LongArrayList(int initialCapacity, IndexMapper growthPolicy) {
        // Assigned before ensureCapacity, which reaches growthPolicy through growBy.
        this.growthPolicy = growthPolicy;
        ensureCapacity(initialCapacity);
    }

    public boolean isEmpty() {
        return count == 0;
    }

    @Override
    public Iterator iterator() {
        // The iterator captures this array and size now, so it does not see a later reallocation
        // or change of count.
        return new LongArrayIterator(elements, size());
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public long[] toArray() {
        return Arrays.copyOf(elements, count);
    }

    @Override
    public boolean contains(long v) {
        return indexOf(v) >= 0;
    }

    @Override
    public int removeAll(LongPredicate predicate) {
        // after is the next write slot and before is the next read slot, so kept values slide left
        // over the gaps. Example: [1, 2, 3, 4] with an even-number predicate ends as [1, 3, 0, 0]
        // with count 2, and the call returns 2.
        long[] array = this.elements;
        // Index of the last elements moved to the left.
        int after = 0;
        int before = 0;
        int size = this.count;
        try {
            // Copy "ok" elements leaving the 'rejected' gaps in the array.
            while (before < size) {
                if (predicate.apply(array[before])) {
                    array[before] = 0;
                } else {
                    if (after != before) {
                        array[after] = array[before];
                        array[before] = 0;
                    }
                    after++;
                }

                before++;
            }
        } catch (Throwable e) {
            // Exception thrown by the predicate: fill in the gap by copying
            // the remaining elements so the array stays consistent.
            while (before < size) {
                // The element whose test threw, and every element after it, are kept.
                if (after != before) {
                    array[after] = array[before];
                    array[before] = 0;
                }
                after++;
                before++;
            }

            // Let the exception propagate.
            throw e;
        } finally {
            // Runs on success and when the predicate throws, so count matches the compacted prefix
            // in both cases.
            count = after;
        }
        return (size - after);
    }

    public static final class LongArrayIterator extends LookaheadIterator {

        public final int size;
        public final long[] values;
        public final LongCursor cursor;

        public LongArrayIterator(long[] values, int size) {
            this.cursor = new LongCursor();
            // Starts one before the first slot so the first computeNext yields index 0; the same
            // cursor object is updated and returned on every step.
            this.cursor.index = -1;
            this.size = size;
            this.values = values;
        }

        @Override
        public LongCursor computeNext() {
            if (cursor.index + 1 == size) {
                return (LongCursor) markFinished();
            } else {
                cursor.index++;
                cursor.value = values[cursor.index];
                return cursor;
            }
        }
    }

    public long getLong(int i) {
        return elements[i];
    }

    public void ensureCapacity(int capacity) {
        int expectedSize = elements == null ? 0 : elements.length;
        if (capacity > expectedSize) {
            // Asks for capacity minus the current count, so count plus the extra room equals the
            // requested capacity; on an empty list ensureCapacity(10) becomes growBy(10).
            growBy(capacity - size());
        }
    }

    public void growBy(int additional) {
        int capacity = elements != null ? elements.length : 0;
        if (count + additional > capacity) {
            // The policy gets the current length, the count and the extra room needed;
            // Arrays.copyOf then fills the new slots with 0.
            int newCapacity = growthPolicy.apply(capacity, count, additional);
            // Allocate.
            elements = Arrays.copyOf(elements, newCapacity);
        }
    }

    public int indexOf(long needle) {
        for (int i = 0; i < count; i++) {
            if (elements[i] == needle) return i;
        }
        return -1;
    }

    public boolean contentEquals(LongArrayList that) {
        int size = size();
        if (that.size() != size)
            return false;

        for (int i = 0; i < size; i++)
            if (that.getLong(i) != (getLong(i)))
                return false;
        return true;

    }

    @Override
    public boolean equals(Object o) {
        // Only lists of exactly the same runtime class can be equal, so a subclass instance never
        // equals a base-class one.
        return o != null && getClass() == o.getClass()
                && contentEquals(getClass().cast(o));
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int hash = 1;
        // Only the first count values are hashed, so lists with equal contents but different
        // capacities hash alike, as equals requires.
        for (int i = 0; i < count; i++)
            hash = prime * hash + Murmur3Hash.hashLong(elements[i]);
        return hash;
    }

    @Override
    public LongArrayList clone() {
        try {
            LongArrayList cloned = (LongArrayList) super.clone();
            // super.clone is shallow, so the array is copied to keep the two lists independent;
            // growthPolicy stays shared.
            cloned.elements = elements.clone();
            return cloned;
        } catch (CloneNotSupportedException e) {
            // This should be impossible.
            throw new RuntimeException(e);
        }
    }
}
