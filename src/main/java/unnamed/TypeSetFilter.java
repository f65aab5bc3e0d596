/*
 * Accepts an entry when its valueHash is among the hashes computed once from the given list at
 * construction.
 */
package unnamed;

import java.util.List;

public class TypeSetFilter implements FilterCallback {
	public final int[] types;

	public TypeSetFilter(List fieldsList) {
		this.types = ArrayHashes.toHashArray(fieldsList);
	}


	@Override
	public boolean test(KeyValuePair entry) {
		return ArrayHashes.containsInt(types, entry.valueHash);
	}
}
