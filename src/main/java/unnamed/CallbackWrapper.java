package unnamed;

/**
 * Passes what a loader made for a covering tile at a lower zoom on to the callback of the tile
 * asked for: map elements are scaled up and shifted so the asked tile's part fills the tile.
 */
public class CallbackWrapper implements TileCallback {
    public final TileCallback sink;
    public final float scale;
    public final float dx;
    public final float dy;

    public CallbackWrapper(TileCallback sink, TileAddress covering, TileAddress tile) {
        this.sink = sink;
        int diff = tile.zoom - covering.zoom;
        this.scale = 1 << diff;
        this.dx = (tile.x - (covering.x << diff)) * TileKey.MAX_TILE_SIZE;
        this.dy = (tile.y - (covering.y << diff)) * TileKey.MAX_TILE_SIZE;
    }

    @Override
    public void onTileLoaded(TileCanvas element) {
        for (int i = 0; i + 1 < element.pointCount; i += 2) {
            element.points[i] = element.points[i] * scale - dx;
            element.points[i + 1] = element.points[i + 1] * scale - dy;
        }
        sink.onTileLoaded(element);
    }

    @Override
    public void render(SizedSurface bitmap) {
        sink.render(bitmap);
    }

    @Override
    public void onJobFinished(LoadResult result) {
        sink.onJobFinished(result);
    }
}
