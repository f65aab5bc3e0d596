/*
 * Both helpers put their arguments into a new array and let ArrayUtils.toList turn it into the
 * returned list.
 */
package unnamed;

import java.util.List;

/**
 * Convenience methods that operate on lists.
 */
public abstract class ListUtils {

	public static List listOf(Object a, Object b) {
		return ArrayUtils.toList(new Object[]{a, b});
	}

    public static List singletonList(Object o) {
        Object[] objectArray = new Object[1];
        objectArray[0] = o;
        return ArrayUtils.toList(objectArray);
    }
}
