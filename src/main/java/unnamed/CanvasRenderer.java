package unnamed;

/**
 * Drawing target for overlays. Paint and anti-alias settings stay in effect for later calls.
 */
public interface CanvasRenderer {
     void drawText(String label, int x, int y, TextPaint2 paint);

     void drawBitmap(OverlayImage bitmap, int left, int top);

     void drawPath(CoordinatePath coords, TextPaint2 paint);

     boolean isDirty();

     boolean isVisible();

     void drawCircle(int startX, int startY, int radius, TextPaint2 fill);

     void setPaint(Tint paint);

     void drawLine(int startX, int startY, int stopX, int stopY);

     void setAntiAlias(boolean enable);

     void fillColor(int color);

     void drawShape(OverlayImage shape, PathBuilder2 mask);

     /**
      * Takes a width and height, while drawOval and clipRect take right and bottom edges.
      */
     void drawRectangle(int left, int top, int w, int h, TextPaint2 fill);

     void reset();

     void drawTextRun(String c, CoordinatePath coords, TextPaint2 paint);

     void drawOval(int left, int top, int right, int bottom, boolean aa);

     void drawImage(OverlayImage image, PathBuilder2 path, float alphaValue, ColorFilterType filterType);

     void setFilterBitmap(boolean useFilterBitmap);

     void drawGradient(OverlayImage bitmap, ColorValue2 c1, ColorValue2 c2, float angle);

     void drawBitmapRegion(OverlayImage bitmap, int x, int y, float alphaValue, ColorFilterType filterOp);

     /**
      * Draws the given source rectangle of the bitmap scaled into the destination rectangle.
      */
     void drawImageScaled(OverlayImage srcBitmap, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int dstWidth, int dstHeight, float alphaValue, ColorFilterType filterType);

     void clipRect(int left, int top, int right, int bottom);
}
