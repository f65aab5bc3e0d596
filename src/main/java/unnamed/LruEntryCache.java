/*
 * Bounded map cache. When size exceeds capacity, removeEldestEntry drops the eldest entry, first
 * decrementing its TileBitmap reference count if the value is non-null.
 */
package unnamed;

import java.util.Map;

import org.mapsforge.core.graphics.TileBitmap;

public class LruEntryCache extends TouchableCache {
    public LruEntryCache(int capacity) {
        super(capacity);
    }
    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
        if (size() > capacity) {
            TileBitmap olderEntry = (TileBitmap) eldest.getValue();
            if (olderEntry!=null) olderEntry.decrementRefCount();
            return true;
        }
        return false;
    }

}
