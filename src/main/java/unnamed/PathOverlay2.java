package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Draws the points as one polyline, shifted by the view origin.
 */
public class PathOverlay2 extends MapLayer2 {

 public BoundingBox3 bounds;
 public final ImageLoader factory;
 public final boolean alignToOrigin;
 public TextPaint2 paint;
 public double widthFactor;
 public final List points;
 
 public PathOverlay2(TextPaint2 paint, ImageLoader factory) {
   this(paint, factory, false);
 }
 
 public PathOverlay2(TextPaint2 paint, ImageLoader factory, boolean alignToOrigin) {
   points = new CopyOnWriteArrayList();
   widthFactor = 1.0D;
   this.alignToOrigin = alignToOrigin;
     this.paint = paint;
   
   this.factory = factory;
 }
 
 @Override
 public synchronized void draw(BoundingBox3 box, byte zoom, MapCanvas canvas, MapPoint origin) {
   // Skips drawing when the path's bounds miss the view; null bounds mean no culling.
   if ((points.isEmpty()) || (paint == null) || ((bounds != null) && (!bounds.intersects(box)))) { return; }
   
   Iterator iterator = points.iterator();
   if (!iterator.hasNext()) { return; }
   GeoPoint5 first = (GeoPoint5)iterator.next();
   long mapSize = TileMath.toPixel(zoom, mapView.getMapScale());
   float x = (float)(TileMath.lonToPixelX(first.longitude, mapSize) - origin.x);
   float y = (float)(TileMath.latToPixelY(first.latitude, mapSize) - origin.y);
   PathBuilder path = factory.getRenderer();
   path.moveTo(x, y);
   while (iterator.hasNext())
   {
     GeoPoint5 point = (GeoPoint5)iterator.next();
     path.lineTo((float)(TileMath.lonToPixelX(point.longitude, mapSize) - origin.x), (float)(TileMath.latToPixelY(point.latitude, mapSize) - origin.y));
   }
   
   if (alignToOrigin) {
     paint.setOrigin(origin);
   }
   // Above zoom 12 the width grows by widthFactor per level: 1.5 at zoom 14 gives 2.25×. The
   // paint's width is restored after drawing.
   float width = paint.getWidth();
   if (widthFactor > 1.0D)
   {
     float scale = (float)Math.pow(widthFactor, Math.max(zoom - 12, 0));
     paint.setWidth(scale * width);
   }
   canvas.drawPath(path, paint);
   paint.setWidth(width); }
 
 /**
  * Replaces all points, then recomputes bounds; an empty list gives null bounds.
  */
 public synchronized void setPoints(List newPoints) {
   points.clear();
   points.addAll(newPoints);
   updateBounds();
 }
 
 public final void updateBounds() {
   bounds = points.isEmpty() ? null : new BoundingBox3(points);
 }

}
