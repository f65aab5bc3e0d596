/*
 * Double-buffers overlay images for map drawing. getDrawingFrame calls latch.awaitRelease and
 * hands out the image from frame. frameFinished stores the viewport, ends use of frame and
 * acquires the latch. The next draw calls swapPending, which exchanges frame and pending, reports
 * the viewport to registry and releases the latch. draw paints pending's image through
 * pathBuilder, whose transform updateTransform rebuilds from the center shift, pan and zoom. The
 * pathBuilder monitor guards center and the transform, the latch monitor guards both buffers, and
 * no method holds both at once.
 */
package unnamed;

public class MapLayerOverlay extends BufferedLayer {
   public final EventQueue eventQueue;
   public final ImageLoader imageLoader;
   public final CanvasMatrix pathBuilder;
   public MapViewport viewport;
   public GeoPoint2 center;
   public final FrameBuffer frame = new FrameBuffer();
   public final FrameBuffer pending = new FrameBuffer();
   public final FrameBuffer.FrameLatch latch = new FrameBuffer.FrameLatch();
   public final Registry registry;

   public MapLayerOverlay(Registry registry, EventQueue eventQueue, ImageLoader imageLoader) {
      this.registry = registry;
      this.eventQueue = eventQueue;
      this.imageLoader = imageLoader;
      this.pathBuilder = imageLoader.getTileCache();
      this.latch.release();
   }

   private void centerOffset(GeoPoint2 pendingCenter) {
      // This is half the shift from the current to the pending center: center.x 10 and
      // pendingCenter.x 14 give dx = (10 - 14) / -2 = 2.
      float dx = (this.center.x - pendingCenter.x) / -2.0F;
      float dy = (this.center.y - pendingCenter.y) / -2.0F;
      this.pathBuilder.lineTo(dx, dy);
   }

   private void applyZoom(float scale, float offsetX, float offsetY) {
      if (scale != 1.0F) {
         MapPoint mapPoint = this.center.toMapPoint();
         float centerX = (float)(offsetX + mapPoint.x);
         float centerY = (float)(offsetY + mapPoint.y);
         this.pathBuilder.quadTo(scale, scale, centerX, centerY);
      }

   }

   @Override
   public void updateTransform(float dx, float dy, float scale, GeoPoint2 pendingCenter, float offsetX, float offsetY) {
      synchronized (this.pathBuilder) {
         // Until setCenter has run, center is null and the transform is left untouched.
         if (this.center != null) {
            this.pathBuilder.reset();
            this.centerOffset(pendingCenter);
            // The pan dx, dy is applied only when both offsets are zero; otherwise the offsets
            // move the zoom pivot instead.
            if (offsetX == 0.0F && offsetY == 0.0F) {
               this.pathBuilder.lineTo(dx, dy);
            }

            this.applyZoom(scale, offsetX, offsetY);
         }
      }
   }

   @Override
   public synchronized void destroy() {
      synchronized (this.latch) {
         this.pending.recycle();
         this.frame.recycle();
         this.latch.invalidate();
      }
   }

   @Override
   public void draw(CanvasRenderer canvasRenderer) {
      canvasRenderer.fillColor(this.eventQueue.getBackgroundColor());
      // Swapping first means a frame finished since the last draw is shown on this call rather
      // than the next one.
      this.swapPending();
      synchronized (this.pathBuilder) {
         OverlayImage result = this.pending.takeFrame();
         if (result != null) {
            canvasRenderer.drawShape(result, this.pathBuilder);
         }
      }

      this.pending.endUse();
   }

   @Override
   public void frameFinished(MapViewport viewport) {
      synchronized (this.latch) {
         this.viewport = viewport;
         this.frame.endUse();
         this.latch.acquire();
      }
   }

   @Override
   public synchronized GeoPoint2 getCenter() {
      return this.center;
   }

   @Override
   public OverlayImage getDrawingFrame() {
      synchronized (this.latch) {
         this.latch.awaitRelease();
         OverlayImage result = this.frame.takeFrame();
         if (result != null) {
            result.setBackgroundColor(this.eventQueue.getBackgroundColor());
         }

         return result;
      }
   }

   @Override
   public void setCenter(GeoPoint2 center) {
      synchronized (this.pathBuilder) {
         // An equal center returns before the buffers are touched, so setting the same center
         // again keeps the current frames.
         if (this.center == null || !this.center.equals(center)) {
            this.center = center;
         } else {
            return;
         }
      }

      synchronized (this.latch) {
         this.pending.setPending(this.imageLoader, center, this.eventQueue.getBackgroundColor(), false);
         this.frame.setPending(this.imageLoader, center, this.eventQueue.getBackgroundColor(), false);
      }
   }

   public final void swapPending() {
      synchronized (this.latch) {
         // Swaps only when the latch reports in use, as it does after frameFinished's acquire;
         // release then returns it to the state the constructor set.
         if (this.latch.isInUse()) {
            FrameBuffer.swapFrames(this.pending, this.frame);
            this.registry.onFrameSwapped(this.viewport);
            this.latch.release();
         }
      }
   }
}
