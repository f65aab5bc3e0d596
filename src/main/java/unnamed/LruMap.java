/*
 * Map capped at capacity entries; with access order on, each insert past the cap drops the least
 * recently used entry.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<K,V> extends LinkedHashMap<K, V> {
    public final int capacity;

    public LruMap(int capacity) {
        super(computeInitialCapacity(capacity), 0.6f, true);
        this.capacity = capacity;
    }

    /**
     * Sizes the table for the 0.6 load factor: 100 gives 166 + 2 = 168.
     */
    public static int computeInitialCapacity(int expectedSize) {
        if (expectedSize < 0)
            throw new IllegalArgumentException("capacity must not be negative: " + expectedSize);
        return (int) ((float)expectedSize / 0.6f) + 2;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
        return size() > capacity;
    }
}
