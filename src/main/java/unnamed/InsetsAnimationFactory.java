/*
 * Builds a platform WindowInsetsAnimation from an insets type mask, an interpolator and a duration
 * in milliseconds.
 */
package unnamed;

import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

public abstract class InsetsAnimationFactory {
    public static WindowInsetsAnimation create(int typeMask, Interpolator interpolator, long durationMs) {
        return new WindowInsetsAnimation(typeMask, interpolator, durationMs);
    }
}
