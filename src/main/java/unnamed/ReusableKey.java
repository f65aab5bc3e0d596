package unnamed;

/**
 * A pooled key of a GroupedLruCache; release hands it back to its pool once the cache holds an
 * equal key.
 */
public interface ReusableKey {
    void release();
}
