/*
 * Declares one drawing callback per map element kind: text, images, lines, circles, icons, labels,
 * text along a path, rectangles and shapes. Each receives the ZoomBuckets and an int index, plus
 * the paints, position, font or options that element needs. Implementations decide how each
 * element is drawn.
 */
package unnamed;

public interface ElementRenderer {
   void drawText(ZoomBuckets buckets, RenderEvent canvas, int index, String text, float x, float y, TextPaint2 fillPaint, TextPaint2 strokePaint, Font font, int flags, Options options);

   void drawImage(ZoomBuckets buckets, RenderEvent canvas, int index, OverlayImage image, float scale, ColorValue2 color, boolean flag, float x, float y, DenseMatrix matrix, Options options);

   void drawLine(ZoomBuckets buckets, float width, TextPaint2 fillPaint, TextPaint2 strokePaint, int index, LookupKey key);

   void drawCircle(ZoomBuckets buckets, TextPaint2 paint, float radius, Extent extent, int index, Options options);

   void drawIcon(ZoomBuckets buckets, RenderEvent canvas, int index, OverlayImage image, Options options);

   void drawLabel(ZoomBuckets buckets, RenderEvent canvas, int index, String text, float size, TextPaint2 fillPaint, TextPaint2 strokePaint, boolean flag, float x, float y, Anchor anchor, Options options);

   /**
    * Unlike drawText, this takes a LookupKey instead of Options, as drawLine and drawShape do.
    */
   void drawTextPath(ZoomBuckets buckets, RenderEvent canvas, int index, String text, float x, float y, TextPaint2 fillPaint, TextPaint2 strokePaint, Font font, int flags, LookupKey key);

   void drawRect(ZoomBuckets buckets, TextPaint2 fillPaint, TextPaint2 strokePaint, int index, Options options);

   void drawShape(ZoomBuckets buckets, RenderEvent canvas, int index, ColorValue2 color, OverlayImage image, LookupKey key);
}
