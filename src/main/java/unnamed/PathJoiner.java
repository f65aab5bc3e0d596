/*
 * Joins a name onto a parent path with " > ", e.g. ("A", "B") gives "A > B"; a null or empty
 * parent returns newName alone.
 */
package unnamed;

import android.text.TextUtils;

public abstract class PathJoiner {
	public static String joinPath(String parent, String newName) {
		return TextUtils.isEmpty(parent) ? newName : (parent + " > " + newName);
	}
}
