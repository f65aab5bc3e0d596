package unnamed;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Only opens and closes the database. It returns no tiles and ignores requests and listeners.
 */
public class MbtilesTileProvider extends AbstractTileLoader {
   public MbtilesStore mbtiles;

   public MbtilesTileProvider(MapSource tileSource) {
      super(tileSource);
   }

   @Override
   public void enqueue(Tile tile) {
   }

   @Override
   protected boolean onStart() {
      // Only MAPBOX_MBTILES sources open a database. For other sources mbtiles stays null and the
      // lifecycle methods do nothing.
      if (mapSource.getMapType() == MapSource.MapType.MAPBOX_MBTILES) {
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
      return null;
   }

   @Override
   public void enqueueAll(List tiles) {
   }

   @Override
   public void setLoadListener(TileLoadListener listener) {
   }
}
