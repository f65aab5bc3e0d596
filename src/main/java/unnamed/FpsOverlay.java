package unnamed;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.map.model.DisplayModel;

import java.util.concurrent.TimeUnit;

/**
 * Define an overlay to show latest current fps.
 */
public class FpsOverlay {

    public boolean enabled;
    public long lastTimeNanos;
    public int frameCount;
    public String text;
    
    public final Paint strokePaint;
    public final Paint fillPaint;
    public final DisplayModel config;
    
    /**
     * Creates a fps overlay.
     */
    public FpsOverlay(GraphicFactory host, DisplayModel zoomLevel) {
        this.config = zoomLevel;
        this.strokePaint = createStrokePaint(host, zoomLevel);
        this.fillPaint = createFillPaint(host, zoomLevel);
    }

    /**
     * @return a base paint configured with the stroked style.
     */
    public static Paint createStrokePaint(GraphicFactory viewport, DisplayModel zoomLevel) {
        final Paint paint = viewport.createPaint();
        paint.setColor(Color.WHITE);
        paint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
        // Text size (25) and stroke width (2) scale with zoomLevel.getScaleFactor().
        paint.setTextSize(zoomLevel.getScaleFactor() * 25);
        paint.setStrokeWidth(2 * zoomLevel.getScaleFactor());
        paint.setStyle(Style.STROKE);
        return paint;
    }

    /**
     * @return a base paint configured with the fill style for the text.
     */
    public static Paint createFillPaint(GraphicFactory viewport, DisplayModel zoomLevel) {
        final Paint paint = viewport.createPaint();
        paint.setColor(Color.RED);
        paint.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
        paint.setTextSize(zoomLevel.getScaleFactor() * 25);
        return paint;
    }
    
    /**
     * Draws the frame rate and counts this frame; the rate is recomputed
     * once more than a second has passed.
     */
    public void drawFps(Canvas canvas2d) {
        
        // While disabled, nothing is drawn and no frames are counted.
        if (!enabled)
            return;

        final long nowNanos = System.nanoTime();

        // Comparing a difference of nanoTime values, rather than the raw values, stays correct if
        // the counter wraps.
        if (nowNanos - lastTimeNanos > ONE_SECOND_NANOS) {
            // Example: 90 frames in 1.5 s gives 90 × 1e9 / 1.5e9 = 60.
            text = String.valueOf(Math.round((float) frameCount * ONE_SECOND_NANOS / (nowNanos - lastTimeNanos)));
            frameCount = 0;
            lastTimeNanos = nowNanos;
        }
        // The text position (20, 40) scales with the zoom level like the text size.
        final int x = (int) (20 * config.getScaleFactor());
        final int y = (int) (40 * config.getScaleFactor());
        // The outline is drawn first so the fill paints over it.
        canvas2d.drawText(text, x, y, strokePaint);
        canvas2d.drawText(text, x, y, fillPaint);
        ++frameCount;
    }
    
    /**
     * The number of nanoseconds in one second.
     */
    public static final long ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1L);
    
}
