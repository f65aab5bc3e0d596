/*
 * Passes a one-element Object array holding the element to ArrayUtils.toList and returns the
 * resulting list.
 */
package unnamed;

import java.util.List;

public abstract class SingletonLists {

    public static <T> List<T> singletonList(final T element) {
        return ArrayUtils.toList(new Object[]{element});
    }
}
