package unnamed;

import java.util.Set;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.model.common.Observer;

/**
 * A cache of rendered tile bitmaps keyed by tile; observers are told when its content changes.
 * retainAll gives the tiles still wanted, peek reads without loading from a slower level.
 */
public interface TileBitmapCache {
    void clear();

    void add(Observer observer);

    void remove(Observer observer);

    void destroy();

    void put(TileKey key, TileBitmap value);

    boolean contains(TileKey key);

    int getCapacity();

    int getPrimaryCapacity();

    TileBitmap get(TileKey key);

    void retainAll(Set<TileKey> keys);

    TileBitmap peek(TileKey key);
}
