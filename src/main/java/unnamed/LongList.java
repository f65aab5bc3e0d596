/*
 * Appends longs to an array that starts with 16 slots and doubles when full, for example to 32 on
 * the 17th value. get checks the index against size, not capacity.
 */
package unnamed;

import java.util.Arrays;

/**
 * A growable list of primitive longs, without boxing.
 */
public final class LongList {
    private long[] values = new long[16];
    private int size;

    public void add(long value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return values[index];
    }

    public int size() {
        return size;
    }
}
