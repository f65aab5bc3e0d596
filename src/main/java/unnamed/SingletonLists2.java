package unnamed;

import java.util.List;

/** Utility class for creating lists containing a single element. */
public abstract class SingletonLists2 {
    /**
     * Returns a list containing the single given element.
     *
     * @param element - Any object.
     */
    public  static List singletonList(Object element) {
        // Wraps the element in a one-slot array and passes it to ArrayUtils.toList.
        return ArrayUtils.toList(new Object[]{element});
    }
}
