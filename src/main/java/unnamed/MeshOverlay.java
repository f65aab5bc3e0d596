/*
 * Map overlay that draws the bitmaps of tracks' extra waypoints warped through a bitmap mesh, used
 * through the single instance in InstanceHolder. loadItems cancels any earlier load and starts a
 * LoadTask on the executor. The task gathers the extra waypoints of every track from OverlayLayer,
 * projects each into the current map geometry, and publishes the list on the main thread, where it
 * replaces tracks, makes the overlay visible and posts an event. draw and collectItems read that
 * list: draw only while visible, collectItems keeping the waypoints visible for the given view.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MeshOverlay extends AbstractMapOverlay {
   /**
    * Flag value 1 is Paint.ANTI_ALIAS_FLAG.
    */
   public final Paint paint = new Paint(1);
   public boolean visible;
   /**
    * Replaced as a whole by each published load. It is null before the first load and when no
    * track has extra waypoints.
    */
   public List tracks;
   /**
    * The running load task, cancelled when a newer load starts so its late result is dropped.
    */
   public LoadTask loader;

   public static void setVisible(MeshOverlay overlay, boolean visible) {
      overlay.visible = visible;
   }

   public static void setTracks(MeshOverlay overlay, List tracks) {
      overlay.tracks = tracks;
   }

   public int priorityOffset(MapOverlay other) {
      // Returns 25 minus the other overlay's priority. For another priority of 10 the result is
      // 15, and equal priorities give 0.
      return 25 - other.getPriority();
   }

   @Override
   public int compareTo(Object o) {
      return priorityOffset((MapOverlay) o);
   }

   @Override
   public void reset() {
   }

   public static MeshOverlay getInstance() {
      return MeshOverlay.InstanceHolder.get();
   }

   @Override
   public void collectItems(List result, MapOverlay.ViewParams params) {
      // Reads the field once so a list published mid-loop does not change what is iterated.
      List tracks = this.tracks;
      if (tracks != null) {
         Iterator iterator = tracks.iterator();

         while (iterator.hasNext()) {
            Waypoint waypoint = (Waypoint) iterator.next();
            if (waypoint.isVisibleIn(params)) {
               result.add(waypoint);
            }
         }
      }
   }

   @Override
   public void draw(Canvas canvas, int pass, int originX, int originY, int width, int height, float scale, float rotation) {
      // Draws nothing on passes above 1 or while hidden during a load.
      if (this.visible && pass <= 1) {
         List tracks = this.tracks;
         if (tracks == null) {
            return;
         }

         Iterator iterator = tracks.iterator();

         while (iterator.hasNext()) {
            Waypoint waypoint = (Waypoint) iterator.next();
            GroundOverlay overlay = (GroundOverlay) waypoint;
            if (!overlay.visible) {
               continue;
            }

            Bitmap image = waypoint.bitmap;
            if (image == null) {
               // A waypoint without a bitmap gets setVisible(true) before its bitmap is read
               // again.
               waypoint.setVisible(true);
               image = waypoint.bitmap;
            }

            if (overlay.isNearViewport(originX, originY)) {
               // Moves the canvas origin to the waypoint's pixel position. The matching translate
               // after drawing restores it for later waypoints.
               canvas.translate(waypoint.pixelX - originX, waypoint.pixelY - originY);
               float[] offsets;
               int meshSize;
               int[] colors;
               // Offsets, mesh size and colours are read under the overlay's lock so all three
               // come from the same state.
               synchronized (overlay.lock) {
                  offsets = overlay.getGridOffsets();
                  meshSize = overlay.getMode();
                  colors = overlay.getTintColors();
               }
               // The same count is used for mesh width and height. Canvas requires offsets to hold
               // at least (meshSize+1)^2 x/y pairs.
               canvas.drawBitmapMesh(image, meshSize, meshSize, offsets, 0, colors, 0, this.paint);
               canvas.translate(originX - waypoint.pixelX, originY - waypoint.pixelY);
            }
         }
      }
   }

   @Override
   public int getPriority() {
      return 25;
   }

   public ArrayList getTrackList() {
      return OverlayLayer.getInstance().getTracks();
   }

   @Override
   public void setDrawing(boolean drawing) {
      this.visible = drawing;
   }

   @Override
   public void setZoomLevel(float zoomLevel, boolean animated) {
   }

   @Override
   public void loadItems(MapSource source, int zoom) {
      super.loadItems(source, zoom);
      // Geometry captured here so the background task projects against the geometry current when
      // the load started.
      final MapGeometry current = this.mapGeometry;
      if (current != null) {
         // Hidden until the new list is published. Cancelling the old loader makes its publish
         // ignore its result.
         this.visible = false;
         if (this.loader != null) {
            this.loader.cancel();
         }

         // The track list is fetched on the calling thread and only read by the task.
         final ArrayList sources = this.getTrackList();
         this.loader = new LoadTask() {
            public final void publish(List list) {
               // Checked on the main thread, so a load cancelled after its run finished still
               // cannot overwrite newer results.
               if (cancelled) {
                  return;
               }
               MeshOverlay.setTracks(MeshOverlay.this, list);
               MeshOverlay.setVisible(MeshOverlay.this, true);
               Aplicacion.instance.eventBus.post(new EventType(0));
            }

            @Override
            public void run() {
               List list = null;
               for (Track track : (ArrayList<Track>) sources) {
                  List waypoints = track.getExtraWaypoints();
                  if (waypoints != null) {
                     if (list == null) {
                        list = new ArrayList<>();
                     }
                     list.addAll(waypoints);
                  }
               }
               if (list != null) {
                  // One two-int buffer is reused for every projection.
                  int[] buffer = new int[2];
                  for (Waypoint waypoint : (List<Waypoint>) list) {
                     waypoint.projectInto(current, buffer);
                  }
               }
               final List result = list;
               // The list, possibly null, is handed to the main thread, where publish updates the
               // overlay.
               Aplicacion.instance.postToMainThread(() -> publish(result));
            }
         };
         executor.submit(this.loader);
      }
   }

   public abstract static class InstanceHolder {
      /**
       * Created when InstanceHolder is first loaded.
       */
      public static final MeshOverlay INSTANCE = new MeshOverlay();

      public static MeshOverlay get() {
         return INSTANCE;
      }
   }
}
