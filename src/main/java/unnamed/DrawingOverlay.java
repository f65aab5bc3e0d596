/*
 * Map overlay where points are placed in pairs. Each pair is drawn as a filled, outlined
 * rectangle, and each point as a set of rings. addPoint and removePoint keep one rectangle path
 * per completed pair. loadItems rebuilds every rectangle after reprojecting the points for a new
 * map or level. draw, addPoint, removePoint and the rebuild in loadItems all lock on the overlay,
 * so drawing never sees a half-updated pair.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

public class DrawingOverlay implements MapOverlay {
   /**
    * After each addPoint or removePoint, paths.size() equals points.size() / 2, rounded down.
    */
   public final ArrayList points = new ArrayList(); // PixelPoint
   public final ArrayList paths = new ArrayList(); // Path
   public final float density = Aplicacion.instance.settings.density;
   /**
    * The radii scale with screen density; for example, density 2 gives 12 and 24 pixels.
    */
   public final float midRadius = 6f * density;
   public final float outerRadius = density * 12f;
   public Paint fillPaint;
   public Paint strokePaint;
   public MapSource map;
   public float zoom = 1f;
   public boolean drawing = false;
   public int level;

   public DrawingOverlay() {
      initPaints();
   }

   @Override
   public void setDrawing(boolean drawing) {
      this.drawing = drawing;
   }

   @Override
   public synchronized void draw(Canvas canvas, int direction, int x, int y, int w, int h, float rotation, float zoom) {
      // Nothing is drawn unless drawing is on and direction is 1.
      if (drawing && direction == 1) {
         for (Path path : (ArrayList<Path>) paths) {
            // Paths are stored in map pixel coordinates. They are shifted into view coordinates
            // for drawing and shifted back, so the stored path is left unchanged.
            path.offset(-x, -y);
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);
            path.offset(x, y);
         }
         canvas.save();
         // The 1/zoom scale cancels the multiplication by zoom on each centre, so centres line up
         // with the rectangles. Radii and stroke, however, are drawn at 1/zoom of the canvas's
         // current scale. This uses the zoom parameter, not the field.
         float a = 1f / zoom;
         canvas.scale(a, a);
         for (PixelPoint p : (ArrayList<PixelPoint>) points) {
            float ax = (p.pixelX - x) * zoom;
            float ay = (p.pixelY - y) * zoom;
            // The filled outer disc is drawn first, then outlines at density, mid and outer
            // radius.
            canvas.drawCircle(ax, ay, outerRadius, fillPaint);
            canvas.drawCircle(ax, ay, density, strokePaint);
            canvas.drawCircle(ax, ay, midRadius, strokePaint);
            canvas.drawCircle(ax, ay, outerRadius, strokePaint);
         }
         canvas.restore();
      }
   }

   @Override
   public int compareTo(Object o) {
      // The result is 1600 minus the other overlay's priority, so it is positive when the other
      // overlay's priority is lower.
      return priorityOrder((MapOverlay) o);
   }


   @Override
   public void loadItems(MapSource mapSource, int level) {
      // A null map source returns early and keeps the previous map, level and paths.
      if (mapSource == null) return;
      this.map = mapSource;
      this.level = level;
      int[] xy = {0, 0};
      MapGeometry projection = map.tiles[level].getProjection();
      synchronized (DrawingOverlay.this) {
         paths.clear();
         PixelPoint previous = null;
         // Points are paired as (0,1), (2,3) and so on. A trailing odd point stays unpaired,
         // matching addPoint.
         for (int j = 0; j < points.size(); j++) {
            PixelPoint current = (PixelPoint) points.get(j);
            // Each point is reprojected with the level's projection before its pixel coordinates
            // are read. xy is a scratch buffer reused across points.
            current.projectInto(projection, xy);
            if (previous != null) {
               Path path = new Path();
               // Taking min and max lets the two corners be given in any order.
               path.addRect(Math.min(previous.pixelX, current.pixelX), Math.min(previous.pixelY, current.pixelY), Math.max(previous.pixelX, current.pixelX), Math.max(previous.pixelY, current.pixelY), Path.Direction.CW);
               paths.add(path);
               // Resetting previous stops a point from being shared by two rectangles.
               previous = null;
            } else
               previous = current;
         }
      }

   }

   @Override
   public void collectItems(List out, MapOverlay.ViewParams viewParams) {

   }

   @Override
   public void reset() {

   }

   @Override
   public void invalidate() {

   }

   public synchronized void addPoint(PixelPoint pointParam) {
      points.add(pointParam);
      // An even new size means this point completes a pair with the point at size - 2. For
      // example, the 4th point pairs with the 3rd, at index 2.
      int index = points.size();
      if (index % 2 == 0) {
         Path path = new Path();
         PixelPoint previousPoint = (PixelPoint) points.get(index - 2);
         path.addRect(Math.min(previousPoint.pixelX, pointParam.pixelX), Math.min(previousPoint.pixelY, pointParam.pixelY), Math.max(previousPoint.pixelX, pointParam.pixelX), Math.max(previousPoint.pixelY, pointParam.pixelY), Path.Direction.CW);
         paths.add(path);
      }
   }

   @Override
   public void setXYMap(Location loc, int[] xy, float alpha) {

   }

   @Override
   public void setZoomLevel(float level, boolean update) {
      zoom = level;
   }

   @Override
   public int getPriority() {
      // This fixed value is what priorityOrder compares against.
      return 1600;
   }

   public int priorityOrder(MapOverlay other) {
      return 1600 - other.getPriority();
   }


   public ArrayList getPoints() {
      return points;
   }

   public void initPaints() {
      fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // The fill is semi-transparent, with alpha 120 of 255. The stroke is opaque white with a
      // width of one density unit.
      fillPaint.setARGB(120, 49, 97, 115);
      strokePaint.setARGB(255, 255, 255, 255);
      strokePaint.setStyle(Paint.Style.STROKE);
      strokePaint.setStrokeWidth(Aplicacion.instance.settings.density);
   }

   public synchronized void removePoint() {
      int ss = points.size();
      if (ss > 0) {
         points.remove(ss - 1);
         int sr = paths.size();
         // Removing from an even count breaks the last complete pair, so its rectangle is removed
         // too. Removing from an odd count drops only an unpaired point.
         if (ss % 2 == 0 && sr > 0)
            paths.remove(sr - 1);
      }
   }


}
