/*
 * Drawing-surface contract over mapsforge Bitmap, Paint, Path and Filter, plus the local Tint and
 * CanvasMatrix types. Implementers draw text, bitmaps, paths, shapes, gradients and scaled images,
 * accept paint, anti-alias and bitmap-filter settings through setters, and report whether they are
 * dirty or visible.
 */
package unnamed;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Path;
import org.mapsforge.core.model.Rectangle;

public interface CanvasRenderer {
     void drawText(String label, int x, int y, Paint paint);

     void drawBitmap(Bitmap bitmap, int left, int top);

     void drawPath(Path coords, Paint paint);

     boolean isDirty();

     boolean isVisible();

     void drawCircle(int startX, int startY, int radius, Paint fill);

     void setPaint(Tint paint);

     /**
      * drawLine takes no paint argument, so how the line looks must come from state the
      * implementation already holds.
      */
     void drawLine(int startX, int startY, int stopX, int stopY);

     void setAntiAlias(boolean enable);

     void fillColor(int color);

     void drawShape(Bitmap shape, CanvasMatrix mask);

     void drawRectangle(int left, int top, int w, int h, Paint fill);

     void reset();

     void drawTextRun(String c, Path coords, Paint paint);

     void drawOval(int left, int top, int right, int bottom, boolean aa);

     void drawImage(Bitmap image, CanvasMatrix path, float alphaValue, Filter filterType);

     void setFilterBitmap(boolean useFilterBitmap);

     void drawGradient(Bitmap bitmap, Rectangle c1, Rectangle c2, float angle);

     void drawBitmapRegion(Bitmap bitmap, int x, int y, float alphaValue, Filter filterOp);

     /**
      * The source rectangle is srcX, srcY, srcWidth and srcHeight, and it is drawn into dstX,
      * dstY, dstWidth and dstHeight. It takes the same alphaValue and Filter arguments as
      * drawImage.
      */
     void drawImageScaled(Bitmap srcBitmap, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int dstWidth, int dstHeight, float alphaValue, Filter filterType);

     void clipRect(int left, int top, int right, int bottom);
}
