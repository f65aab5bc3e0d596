/*
 * Drives a periodic waveform whose frequency varies along a 0..1 position axis. addPoint keeps
 * sorted positions with a frequency value for each. normalize must run after the last addPoint: it
 * rescales the values and fills cumulative, the running trapezoid integral. getValue evaluates the
 * selected shape at that integral plus a phase, and getDerivative gives its slope with respect to
 * position by the chain rule. setExpression chooses the shape, and shape 7 uses a curve built from
 * text.
 */
package unnamed;

import androidx.constraintlayout.core.motion.utils.MonotonicCurveFit;

import java.util.Arrays;

public class PiecewiseWaveform {
    public double[] positions = new double[0];
    public float[] values = new float[0];
    /**
     * With 2π, sine and cosine complete one period per unit of cycle, matching the shapes that use
     * % 1 or similar.
     */
    public double angularSpeed = 2.0 * Math.PI;
    public double[] cumulative;
    /**
     * Shape code read by getValue and getDerivative: 0 or unknown is sine, 1 square, 2 triangle, 3
     * rising saw, 4 falling saw, 5 cosine, 6 rounded bump, 7 custom curve.
     */
    public int waveform;
    public String expressionText;
    public MonotonicCurveFit expression;
    public boolean computed = false;

    /**
     * Inserts while keeping positions ascending. For [0, 1], adding 0.5 makes binarySearch return
     * -2, so index 1: the arrays grow to three, the tail shifts right by one and the result is [0,
     * 0.5, 1]. A duplicate position is inserted beside the existing one, so both stay.
     */
    public void addPoint(double position, float period) {
        int length = values.length + 1;
        int index = Arrays.binarySearch(this.positions, position);

        if (index < 0) {
            index = -index - 1;
        }
        this.positions = Arrays.copyOf(this.positions, length);
        this.values = Arrays.copyOf(this.values, length);
        // cumulative is replaced by zeros at each insert, so it is only valid again after
        // normalize.
        this.cumulative = new double[length];
        System.arraycopy(this.positions, index, this.positions, index + 1, length - index - 1);
        System.arraycopy(this.values, index, this.values, index + 1, length - index - 1);
        this.positions[index] = position;
        this.values[index] = period;

        this.computed = false;
    }

    public double getLinearValue(double position) {
        // Clamping inside (0, 1) keeps the search strictly between endpoint points at 0 and 1, so
        // interpolation has a point on each side.
        if (position <= 0.0D) {
            position = 1.0E-5D;
        } else if (position >= 1.0D) {
            position = 0.999999D;
        }

        int index = Arrays.binarySearch(this.positions, position);
        if (index > 0) {
            return this.values[index];
        } else if (index == 0) {
            return 0.0D;
        } else {
            // A negative result encodes the insertion point. upper is the first point past
            // position and lower the one before it, so positions must surround the clamped
            // position.
            int upper = -index - 1;
            int lower = -index - 2;
            float upperValue = this.values[upper];
            float lowerValue = this.values[lower];
            double upperPos = this.positions[upper];
            double lowerPos = this.positions[lower];
            double slope = (upperValue - lowerValue) / (upperPos - lowerPos);
            // Straight line through the two points. For positions [0, 1] with values [2, 4],
            // position 0.25 gives slope 2 and 0.25·2 + 2 = 2.5.
            return position * slope + (lowerValue - slope * lowerPos);
        }
    }

    /**
     * Returns the area under the piecewise-linear values from the first point up to position,
     * clamped to [0, 1]. An exact hit on a later point reads cumulative directly, and a hit on the
     * first point is 0.
     */
    public double getIntegral(double position) {
        if (position < 0.0D) {
            position = 0.0D;
        } else if (position > 1.0D) {
            position = 1.0D;
        }

        int index = Arrays.binarySearch(this.positions, position);
        if (index > 0) {
            return this.cumulative[index];
        } else if (index == 0) {
            return 0.0D;
        } else {
            int upper = -index - 1;
            int lower = -index - 2;
            float upperValue = this.values[upper];
            float lowerValue = this.values[lower];
            double upperPos = this.positions[upper];
            double lowerPos = this.positions[lower];
            double slope = (upperValue - lowerValue) / (upperPos - lowerPos);
            // Adds the exact integral of the line from lowerPos to position to the stored area up
            // to lower. With values [4, 4] on [0, 1], cumulative is [0, 4], and position 0.5 gives
            // 0 + 4·0.5 + 0 = 2.
            return this.cumulative[lower] + (lowerValue - slope * lowerPos) * (position - lowerPos)
                    + slope * (position * position - lowerPos * lowerPos) / 2.0D;
        }
    }

