package unnamed;

import java.util.List;

public abstract class ListFactory3 {

	/**
	 * Passes both arguments, in order, to ArrayUtils2.asList.
	 */
	public static List listOf(Object first, Object second) {
		return ArrayUtils2.asList(new Object[]{first, second});
	}

}
