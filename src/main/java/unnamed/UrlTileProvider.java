/*
 * Loads map tiles synchronously from the map source's path template, filling in the tile's column,
 * row and zoom and decoding the result at the source's tile size. enqueue delivers a tile only
 * when decoding returned a bitmap. The lifecycle hooks do nothing and onStart reports success;
 * batch enqueue and setting a load listener throw.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.List;

public class UrlTileProvider extends AbstractTileLoader {

    public final String urlTemplate;

    public UrlTileProvider(MapSource mapsource) {
        super(mapsource);
        urlTemplate = mapsource.getPath();
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected void onStop() {

    }



    @Override
    public void enqueue(Tile tile) {
        Bitmap bmp=getBitmap(tile, 0);
        if (bmp!=null)
            deliverTile(bmp, tile);
    }


    @Override
    protected boolean onStart() {
        return true;
    }

    @Override
    public Bitmap getBitmap(Tile tile, int i) {
        String sufix = urlTemplate;
        try {
            // Example: template "t/{$z}/{$x}/{$y}" with column 3, row 5, zoom 10 becomes
            // "t/10/3/5".
            sufix = sufix.replace("{$x}", String.valueOf(tile.column));
            sufix = sufix.replace("{$y}", String.valueOf(tile.row));
            sufix = sufix.replace("{$z}", String.valueOf(tile.zoom));
        } catch (Exception ex) {
            // Any failure while filling the template marks the tile as ERROR and returns null, so
            // enqueue delivers nothing.
            tile.state= Tile.State.ERROR;
            return null;
        }
        return Tile.decodeFile(sufix, mapSource.getTileSize(), mapSource.getTileSize());
    }

    @Override
    public void enqueueAll(List tiles) {
        throw new RuntimeException("no implementado");
    }

    @Override
    public void setLoadListener(TileLoadListener listener) {
        throw new RuntimeException("no implementado");
    }
}
