/*
 * Two-level tile bitmap cache: first is the primary level that reports the primary capacity, and
 * second is the backing level. A read tries first, then second, and copies a second-level hit into
 * first. The tracked set is rebuilt by each retainAll call and decides which keys put writes into
 * first; every put reaches second. Clear, observer, destroy and retention calls go to both levels.
 */
package unnamed;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.model.common.Observer;

public class CompositeCache implements TileBitmapCache {
    public final TileBitmapCache first;
    public final TileBitmapCache second;
    /**
     * Wrapped in a synchronized set so single calls are atomic; iterating it still needs the
     * explicit lock taken in retainAll.
     */
    public final Set<TileKey> tracked;

    public CompositeCache(TileBitmapCache first, TileBitmapCache second) {
        this.first = first;
        this.second = second;
        tracked = Collections.synchronizedSet(new HashSet<>());
    }

    @Override
    public void clear() {
        first.clear(); second.clear();
    }
    @Override
    public void add(Observer tileCache) {
        first.add(tileCache); second.add(tileCache);
    }
    @Override
    public void remove(Observer tileCache) {
        second.remove(tileCache);first.remove(tileCache);
    }
    @Override
    public void destroy() {
        first.destroy(); second.destroy();
    }

    @Override
    public void put(TileKey key, TileBitmap value) {
        // Keys outside the last retainAll set go only to second, so first keeps just the current
        // job set.
        if(tracked.contains(key)) first.put(key, value);
        second.put(key, value);
    }

    @Override
    public boolean contains(TileKey key) {
        return first.contains(key) || second.contains(key);
    }

    @Override
    public int getCapacity() {
        return Math.max(first.getCapacity(), second.getCapacity());
    }

    @Override
    public int getPrimaryCapacity() {
        return first.getCapacity();
    }

    @Override
    public TileBitmap get(TileKey key) {
        TileBitmap result = first.get(key);
        if (result != null) return result;

        // A hit here is copied into first so the next get for the key is served from first.
        result = second.get(key);
        if (result != null) {
            first.put(key, result);
        }

        return result;
    }

    @Override
    public void retainAll(Set<TileKey> newJobs) {
        tracked.clear();
        tracked.addAll(newJobs);
        first.retainAll(tracked);
        second.retainAll(tracked);
        // Iterating a synchronized set needs a manual lock on the set itself; single calls such as
        // contains do not.
        synchronized (tracked) {
            for (var key : tracked) {
                if (!first.contains(key) && second.contains(key)) {
                    // copy tiles held only by the second cache into the first
                    var v = second.get(key);
                    if (v != null) {
                        first.put(key, v);
                    }
                }
            }
        }
    }

    @Override
    public TileBitmap peek(TileKey key) {
        // Reads first only, so a tile held only by second reads as null here and is not copied.
        return first.get(key);
    }
}
