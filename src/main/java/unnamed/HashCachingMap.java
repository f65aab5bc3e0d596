/*
 * ArrayMap that caches its hash code in cachedHash; each overridden mutator resets the cache to 0
 * before delegating, so the next hashCode recomputes.
 */
package unnamed;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

public final class HashCachingMap extends ArrayMap {
    public int cachedHash;

    @Override
    public  void clear() {
        cachedHash = 0;
        super.clear();
    }

    @Override
    public int hashCode() {
        // 0 means not cached, so a map whose hash is 0, such as an empty one, is recomputed on
        // every call.
        if (cachedHash == 0) {
            cachedHash = super.hashCode();
        }
        return cachedHash;
    }

    @Override
    public  void putAll(SimpleArrayMap map) {
        cachedHash = 0;
        super.putAll(map);
    }

    @Override
    public  Object removeAt(int index) {
        cachedHash = 0;
        return super.removeAt(index);
    }

    @Override
    public  Object setValueAt( int index, Object value) {
        cachedHash = 0;
        return super.setValueAt(index, value);
    }

    @Override
    public  Object put( Object key,  Object value) {
        cachedHash = 0;
        return super.put(key, value);
    }
}
