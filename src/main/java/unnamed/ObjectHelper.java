/*
 * Null-tolerant equality, true when both are null, and varargs hashing through Arrays.hashCode.
 */
package unnamed;

import java.util.Arrays;

public abstract class ObjectHelper {

    public static boolean equal(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    public static int hash(Object... o) {
        return Arrays.hashCode(o);
    }
}
