package unnamed;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

/**
 * This evaluator can be used to perform type interpolation between <code>Rect</code> values.
 */
public class RectEvaluator implements TypeEvaluator<Rect> {

    /**
     * When null, a new Rect is returned on every evaluate call. When non-null,
     * reusableRect is populated and returned on every evaluate call.
     */
    public Rect reusableRect;
    /**
     * Construct an RectEvaluator that produces interpolated values. Each call
     * to {@link #evaluate(float, Rect, Rect)} returns a new Rect
     * instance. Same as {@link #RectEvaluator(Rect)} passing null.
     */
    public RectEvaluator() {
    }

    /**
     * Constructs an RectEvaluator that modifies and returns mutableRect
     * in {@link #evaluate(float, Rect, Rect)} calls.
     */
    public RectEvaluator(Rect mutableRect) {
        this.reusableRect = mutableRect;
    }

    /**
     * This function returns the result of linearly interpolating the start and
     * end Rect values, with <code>fraction</code> representing the proportion between the start
     * and end values. The calculation is a simple parametric calculation on each of the
     * separate components in the Rect objects (left, right, top, and bottom).
     *
     * <p>If {@link #reusableRect} has been initialized previously, it will be returned with
     * interpolated values.</p>
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start Rect
     * @param endValue   The end Rect
     * @return A linear interpolation between the start and end values, given the
     * <code>fraction</code> parameter.
     */
    public Rect interpolate(float fraction, Rect startValue, Rect endValue) {
        // Each edge is interpolated on its own, and the int cast truncates toward zero. For
        // example, left 0 to 10 at fraction 0.55 gives 5. Fractions outside 0..1 extrapolate past
        // the end values.
        int left = startValue.left + (int) ((endValue.left - startValue.left) * fraction);
        int top = startValue.top + (int) ((endValue.top - startValue.top) * fraction);
        int right = startValue.right + (int) ((endValue.right - startValue.right) * fraction);
        int bottom = startValue.bottom + (int) ((endValue.bottom - startValue.bottom) * fraction);
        // With a shared reusableRect, the returned object is overwritten by the next call, so
        // callers that keep a result must copy it.
        if (reusableRect == null) {
            return new Rect(left, top, right, bottom);
        } else {
            reusableRect.set(left, top, right, bottom);
            return reusableRect;
        }
    }

    /**
     * Entry point for the animation framework; the result is exactly that of interpolate.
     */
    @Override
    public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
        return interpolate(fraction, startValue, endValue);
    }
}
