/*
 * Null-tolerant equality and hashing passed through Impl to java.util.Objects, plus two null
 * checks that return their argument so they can be used inline.
 */
package unnamed;

import java.util.Objects;

public abstract class ObjectsCompat {
    /**
     * Two nulls are equal; a null equals nothing else.
     */
    public static boolean equal(Object first, Object second) {
        return ObjectsCompat.Impl.equalsImpl(first, second);
    }

    /**
     * Same as Arrays.hashCode of the values, so no arguments give 1.
     */
    public static int hash(Object... values) {
        return ObjectsCompat.Impl.hashImpl(values);
    }

    public abstract static class Impl {
        public static boolean equalsImpl(Object first, Object second) {
            return Objects.equals(first, second);
        }

        public static int hashImpl(Object... values) {
            return Objects.hash(values);
        }
    }

    public static Object checkNotNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        } else {
            return obj;
        }
    }

    public static Object requireNotNull(Object obj, String errorMessage) {
        if (obj == null) {
            throw new NullPointerException(errorMessage);
        } else {
            return obj;
        }
    }
}
