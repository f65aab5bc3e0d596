/*
 * Linear interpolation through evenly spaced samples: input from 0 to 1 maps onto values, and
 * inputs at or beyond either end return exactly 0 or 1.
 */
package unnamed;

import android.view.animation.Interpolator;

public abstract class PiecewiseInterpolator implements Interpolator {
    public final float[] values;
    public final float step;

    public PiecewiseInterpolator(float[] values) {
        this.values = values;
        step = 1.0F / (values.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1.0F) {
            return 1.0F;
        } else if (input <= 0.0F) {
            return 0.0F;
        }

        // Example: five values give step 0.25, so input 0.6 gives idx 2 and diff 0.4, returning
        // values[2] plus 0.4 of the gap to values[3].
        int idx = Math.min((int) (input * (values.length - 1)), values.length - 2);
        float diff = (input - (idx * step)) / step;
        float y1 = values[idx];
        float y2 = values[idx + 1];
        return y1 + (diff * (y2 - y1));
    }
}
