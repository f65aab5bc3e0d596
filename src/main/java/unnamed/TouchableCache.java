/*
 * LRU map that can call get for every key of a set in one pass.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;

public abstract class TouchableCache extends LruMap {
    public TouchableCache(int capacity) {
        super(capacity);
    }

    public void touchAll(Set keys) {
        // Locking the set stops other code that locks the same set from changing it during the
        // iteration.
        synchronized (keys) {
            for (Iterator it = keys.iterator(); it.hasNext();)
                get(it.next());
        }
    }
}
