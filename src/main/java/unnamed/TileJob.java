package unnamed;

import android.graphics.Bitmap;

/**
 * Serves the tiles of one map to the tile engine: each requested tile is read through the map's
 * TileManager while the engine's worker waits, scaled to tileSize and handed to the callback.
 * Subclasses render the tile another way by overriding load.
 */
public class TileJob implements TileLoader2 {
    public final MapSource mapSource;
    public TileManager loader;
    public final int tileSize;

    public TileJob(MapSource mapSource, TileManager loader, int tileSize) {
        this.mapSource = mapSource;
        this.loader = loader;
        this.tileSize = tileSize;
    }

    /** Opens the map; false when it can't be read. */
    public boolean open() {
        return loader != null && loader.open();
    }

    public void init() {
        if (loader != null) loader.start();
    }

    public TileManager getTileManager() {
        return loader;
    }

    @Override
    public void start() {
    }

    @Override
    public void execute(TileAddress tileAddress, TileCallback tileCallback) {
        load(tileAddress, tileCallback);
    }

    @Override
    public void cancel() {
        if (loader != null) loader.cancelPendingTiles();
    }

    public void load(TileAddress tile, TileCallback sink) {
        TileInfo match = loader == null ? null : mapSource.getTileByIndex(tile.zoom);
        if (match != null) {
            // The engine counts tiles from the map's corner, the map from its zoom level's origin.
            Bitmap bmp = loader.getBitmap(new Tile(tile.x + match.originX, tile.y + match.originY, tile.zoom, tileSize), 0);
            if (bmp != null) {
                if (bmp.getWidth() != tileSize) {
                    bmp = BitmapUtils.scaleSquare(bmp, tileSize);
                }
                sink.render(new StreamDecoder(bmp));
                sink.onJobFinished(LoadResult.SUCCESS);
                return;
            }
        }
        sink.onJobFinished(LoadResult.FAILED);
    }
}
