/*
 * Serves map tiles by asking an overlay renderer for a bitmap at the tile's position shifted by
 * the source tile's origin, then reporting the outcome to a TileCallback. The overlay exists only
 * after startLoading finds a configured map file compatible with mapSource, so until then execute
 * reports FAILED. Availability is worked out once per refresh and cached in hasTile.
 */
package unnamed;

import android.graphics.Bitmap;

public class BitmapTileLoader implements TileLoader2 {
    public ContourLayerRenderer overlay;
    /**
     * While true, the next execute recomputes hasTile; updateAvailability clears it, so later
     * tiles reuse the cached answer.
     */
    public boolean needsRefresh = true;
    public boolean hasTile = false;
    public final MapSource mapSource;
    public final int tileSize;

    public BitmapTileLoader(MapSource mapSource, int tileSize) {
        this.mapSource = mapSource;
        this.tileSize = tileSize;
    }

    @Override 
    public void start() {
        ContourLayerRenderer overlay = this.overlay;
        if (overlay != null) overlay.cancelLoad();
    }

    @Override 
    public void execute(TileAddress tile, TileCallback target) {
        ContourLayerRenderer overlay = this.overlay;
        if (overlay != null) {
            TileInfo sourceTile = mapSource.getTileByIndex(tile.zoom);
            if (sourceTile != null) {
                // Incoming indices are relative to the source tile; for example x=3 with
                // originX=100 requests column 103.
                Tile request = new Tile(tile.x + sourceTile.originX, tile.y + sourceTile.originY, tile.zoom, tileSize);
                if (needsRefresh) {
                    updateAvailability(request);
                }

                Bitmap bitmap = hasTile ? overlay.renderTile(request) : null;
                if (bitmap != null) {
                    // Only the width is checked; a mismatch is rescaled so the bitmap handed on is
                    // tileSize square.
                    if (bitmap.getWidth() != tileSize) {
                        bitmap = BitmapUtils.scaleSquare(bitmap, tileSize);
                    }
                    target.render(new StreamDecoder(bitmap));
                    target.onJobFinished(LoadResult.SUCCESS);
                    return;
                }
            }
        }

        // Reached when there is no overlay, no source tile for the zoom, no nearby tile, or no
        // rendered bitmap.
        target.onJobFinished(LoadResult.FAILED);
    }

    @Override 
    public void cancel() {
    }

    public final void updateAvailability(Tile tile) {
        needsRefresh = false;
        TileInfo sourceTile = mapSource.getTileByIndex(tile.zoom);
        hasTile = sourceTile != null && sourceTile.isNear(tile);
    }

    public final void createOverlay() {
        MapSource source = ContourLayerRenderer.getConfiguredMapFile();
        if (source != null && source.isCompatibleWith(mapSource)) {
            overlay = new ContourLayerRenderer(source, source.getTileSize());
            overlay.startLoading();
        }
    }

    public boolean startLoading() {
        createOverlay();
        return true;
    }
}