    public double getDerivative(double position, double phase, double offset) {
        // Along position, cycle grows at the rate getLinearValue gives, so each case multiplies
        // the shape's slope by that rate. The offset argument is added to it.
        phase += this.getIntegral(position);
        offset += this.getLinearValue(position);
        double speed;
        switch(this.waveform) {
            case 0:
            default:
                speed = this.angularSpeed;
                return offset * speed * Math.cos(speed * phase);
            case 1:
                return 0.0D;
            case 2:
                // The triangle's slope is ±4 per cycle, with the sign taken from the same shifted
                // phase that getValue uses for shape 2.
                return offset * 4.0D * Math.signum((phase * 4.0D + 3.0D) % 4.0D - 2.0D);
            case 3:
                return offset * 2.0D;
            case 4:
                return offset * (-2.0D);
            case 5:
                speed = this.angularSpeed;
                return speed * (-offset) * Math.sin(speed * phase);
            case 6:
                return offset * 4.0D * ((phase * 4.0D + 2.0D) % 4.0D - 2.0D);
            case 7:
                return this.expression.getSlope(phase % 1.0D, 0);
        }
    }

    public double getValue(double position, double phase) {
        // Maps position to cycles by integrating the frequency values, then adds phase. With the
        // cumulative above, position 0.5 and phase 0 give cycle 2 and sine returns sin(4π) = 0.
        double cycle = this.getIntegral(position) + phase;
        switch(this.waveform) {
            case 0:
            default:
                return Math.sin(cycle * this.angularSpeed);
            case 1:
                // +1 for the first half of each cycle and -1 for the second, and 0 exactly at the
                // half.
                return Math.signum(0.5D - cycle % 1.0D);
            case 2:
                // Starts at 0 and rises to 1 at a quarter cycle, 0 at half, -1 at three quarters:
                // cycle 0.25 gives 1 − |2 − 2| = 1.
                return 1.0D - Math.abs((cycle * 4.0D + 1.0D) % 4.0D - 2.0D);
            case 3:
                // Rises from 0 to 1 over the first half, then jumps to -1. Shape 4 on the next
                // case is its negation.
                return (cycle * 2.0D + 1.0D) % 2.0D - 1.0D;
            case 4:
                return 1.0D - (cycle * 2.0D + 1.0D) % 2.0D;
            case 5:
                return Math.cos(this.angularSpeed * cycle);
            case 6:
                // triangle is -1 at whole and half cycles and 0 at quarters, so the result is 0 at
                // whole and half cycles and peaks at 1 at quarters.
                double triangle = 1.0D - Math.abs(cycle * 4.0D % 4.0D - 2.0D);
                return 1.0D - triangle * triangle;
            case 7:
                return this.expression.getPos(cycle % 1.0D, 0);
        }
    }

    /**
     * Needs at least one addPoint, since cumulative is only allocated there. Values are scaled by
     * sum/area so that the new trapezoid area equals the old sum. For positions [0, 1] with values
     * [1, 1], the sum is 2 and the area 1, giving values [2, 2] and cumulative [0, 2].
     */
    public void normalize() {
        double sum = 0.0D;
        for (int i = 0; i < this.values.length; ++i) {
            sum += this.values[i];
        }

        double area = 0.0D;
        for (int i = 1; i < this.values.length; ++i) {
            float average = (this.values[i - 1] + this.values[i]) / 2.0F;
            area += (this.positions[i] - this.positions[i - 1]) * average;
        }

        for (int i = 0; i < this.values.length; ++i) {
            this.values[i] = (float) (this.values[i] * (sum / area));
        }

        this.cumulative[0] = 0.0D;

        // This running total is the table getIntegral reads, built from the already scaled values.
        for (int i = 1; i < this.values.length; ++i) {
            float average = (this.values[i - 1] + this.values[i]) / 2.0F;
            double width = this.positions[i] - this.positions[i - 1];
            this.cumulative[i] = this.cumulative[i - 1] + width * average;
        }

        this.computed = true;
    }

    /**
     * When expressionText is null the previously built curve is kept, and shape 7 needs one to
     * exist.
     */
    public void setExpression(int waveform, String expressionText) {
        this.waveform = waveform;
        this.expressionText = expressionText;
        if (expressionText != null) {
            this.expression = MonotonicCurveFit.buildWave(expressionText);
        }

    }

    @Override
    public String toString() {
        return "pos =" + Arrays.toString(this.positions) + " period=" + Arrays.toString(this.values);
    }
}
