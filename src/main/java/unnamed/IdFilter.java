/*
 * Filters key/value pairs: a pair passes when its key hash is among the hashes computed once from
 * the given list.
 */
package unnamed;

import java.util.List;

public class IdFilter implements FilterCallback {

    public final int[] allowedIds;

    public IdFilter(List items) {
        this.allowedIds = ArrayHashes.toHashArray(items);
    }

    @Override
    public boolean test(KeyValuePair pair) {
        // The hash array is built in the constructor; each test only checks whether it contains
        // the value.
        return ArrayHashes.containsInt(allowedIds, pair.keyHash);
    }
}
