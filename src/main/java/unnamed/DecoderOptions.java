package unnamed;

/**
 * A drawing surface for the map's bitmaps (AndroidCanvasRenderer draws with an Android Canvas):
 * attach a bitmap, then draw bitmaps, text and rectangles or fill it with one color.
 */
public interface DecoderOptions {
    void setSurface(SizedSurface surface);

    void drawScaled(SizedSurface surface);

    void drawText(String text, float x, float y, Encoder mainPaint, Encoder backgroundPaint);

    void drawSurface(SizedSurface buffer, float x, float y);

    void fillRect(float x, float y, float width, float height, int argb);

    void fillColor(int argb);
}
