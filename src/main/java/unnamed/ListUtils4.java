/*
 * Wraps a single object in a List, built by ArrayUtils.toList from a one-element array.
 */
package unnamed;

import java.util.List;

public abstract class ListUtils4 {

    public static List singletonList(Object obj) {
        return ArrayUtils.toList(new Object[]{obj});
    }
}
