package unnamed;

/**
 * Receives what a TileLoader2 produces for one tile: map elements, a bitmap, and the end result.
 */
public interface TileCallback {
    void onTileLoaded(TileCanvas element);

    void render(SizedSurface bitmap);

    void onJobFinished(LoadResult result);
}
