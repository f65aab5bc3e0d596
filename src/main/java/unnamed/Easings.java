/*
 * Maps elapsed animation time to an eased progress value. interpolate turns two timestamps and a
 * duration into elapsed time t and normalized time tn. It then dispatches on EasingType to one
 * curve, always with start b = 0 and change c = 1, and clamps the result to [0, 1]. Every curve
 * takes (progress, t, b, c, d). linear reads only progress, easeOutExpo reads progress and
 * compares t with d, and the rest ignore progress and rescale t by d themselves.
 */
package unnamed;

import org.oscim.utils.FastMath;

public abstract class Easings {
    // progress: normalized time, t: elapsed time, b: start value, c: change in value, d: duration
    public static float easeInOutCubic(float progress, float t, float b, float c, float d) {
        // Dividing by half the duration puts t in [0, 2): the first half accelerates and the
        // second mirrors it. Example: t = 250, d = 1000 gives t = 0.5, then 0.5 * 0.125 = 0.0625.
        t /= d / 2f;
        if (t < 1f) return c / 2f * t * t * t + b;
        t -= 2f;
        return ((c / 2f) * ((t * t * t) + 2f)) + b;
    }

    public static float interpolate(long t1, long t2, float durationMs, EasingType type) {
        long t = t2 - t1;
        // Past the duration the result is 1 without evaluating a curve. A negative t (t2 before
        // t1) still goes through a curve and relies on the final clamp.
        if (t > durationMs) return 1f;
        float tn = t / durationMs;
        float p = 0;
        switch (type) {
            case LINEAR:
                p = linear(tn, t, 0f, 1f, durationMs);
                break;
            case SINE_INOUT:
                p = easeInOutSine(tn, t, 0f, 1f, durationMs);
                break;
            case SINE_IN:
                p = easeInSine(tn, t, 0f, 1f, durationMs);
                break;
            case SINE_OUT:
                p = easeOutSine(tn, t, 0f, 1f, durationMs);
                break;
            case EXPO_OUT:
                p = easeOutExpo(tn, t, 0f, 1f, durationMs);
                break;
            case QUAD_INOUT:
                p = easeInOutQuad(tn, t, 0f, 1f, durationMs);
                break;
            case CUBIC_INOUT:
                p = easeInOutCubic(tn, t, 0f, 1f, durationMs);
                break;
            case QUART_INOUT:
                p = easeInOutQuart(tn, t, 0f, 1f, durationMs);
                break;
            case QUINT_INOUT:
                p = easeInOutQuint(tn, t, 0f, 1f, durationMs);
                break;
        }
        return FastMath.clamp(p, 0f, 1f);
    }

    public static float easeOutExpo(float progress, float t, float b, float c, float d) {
        // The t == d case returns exactly b + c, because the exponential only approaches it:
        // progress 0.5 gives 1 - 2^-5 = 0.96875.
        return (t == d) ? b + c : b + c * (float) (-Math.pow(2, progress * -10f) + 1);
    }

    public static float linear(float progress, float t, float b, float c, float d) {
        return c * progress + b;
    }

    public static float easeInOutQuad(float progress, float t, float b, float c, float d) {
        t /= (d / 2);
        if (t < 1) return (c / 2 * t * t) + b;
        // --t shifts the second half to [0, 1) before the quadratic: t = 1.5 becomes 0.5, giving
        // -0.5 * (0.5 * -1.5 - 1) = 0.875.
        return (-c / 2) * ((--t) * (t - 2) - 1) + b;
    }

    public static float easeInOutQuart(float progress, float t, float b, float c, float d) {
        t /= d / 2;
        if (t < 1) return c / 2 * t * t * t * t + b;
        t -= 2;
        return -c / 2 * (t * t * t * t - 2) + b;
    }

    public static float easeInOutQuint(float progress, float t, float b, float c, float d) {
        t /= d / 2;
        if (t < 1) return c / 2 * t * t * t * t * t + b;
        t -= 2;
        return c / 2 * ((t * t * t * t * t) + 2f) + b;
    }

    public static float easeInSine(float progress, float t, float b, float c, float d) {
        return -c * (float) Math.cos(t / d * (Math.PI / 2)) + c + b;
    }

    public static float easeInOutSine(float progress, float t, float b, float c, float d) {
        return -c / 2 * (float) (Math.cos(Math.PI * t / d) - 1) + b;
    }

    public static float easeOutSine(float progress, float t, float b, float c, float d) {
        return c * (float) Math.sin(t / d * (Math.PI / 2)) + b;
    }

    public enum EasingType {LINEAR, SINE_INOUT, SINE_IN, SINE_OUT, EXPO_OUT, QUAD_INOUT, CUBIC_INOUT, QUART_INOUT, QUINT_INOUT}
}
