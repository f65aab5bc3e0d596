/*
 * Produces map tiles by having the ShadeTileLoader created in the constructor render a bitmap for
 * each requested tile address. The bitmap is scaled to the tile size if needed and passed to the
 * callback wrapped in a StreamDecoder. Every path through load ends with one onJobFinished call,
 * and SUCCESS comes only after render.
 */
package unnamed;

import android.graphics.Bitmap;

public class ImageTileLoader extends TileJob {

    public final MapSource.MapType listener;

    public ImageTileLoader(MapSource tileSource, int cacheSize, MapSource.MapType listener) {
        super(tileSource, new ShadeTileLoader(tileSource, cacheSize), cacheSize);
        this.listener = listener;
    }

    @Override
    public void load(TileAddress cache, TileCallback dest) {
        Bitmap bmp = null;
        if (this.loader == null) {
            dest.onJobFinished(LoadResult.FAILED);
            return;
        }
        // The zoom's tile info supplies an origin offset, e.g. address (3,5) with origin (100,200)
        // renders tile (103,205). Missing info for the zoom ends in FAILED.
        TileInfo match = mapSource.getTileByIndex(cache.zoom);
        if (match != null) {
            Tile tmpTile = new Tile(cache.x + match.originX, cache.y + match.originY, cache.zoom, this.tileSize);
            bmp = ((ShadeTileLoader) this.loader).renderTile(tmpTile, listener);
            if (bmp != null) {
                // Only the width is compared; scaleSquare makes the bitmap tileSize by tileSize.
                if (bmp.getWidth() != this.tileSize) {
                    bmp = BitmapUtils.scaleSquare(bmp, this.tileSize);
                }

                dest.render(new StreamDecoder(bmp));
                dest.onJobFinished(LoadResult.SUCCESS);
                return;
            }
        }

        dest.onJobFinished(LoadResult.FAILED);
    }

}
