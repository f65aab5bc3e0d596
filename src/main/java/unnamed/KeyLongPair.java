/*
 * Pairs a string key with a Long value and defines equality and hashing on both.
 */
package unnamed;

public class KeyLongPair {
    public String key;
    public Long value;

    public KeyLongPair(String key, long value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Stores true as 1 and false as 0, so (k, true) equals (k, 1L).
     */
    public KeyLongPair(String key, boolean value) {
        this(key, value ? 1L : 0L);
    }

    @Override // java.lang.Object
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyLongPair)) return false;
        KeyLongPair pair = (KeyLongPair) o;
        // The key is dereferenced directly, so a null key throws NullPointerException, while a
        // null value is matched only by another null value.
        if (!this.key.equals(pair.key)) return false;
        Long l = this.value;
        Long l2 = pair.value;
        if (l != null) {
            return l.equals(l2);
        }
        if (l2 == null) {
            return true;
        }
        return false;
    }

    @Override // java.lang.Object
    public int hashCode() {
        int result = this.key.hashCode();
        Long l = this.value;
        return (result * 31) + (l != null ? l.hashCode() : 0);
    }
}
