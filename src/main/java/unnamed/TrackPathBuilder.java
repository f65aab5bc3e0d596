/*
 * Builds pixel paths for every followed track on a background executor. Each segment starts with
 * moveTo at its first point, then adds lineTo for each point whose pixel differs from the previous
 * one, so points that project to the same pixel add nothing. The point iteration ends by releasing
 * the segment's read lock in finally. Each marker is also projected into pixel coordinates for
 * TrackOverlay.draw. The finished list is handed to the main thread, where a cancelled task
 * publishes nothing; otherwise the paths replace the tracker's, drawing is re-enabled and an
 * EventType(0) is posted.
 */
package unnamed;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackPathBuilder extends LoadTask {
   public final TrackOverlay overlay;
   public final HashMap<ShareableItem, MultitrackTracker.TrackEntry> tracks;

   public TrackPathBuilder(TrackOverlay parent, HashMap<ShareableItem, MultitrackTracker.TrackEntry> trackers) {
      this.overlay = parent;
      this.tracks = trackers;
   }

   @Override
   public void run() {
      int[] self = new int[2];
      int[] p2 = new int[2];
      ArrayList<Path> paths = new ArrayList<>();

      for (MultitrackTracker.TrackEntry te : tracks.values()) {
         Path route = new Path();
         Track mapTrack = te.track;

         for(TrackPath sliceI : mapTrack.getSegments()) {
            if(sliceI.size()>0) {
               GeoPoint pp0 = sliceI.firstPoint();
               TrackOverlay.getStartProjection(this.overlay).latLonToPixel(pp0.latitude, pp0.longitude, self);
               route.moveTo((float) self[0], (float) self[1]);
               p2[0] = self[0];
               p2[1] = self[1];
            }
            try {
               Iterable<TrackPoint2> list = sliceI.readPoints();
               for (GeoPoint gp : list) {
                  TrackOverlay.getPointProjection(this.overlay).latLonToPixel(gp.latitude, gp.longitude, self);
                  if (self[0] != p2[0] || self[1] != p2[1]) {
                     route.lineTo((float) self[0], (float) self[1]);
                     p2[0] = self[0];
                     p2[1] = self[1];
                  }
               }
            } finally {
               sliceI.releaseReadLock();
            }
         }
         // Cancellation is checked after each track, and publishPaths then drops the partial list.
         if (cancelled) {
            break;
         }
         te.marker.projectInto(TrackOverlay.getMarkerProjection(this.overlay), self);
         paths.add(route);
      }

      this.overlay.tracker.app.runOnMainThread(() -> {
         publishPaths(paths);
      });
   }

   private void publishPaths(ArrayList<Path> path) {
      if(cancelled) {
         return;
      }
      MultitrackTracker.setOverlayPaths(this.overlay.tracker, path);
      TrackOverlay.setDrawingFlag(this.overlay, true);
      this.overlay.tracker.app.eventBus.post(new EventType(0));
   }
}
