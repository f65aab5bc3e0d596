/*
 * Draws the multitracking data on the map. Phase 1 strokes each followed user's track path, and
 * phase 2 draws each marker icon with an optional alert badge and a name label. loadItems hands
 * the tracks to a TrackPathBuilder on the executor and turns drawing off until that task publishes
 * new paths. Because draw checks that flag in both phases, paths and markers stay hidden while a
 * rebuild runs. Paint colours and sizes come from app settings, and the line width is divided by
 * the zoom factor.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.TrackerService.TrackerState;

public class TrackOverlay extends AbstractMapOverlay {
   public final MultitrackTracker tracker;
   public Paint linePaint;
   public Paint textPaint;
   public boolean drawing;
   public int priority;
   public LoadTask pathTask;
   public float zoom;
   public int labelX;
   public int labelYOffset;

   public TrackOverlay(MultitrackTracker self) {
      this.tracker = self;
   }

   public static void setDrawingFlag(TrackOverlay overlay, boolean drawing) {
      overlay.drawing = drawing;
   }

   public static MapGeometry getStartProjection(TrackOverlay overlay) {
      return overlay.mapGeometry;
   }

   public static MapGeometry getPointProjection(TrackOverlay overlay) {
      return overlay.mapGeometry;
   }

   public static MapGeometry getMarkerProjection(TrackOverlay overlay) {
      return overlay.mapGeometry;
   }

   @Override
   public void draw(Canvas canvas, int phase, int x, int y, int w, int h, float angle, float scale) {
      if(tracker.state!=TrackerState.CREATED && this.drawing) {
         long ts1;
         switch(phase) {
         case 1:
            if(MultitrackTracker.isShowTrack(this.tracker)) {
               for (Path routePath : MultitrackTracker.getOverlayPaths(this.tracker)) {
                  // Paths are in map pixel coordinates and reused every frame, so each is shifted
                  // into the view and shifted back afterwards; quickReject skips any path wholly
                  // off screen.
                  routePath.offset(-x, -y);
                  if (!canvas.quickReject(routePath, Canvas.EdgeType.BW)) {
                     canvas.drawPath(routePath, this.linePaint);
                  }
                  routePath.offset(x, y);
               }
            }
            break;
         case 2:
            canvas.save();
            // Positions are multiplied by scale to cancel the 1/scale canvas scaling, so only
            // icons and text are drawn at 1/scale. Each marker's translate and rotate are undone
            // at the end of its iteration.
            float vp = 1.0F / scale;
            canvas.scale(vp, vp);
            ts1 = System.currentTimeMillis();

            for (MultitrackTracker.TrackEntry te : MultitrackTracker.getTracks(this.tracker).values()) {
               // Markers still at 0,0 have had no position applied and are not drawn.
               if (te.marker.latitude != 0.0D || te.marker.longitude != 0.0D) {
                  float xp = ((float)te.marker.pixelX - (float)x) * scale;
                  float yp = ((float)te.marker.pixelY - (float)y) * scale;
                  canvas.translate(xp, yp);
                  canvas.rotate(angle);
                  if(te.marker.bitmap == null) {
                     te.marker.createIcon(true);
                  }
                  canvas.drawBitmap(te.marker.bitmap, -te.marker.iconOffsetX, -te.marker.iconOffsetY, null);
                  if (te.hasMessage) {
                     canvas.drawBitmap(MultitrackTracker.getAlertBitmap(tracker), -te.marker.iconOffsetX - MultitrackTracker.getIconOffset(tracker), -te.marker.iconOffsetY - MultitrackTracker.getIconOffset(tracker), null);
                  }

                  long tsMarker = te.marker.date.getTime();
                  long timeSince = ts1 - tsMarker;
                  String label;
                  // Positions older than 2 minutes show their age in whole minutes, e.g. 330000 ms
                  // gives "name (5 min.)".
                  if (timeSince > 120000L) {
                     label = String.format(Aplicacion.fallbackLocale, "%s (%d min.)", te.marker.getName(), timeSince / 60000L);
                  } else {
                     label = te.marker.getName();
                  }

                  // A non-zero iconScale (set for round photos) pushes the label down by half the
                  // person bitmap height.
                  canvas.drawText(label, (float)this.labelX, (te.marker.iconScale!=0.0F?(float)this.labelYOffset:0.0F)+ this.tracker.app.settings.labelSize, this.textPaint);
                  canvas.rotate(-angle);
                  canvas.translate(-xp, -yp);
               }
            }

            canvas.restore();
            break;
         default:
         }
      }
   }

   @Override
   public void collectItems(List items, MapOverlay.ViewParams viewParams) {
      HashMap<ShareableItem, MultitrackTracker.TrackEntry> entryMap = MultitrackTracker.getTracks(tracker);

      for (MultitrackTracker.TrackEntry te : entryMap.values()) {
         // Only markers visible in the given view are offered.
         if (te.marker.isVisibleIn(viewParams)) {
            items.add(te.marker);
         }
      }

   }

   @Override
   public void init() {
      // Priority 600 orders this overlay through compareByPriority, lower values first. zoom
      // defaults to 1 so that the stroke width division is defined.
      this.priority = 600;
      if (this.zoom == 0.0F) this.zoom = 1.0F;
      this.linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
      this.linePaint.setStyle(Paint.Style.STROKE);
      this.labelX = (int)(Aplicacion.instance.settings.iconScale * 4.0F);
      this.labelYOffset = (int)((float)MultitrackTracker.getPersonBitmap(tracker).getHeight() / 2.0F);
   }

   @Override
   public void loadItems(MapSource params, int insetY) {
      super.loadItems(params, insetY);
      if(this.mapGeometry==null) {
         return;
      }

      HashMap<ShareableItem, MultitrackTracker.TrackEntry> tracks = MultitrackTracker.getTracks(this.tracker);
      // With no tracks the paths are cleared. Otherwise any running builder is cancelled, so only
      // the newest one publishes.
      if(tracks.isEmpty()) {
         if(!MultitrackTracker.getOverlayPaths(this.tracker).isEmpty()) {
            MultitrackTracker.setOverlayPaths(this.tracker, new ArrayList<>());
         }
         return;
      }
      this.drawing = false;
      if(this.pathTask!=null) {
         this.pathTask.cancel();
      }
      this.pathTask = new TrackPathBuilder(this, tracks);
      this.executor.submit(this.pathTask);
   }

   @Override
   public int compareTo(Object other) {
      return compareByPriority( (MapOverlay)other);
   }

   @Override
   public int getPriority() {
      return priority;
   }

   public int compareByPriority(MapOverlay other) {
      return priority - other.getPriority();
   }

   @Override
   public void updatePaintColors() {
      this.textPaint.setColor(this.tracker.app.settings.colorLetter);
      this.textPaint.setTextSize(this.tracker.app.settings.labelSize);
      this.linePaint.setColor(this.tracker.app.settings.lineColor);
      this.linePaint.setStrokeWidth(this.tracker.app.settings.lineWidth / this.zoom);
   }

   @Override
   public void setDrawing(boolean drawing) {
      this.drawing = drawing;
   }

   @Override
   public void setZoomLevel(float factor, boolean wea) {
      this.zoom = factor;
      // Dividing by the zoom factor keeps the line width constant on screen. The map sets the zoom
      // before it first shows (resets) the overlay; the paint made then takes the kept zoom.
      if (this.linePaint != null) this.linePaint.setStrokeWidth(this.tracker.app.settings.lineWidth / factor);
   }
}
