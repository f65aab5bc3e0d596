/*
 * Wraps the array as a fixed-size List view via Arrays.asList.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtils {
    public static List toList(Object[] array) {
        return Arrays.asList(array);
    }
}
