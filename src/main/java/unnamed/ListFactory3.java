package unnamed;

import java.util.List;

public abstract class ListFactory3 {

	/**
	 * Passes both arguments, in order, to ArrayUtils.toList.
	 */
	public static List listOf(Object first, Object second) {
		return ArrayUtils.toList(new Object[]{first, second});
	}

}
