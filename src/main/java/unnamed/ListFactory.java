/*
 * Wraps a fixed number of arguments in an Object array in argument order and hands it to
 * ArrayUtils.toList, returning a raw List.
 */
package unnamed;

import java.util.List;

/** Factory helpers for creating lists. */
public abstract class ListFactory {
	/**
	 * Eight-argument form; null arguments go into the array unchanged.
	 */
	public static List listOfEight(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth, Object seventh, Object eighth) {
		return ArrayUtils.toList(new Object[] {first, second, third, fourth, fifth, sixth, seventh, eighth});
	}

    public static List listOf(Object first, Object second, Object third) {
        return ArrayUtils.toList(new Object[]{first, second, third});
    }

	/**
	 * Passes both arguments, in order, to ArrayUtils.toList.
	 */
	public static List listOf(Object first, Object second) {
		return ArrayUtils.toList(new Object[]{first, second});
	}
}
