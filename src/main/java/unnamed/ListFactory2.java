package unnamed;

import java.util.List;

/**
 * Builds a list of exactly three items, in argument order.
 */
public abstract class ListFactory2 {
    public static List listOf(Object first, Object second, Object third) {
        return ArrayUtils.toList(new Object[]{first, second, third});
    }
}
