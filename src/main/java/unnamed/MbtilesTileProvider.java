package unnamed;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Only opens and closes the database. It returns no tiles and ignores requests and listeners.
 */
public class MbtilesTileProvider extends AbstractTileLoader {
   public MbtilesDatabase mbtiles;

   public MbtilesTileProvider(MapSource tileSource) {
      super(tileSource);
   }

   @Override
   public void onTileRequest(Tile tile) {
   }

   @Override
   public boolean onStart() {
      // Only MAPBOX_MBTILES sources open a database. For other sources mbtiles stays null and the
      // lifecycle methods do nothing.
      if (mapSource.getMapType() == MapSource.MapType.MAPBOX_MBTILES) {
         mbtiles = new MbtilesDatabase(mapSource.getPath());
         mbtiles.open();
      }
      return true;
   }

   @Override
   public void onResume() {
      if (mbtiles != null) {
         mbtiles.open();
      }
   }

   @Override
   public void onPause() {
      if (mbtiles != null) {
         // Pause closes the database and resume reopens the same instance.
         mbtiles.close();
      }
   }

   @Override
   public void onStop() {
      if (mbtiles != null) {
         mbtiles.close();
      }
   }

   @Override
   public void onDestroy() {
   }

   @Override
   public Bitmap loadTile(Tile tile, int timeout) {
      return null;
   }

   @Override
   public void requestTiles(List tiles) {
   }

   @Override
   public void setListener(TileLoadListener listener) {
   }
}
