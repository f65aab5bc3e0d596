package unnamed;

import java.util.concurrent.TimeUnit;

/**
 * Define an overlay to show latest current fps.
 */
public class FpsOverlay {

    public boolean enabled;
    public long lastTimeNanos;
    public int frameCount;
    public String text;
    
    public final ky4 strokePaint;
    public final ky4 fillPaint;
    public final zz1 config;
    
    /**
     * Creates a fps overlay.
     */
    public FpsOverlay(h53 host, zz1 zoomLevel) {
        this.config = zoomLevel;
        this.strokePaint = createStrokePaint(host, zoomLevel);
        this.fillPaint = createFillPaint(host, zoomLevel);
    }

    /**
     * @return a base paint configured with the stroked style.
     */
    public static ky4 createStrokePaint(h53 viewport, zz1 zoomLevel) {
        final ky4 paint = viewport.o();
        paint.k(sj1.WHITE);
        paint.i(bh2.DEFAULT, ih2.BOLD);
        // Text size (25) and stroke width (2) scale with zoomLevel.F().
        paint.setTextSize(zoomLevel.F() * 25);
        paint.c(2 * zoomLevel.F());
        paint.o(k36.STROKE);
        return paint;
    }

    /**
     * @return a base paint configured with the fill style for the text.
     */
    public static ky4 createFillPaint(h53 viewport, zz1 zoomLevel) {
        final ky4 paint = viewport.o();
        paint.k(sj1.RED);
        paint.i(bh2.DEFAULT, ih2.BOLD);
        paint.setTextSize(zoomLevel.F() * 25);
        return paint;
    }
    
    /**
     * Draws the frame rate and counts this frame; the rate is recomputed
     * once more than a second has passed.
     */
    public void drawFps(g53 canvas2d) {
        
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
        final int x = (int) (20 * config.F());
        final int y = (int) (40 * config.F());
        // The outline is drawn first so the fill paints over it.
        canvas2d.c(text, x, y, strokePaint);
        canvas2d.c(text, x, y, fillPaint);
        ++frameCount;
    }
    
    /**
     * The number of nanoseconds in one second.
     */
    public static final long ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1L);
    
}
