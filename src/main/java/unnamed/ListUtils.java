package unnamed;

import java.util.List;

/**
 * Convenience methods that operate on lists.
 */
public abstract class ListUtils {

	/**
	 * Returns a two-element list holding a then b, in that order.
	 */
	public static List listOf(Object a, Object b) {
		return ArrayUtils.toList(new Object[]{a, b});
	}
}
