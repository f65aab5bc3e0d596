/*
 * Builds ArrayLists with spare room beyond their initial contents, using saturating long-to-int
 * sizing.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;

public abstract class ArrayLists {

    public static int computeArrayListCapacity(int arraySize) {
        Preconditions.checkArgument(arraySize >= 0, "arraySize must be non-negative");
        // Sums in long so it cannot wrap: 100 gives 100 + 5 + 10 = 115, and Integer.MAX_VALUE
        // saturates back to Integer.MAX_VALUE.
        return saturatedToInt(arraySize + 5L + arraySize / 10);
    }

    public static int saturatedToInt(long value) {
        if (value > 2147483647L) {
            return 2147483647;
        }
        return value < -2147483648L ? -2147483648 : (int)value;
    }

    public static ArrayList newArrayList(Object... sortedSet) {
        Preconditions.checkNotNull(sortedSet);
        int capacity = computeArrayListCapacity(sortedSet.length);
        ArrayList ret = new ArrayList(capacity);
        Collections.addAll(ret, sortedSet);
        return ret;
    }
}
