package unnamed;

import org.oscim.backend.CanvasAdapter;
import org.oscim.utils.FastMath;

/**
 * Animates the engine's view: timed zooms about a pivot and flings. update() advances the running
 * animation one frame; a change made to the view from outside cancels it.
 */
public class SoftwareRenderer {
    public static final int NONE = 0, SCALE = 2, FLING = 16;

    public final RenderEngine engine;
    public final MapPosition current = new MapPosition();
    public final MapPosition start = new MapPosition();
    public final MapPosition end = new MapPosition();
    public int state = NONE;
    public float duration = 500;
    public long animEnd = -1;
    public Easing easing = Easing.LINEAR;
    public float pivotX, pivotY;
    public double velocityX, velocityY, scrollX, scrollY;

    public SoftwareRenderer(RenderEngine engine) {
        this.engine = engine;
    }

    /**
     * Zooms by scaleBy over duration ms, keeping the pivot (relative to the view centre) in place.
     * A zoom started while another runs scales from the running zoom's target.
     */
    public synchronized void animateZoom(long duration, double scaleBy, float pivotX, float pivotY) {
        MainThreadGuard.assertMainThread();
        engine.getRootNode().getMapPosition(current);
        double base = state == SCALE ? end.scale : current.scale;
        start.copyFrom(current);
        end.copyFrom(current);
        end.scale = FastMath.clamp(base * scaleBy, ViewBase.MIN_SCALE, ViewBase.MAX_SCALE);
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        begin(duration, SCALE, Easing.LINEAR);
    }

    /**
     * Moves the map by the fling velocity (px/s), clamped to the given bounds, slowing over 500 ms.
     * Velocities below about 45 px/s are ignored.
     */
    public synchronized void fling(float velocityX, float velocityY, int xmin, int xmax, int ymin, int ymax) {
        MainThreadGuard.assertMainThread();
        if (velocityX * velocityX + velocityY * velocityY < 2048) return;
        engine.getRootNode().getMapPosition(start);
        end.copyFrom(start);
        scrollX = 0;
        scrollY = 0;
        float flingFactor = 240 / CanvasAdapter.dpi;
        this.velocityX = FastMath.clamp(velocityX * flingFactor, xmin, xmax);
        this.velocityY = FastMath.clamp(velocityY * flingFactor, ymin, ymax);
        if (Double.isNaN(this.velocityX) || Double.isNaN(this.velocityY)) return;
        begin(500, FLING, Easing.SINE_OUT);
    }

    public void begin(float duration, int state, Easing easing) {
        current.copyFrom(start);
        this.state = state;
        this.duration = duration;
        this.animEnd = System.currentTimeMillis() + (long) duration;
        this.easing = easing;
        engine.requestFrame(true);
    }

    public void stopAnimation() {
        state = NONE;
        pivotX = 0;
        pivotY = 0;
    }

    public boolean hasPosition() {
        return state != NONE;
    }

    /** The position the running animation ends at. */
    public MapPosition getPosition() {
        return end;
    }

    /** Advances the running animation to the current time. */
    public void update() {
        if (state == NONE) return;
        long left = animEnd - System.currentTimeMillis();
        MapCamera view = engine.getRootNode();
        synchronized (view) {
            if (view.getMapPosition(current)) {
                // moved from outside the animator
                stopAnimation();
                return;
            }
            float adv = easing.interpolate(FastMath.clamp(1.0f - left / duration, 0, 1));
            step(view, adv);
            if (left <= 0) stopAnimation();
            if (view.getMapPosition(current) || state != NONE) engine.requestFrame(true);
        }
    }

    /** Applies the animation's progress adv (0..1) to the view. */
    public void step(MapCamera view, float adv) {
        if ((state & SCALE) != 0) {
            double scale = start.scale + (end.scale - start.scale) * Math.sqrt(adv);
            view.zoomAround((float) (scale / current.scale), pivotX, pivotY);
        }
        if ((state & FLING) != 0) {
            double a = Math.sqrt(adv);
            double dx = velocityX * a, dy = velocityY * a;
            if (dx != scrollX || dy != scrollY) {
                view.panBy((float) (dx - scrollX), (float) (dy - scrollY));
                scrollX = dx;
                scrollY = dy;
            }
        }
    }
}
