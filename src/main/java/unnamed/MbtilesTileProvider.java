package unnamed;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Opens and closes the database of an MBTiles map. Raster maps (MBTILES) are read tile by tile;
 * vector maps are drawn by the vector view, so for them no tiles are returned.
 */
public class MbtilesTileProvider extends AbstractTileLoader {
   public MbtilesStore mbtiles;

   public MbtilesTileProvider(MapSource tileSource) {
      super(tileSource);
   }

   private boolean isRaster() {
      return mapSource.getMapType() == MapSource.MapType.MBTILES;
   }

   @Override
   public void enqueue(Tile tile) {
      if (!isRaster()) return;
      tile.state = Tile.State.DOWNLOADING;
      final Bitmap bitmap = getBitmap(tile, 0);
      if (bitmap != null) deliverTile(finishBitmap(bitmap, tile), tile);
      else notifyTileFailed(tile);
   }

   @Override
   protected boolean onStart() {
      // Only MAPBOX_MBTILES and raster MBTILES sources open a database. For other sources mbtiles
      // stays null and the lifecycle methods do nothing.
      if (mapSource.getMapType() == MapSource.MapType.MAPBOX_MBTILES || isRaster()) {
         mbtiles = new MbtilesStore(mapSource.getPath());
         mbtiles.open();
      }
      return true;
   }

   @Override
   protected void onResume() {
      if (mbtiles != null) {
         mbtiles.open();
      }
   }

   @Override
   protected void onPause() {
      if (mbtiles != null) {
         // Pause closes the database and resume reopens the same instance.
         mbtiles.close2();
      }
   }

   @Override
   protected void onStop() {
      if (mbtiles != null) {
         mbtiles.close2();
      }
   }

   @Override
   protected void onCancel() {
   }

   @Override
   public Bitmap getBitmap(Tile tile, int timeout) {
      final MbtilesStore store = mbtiles;
      if (store == null || !isRaster()) return null;
      synchronized (store) {
         return store.getTileBitmap(tile.column, tile.row, tile.zoom, mapSource.getTileSize());
      }
   }

   @Override
   public void enqueueAll(List tiles) {
   }

   @Override
   public void setLoadListener(TileLoadListener listener) {
   }
}
