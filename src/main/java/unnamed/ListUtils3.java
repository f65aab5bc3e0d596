package unnamed;

import java.util.List;

public abstract class ListUtils3 {
    /**
     * Returns a list containing the specified objects.
     */
    public static List listOf(Object first, Object second) {
        // Always two elements, in argument order.
        return ArrayUtils.toList(new Object[]{first, second});
    }
}
