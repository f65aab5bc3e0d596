/*
 * Bounded cache that maps Tiles to lists reordered by LayerUtil.collisionFreeOrdered, with a
 * counter of stores. isMissing reports a tile that is in requestedRanges but not in the cache.
 */
package unnamed;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.util.LayerUtil;

public class ResponseCache extends TouchableCache implements Clearable {
        public Set requestedRanges;
        public int storeCount;

        public ResponseCache(int capacity) {
                super(capacity);
                this.requestedRanges = new HashSet();
        }

        public synchronized boolean isMissing(Tile levelRange) {
                return this.requestedRanges.contains(levelRange) && !this.containsKey(levelRange);
        }

        public synchronized void store(Tile levelRange, List list) {
                this.put(levelRange, LayerUtil.collisionFreeOrdered(list));
                ++this.storeCount;
        }

        @Override
        public boolean removeEldestEntry(Map.Entry entry) {
                // Returning true once size exceeds capacity drops the eldest entry, so with
                // capacity 2 a third store leaves two entries.
                return this.size() > capacity;
        }
}
