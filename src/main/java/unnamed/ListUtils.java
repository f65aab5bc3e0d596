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
		return ListUtils2.asList(new Object[]{a, b});
	}
}
