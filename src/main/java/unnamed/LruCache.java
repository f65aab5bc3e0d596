package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache extends LinkedHashMap {
    private static final float LOAD_FACTOR = 0.6F;
    public final int maxSize;

    /**
     * Constructor for LruCache.
     *
     * @param maxSize The maximum number of entries kept; must not be negative.
     */
    public LruCache(int maxSize) {
        // Access order means every get refreshes an entry, so the least recently used entry is
        // evicted first.
        super(calculateCapacity(maxSize), LOAD_FACTOR, true);
        this.maxSize = maxSize;
    }

    /**
     * Returns an initial capacity that holds the given number of entries without resizing.
     */
    public static int calculateCapacity(int size) {
        if(size<0)throw new IllegalArgumentException("capacity must not be negative: " + size);
        // For example, size 100 gives 100 / 0.6 + 2 = 168.
        return (int)((float)size / LOAD_FACTOR) + 2;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
        // Evicts one eldest entry per insertion once above maxSize. A maxSize of 0 drops every put
        // immediately.
        return this.size() > maxSize;
    }
}
