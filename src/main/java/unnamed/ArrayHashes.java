package unnamed;

import java.util.List;

/**
 * Hash helpers of the tag filters: a tag key or value is matched by the String hash that
 * KeyValuePair keeps (null hashes to 0).
 */
public final class ArrayHashes {
    private ArrayHashes() {
    }

    public static int hashOf(String s) {
        return s == null ? 0 : s.hashCode();
    }

    /** The hashes of the list's elements, in list order. */
    public static int[] toHashArray(List items) {
        int[] hashes = new int[items.size()];
        for (int i = 0; i < hashes.length; i++) {
            Object item = items.get(i);
            hashes[i] = item == null ? 0 : item.hashCode();
        }
        return hashes;
    }

    public static boolean containsInt(int[] values, int value) {
        for (int v : values) {
            if (v == value) return true;
        }
        return false;
    }

    /** Equality that treats two nulls as equal. */
    public static boolean equalsSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
