/*
 * Draws a list of latitude/longitude points as one connected path on a mapsforge canvas, in pixels
 * relative to the given origin at the draw zoom. setPoints replaces the points and recomputes a
 * bounding box, which draw uses to skip work when the line lies outside the visible box. The
 * stroke width is scaled above zoom 12 for the duration of one draw and then restored on the
 * shared Paint.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;

public class PolylineLayer extends CanvasLayer {

 public GeoBoundingBox bounds;
 public final GraphicFactory factory;
 public final boolean alignToOrigin;
 public Paint paint;
 /**
  * Growth of the stroke per zoom level above 12; 2.0 at zoom 15 gives 2³ = 8 times the width,
  * while values of 1 or less leave the width unchanged.
  */
 public double widthFactor;
 public final List points;
 
 public PolylineLayer(Paint paint, GraphicFactory factory) {
   this(paint, factory, false);
 }
 
 public PolylineLayer(Paint paint, GraphicFactory factory, boolean alignToOrigin) {
   points = new CopyOnWriteArrayList();
   widthFactor = 1.0D;
   this.alignToOrigin = alignToOrigin;
     this.paint = paint;
   
   this.factory = factory;
 }
 
 @Override
 public synchronized void draw(GeoBoundingBox box, byte zoom, Canvas canvas, MapPoint origin) {
   // A null bounds skips the intersection test, so the line is drawn without culling.
   if ((points.isEmpty()) || (paint == null) || ((bounds != null) && (!bounds.intersects(box)))) { return; }
   
   Iterator iterator = points.iterator();
   if (!iterator.hasNext()) { return; }
   LatLonPoint first = (LatLonPoint)iterator.next();
   long mapSize = MercatorProjection.getMapSize(zoom, mapView.getTileSize());
   float x = (float)(MercatorProjection.longitudeToPixelX(first.longitude, mapSize) - origin.x);
   float y = (float)(MercatorProjection.latitudeToPixelY(first.latitude, mapSize) - origin.y);
   Path path = factory.createPath();
   path.moveTo(x, y);
   while (iterator.hasNext())
   {
     LatLonPoint point = (LatLonPoint)iterator.next();
     path.lineTo((float)(MercatorProjection.longitudeToPixelX(point.longitude, mapSize) - origin.x), (float)(MercatorProjection.latitudeToPixelY(point.latitude, mapSize) - origin.y));
   }
   
   // Shifts any bitmap shader to the origin so a pattern stays fixed to the map rather than to the
   // screen while panning.
   if (alignToOrigin) {
     paint.setBitmapShaderShift(new Point(origin.x, origin.y));
   }
   float width = paint.getStrokeWidth();
   if (widthFactor > 1.0D)
   {
     float scale = (float)Math.pow(widthFactor, Math.max(zoom - 12, 0));
     paint.setStrokeWidth(scale * width);
   }
   canvas.drawPath(path, paint);
   // Restores the original width so the shared Paint is not left scaled for the next draw or other
   // users.
   paint.setStrokeWidth(width); }
 
 /**
  * Synchronized with draw, so draw never runs between clear and addAll and sees a half-filled
  * list.
  */
 public synchronized void setPoints(List newPoints) {
   points.clear();
   points.addAll(newPoints);
   updateBounds();
 }
 
 public final void updateBounds() {
   bounds = points.isEmpty() ? null : new GeoBoundingBox(points);
 }

}
