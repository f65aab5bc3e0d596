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
    public void onOpen() {

    }

    @Override
    public void onClose() {

    }



    @Override
    public void loadTile(Tile tile) {
        Bitmap bmp=getTileBitmap(tile, 0);
        // A null bitmap stores nothing.
        if (bmp!=null)
            putTile(bmp, tile);
    }


    @Override
    public boolean isPreloadable() {
        return true;
    }

    /**
     * With zoom 5, column 10 and row 12, a template ".../{$z}/{$x}/{$y}.png" becomes
     * ".../5/10/12.png". A substitution failure marks the tile ERROR and returns null.
     */
    @Override
    public Bitmap getTileBitmap(Tile tile, int i) {
        String sufix = urlTemplate;
        try {
            sufix = sufix.replace("{$x}", String.valueOf(tile.column));
            sufix = sufix.replace("{$y}", String.valueOf(tile.row));
            sufix = sufix.replace("{$z}", String.valueOf(tile.zoom));
        } catch (Exception ex) {
            tile.state= Tile.State.ERROR;
            return null;
        }
        return Tile.decodeFile(sufix, mapSource.getTileSize(), mapSource.getTileSize());
    }

    @Override
    public void queueTiles(List<Tile> tiles) {
        throw new RuntimeException("no implementado");
    }

    @Override
    public void drawOverlay(TileLoadListener listener) {
        throw new RuntimeException("no implementado");
    }
}
