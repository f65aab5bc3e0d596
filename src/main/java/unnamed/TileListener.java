package unnamed;

/**
 * A loader that keeps loaded tiles in a cache of its own.
 */
public interface TileListener {

    /**
     * Drops the cached tiles of map mapId around tile x, y of level zoom (radius 1 is that tile
     * alone, 2 the block of 3 x 3 ...) so they are loaded afresh. Returns how many were dropped.
     */
    int clearCache(long mapId, int x, int y, int zoom, int radius);
}
