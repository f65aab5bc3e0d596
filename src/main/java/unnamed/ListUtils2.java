package unnamed;

import java.util.List;

public abstract class ListUtils2 {
    /**
     * Wraps the one object, null included, in a one-element array before converting it.
     */
    public static List singletonList(Object o) {
        Object[] objectArray = new Object[1];
        objectArray[0] = o;
        return ArrayUtils.toList(objectArray);
    }
}
