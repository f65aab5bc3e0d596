/*
 * Wraps one object in a one-element array and converts it to a List.
 */
package unnamed;

import java.util.List;

public abstract class ListUtils5  {
    public static List singletonList(Object t) {
        Object[] ts = {t};
        return ArrayUtils.toList(ts);
    }
}
