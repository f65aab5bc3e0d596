/*
 * Immutable pair of strings, parsed from "key=value" text or given directly, with both hashes
 * cached at construction. Ordering is by key, then by value. Equality and hashing use both fields
 * and allow nulls.
 */
package unnamed;

import java.io.Serializable;

public class KeyValuePair implements Comparable, Serializable {
    public final String key;
    public final int keyHash;
    public final String value;
    public final int valueHash;

    /**
     * Splits at the first '=', so "a=b=c" gives key "a" and value "b=c". Text without '=' gives
     * index -1, and substring(0, -1) then throws StringIndexOutOfBoundsException.
     */
    public KeyValuePair(String keyValue) {
        this(keyValue, keyValue.indexOf('='));
    }

    public KeyValuePair(String keyValue, int index) {
        this(keyValue.substring(0, index), keyValue.substring(index + 1));
    }

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.keyHash = key == null ? 0 : key.hashCode();
        this.value = value;
        this.valueHash = value == null ? 0 : value.hashCode();
    }

    /**
     * Needs a non-null key, and also a non-null value when the keys tie, or a NullPointerException
     * is thrown. compareTo casts its argument, so any other type throws ClassCastException.
     */
    public int compareKeyValue(KeyValuePair otherKeyValue) {
        int keyCompare = key.compareTo(otherKeyValue.key);
        if (keyCompare != 0) {
            return keyCompare;
        } else {
            return value.compareTo(otherKeyValue.value);
        }
    }

    @Override
    public int compareTo(Object other) {
        KeyValuePair keyValuePair;
        keyValuePair = (KeyValuePair) other;
        return compareKeyValue(keyValuePair);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof KeyValuePair)) {
            return false;
        } else {
            KeyValuePair otherKeyValue = (KeyValuePair) o;
            if (key == null) {
                if (otherKeyValue.key != null) {
                    return false;
                }
            } else {
                if (!key.equals(otherKeyValue.key)) {
                    return false;
                }
            }

            if (value == null) {
                if (otherKeyValue.value != null) {
                    return false;
                }
            } else if (!value.equals(otherKeyValue.value)) {
                return false;
            }

            return true;
        }
    }

    @Override
    public int hashCode() {
        // Built from the cached hashes, so it agrees with equals because equal strings hash alike.
        // Two null fields give 31 * 31 = 961.
        return 31 * (keyHash + 31) + valueHash;
    }

    @Override
    public String toString() {
        return "key=" + key + ", value=" + value;
    }
}
