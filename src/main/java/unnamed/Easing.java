/*
 * Maps a progress value t, meant to lie in [0, 1], onto an eased value through one abstract
 * method, and offers shared stateless presets as static fields. Most families come as an ease-in
 * curve, an ease-out curve equal to 1 - in(1 - t), and an in-out curve split at t = 0.5. The In
 * and Out subclasses extend their family's InOut class only to reuse its parameter fields and
 * constructor. Only SMOOTH_STEP clamps its result; the other curves return whatever their formula
 * gives for t outside [0, 1].
 */
package unnamed;

/**
 * Interpolation between start (0.0) and end (1.0).
 *
 */
public abstract class Easing {

    /**
     * Returns the interpolated the value between the end points at the provided
     * normalized value.
     *
     * @param t An element from the domain [0.0, 1.0]
     * @return The interpolated value.
     */
    public abstract float interpolate(float t);

    public static final Easing LINEAR = new Easing() {
        @Override
        public float interpolate(final float t) {
            return t;
        }

    };

    public static final Easing SMOOTH_STEP = new Easing() {
        @Override
        public float interpolate(final float t) {
            // Evaluates 6t^5 - 15t^4 + 10t^3 in nested form; t = 0.5 gives 0.125 * (0.5 * (3 - 15)
            // + 10) = 0.5.
            return MathUtil.clamp(t * t * t * (t * (t * 6 - 15) + 10), 0, 1);
        }

    };

    public static final PowerInOut QUAD_IN_OUT = new PowerInOut(2);
    public static final PowerIn QUAD_IN = new PowerIn(2);
    public static final PowerOut QUAD_OUT = new PowerOut(2);

    public static final PowerInOut CUBIC_IN_OUT = new PowerInOut(3);
    public static final PowerIn CUBIC_IN = new PowerIn(3);
    public static final PowerOut CUBIC_OUT = new PowerOut(3);

    public static final PowerInOut QUART_IN_OUT = new PowerInOut(4);
    public static final PowerIn QUART_IN = new PowerIn(4);
    public static final PowerOut QUART_OUT = new PowerOut(4);

    public static final PowerInOut QUINT_IN_OUT = new PowerInOut(5);
    public static final PowerIn QUINT_IN = new PowerIn(5);
    public static final PowerOut QUINT_OUT = new PowerOut(5);

    public static final Easing SINE_IN_OUT = new Easing() {
        @Override
        public float interpolate(final float t) {
            // The float constant is π, so t = 0 gives 0.5 * (1 - cos 0) = 0 and t = 1 gives 0.5 *
            // (1 - cos π) = 1.
            return 0.5f * (1 - MathUtil.cos(t * 3.1415927f));
        }
    };

    public static final Easing SINE_IN = new Easing() {
        @Override
        public float interpolate(final float t) {
            return 1 - MathUtil.cos(t * 3.1415927f / 2);
        }
    };

    public static final Easing SINE_OUT = new Easing() {
        @Override
        public float interpolate(final float t) {
            return MathUtil.sin(t * 3.1415927f / 2);
        }
    };

    public static final Easing EXPO_IN_OUT = new ExpoInOut(2, 10);
    public static final Easing EXPO_IN = new ExpoIn(2, 10);
    public static final Easing EXPO_OUT = new ExpoOut(2, 10);

    public static final Easing EXPO_IN_OUT_SOFT = new ExpoInOut(2, 5);
    public static final Easing EXPO_IN_SOFT = new ExpoIn(2, 5);
    public static final Easing EXPO_OUT_SOFT = new ExpoOut(2, 5);

    public static final Easing CIRC_IN_OUT = new Easing() {
        @Override
        public float interpolate(final float t) {
            // Each half is a quarter circle scaled to half height; t = 0.5 gives 0.5 * (1 -
            // sqrt(0)) = 0.5 from this branch.
            if (t <= 0.5f) return 0.5f * (1 - (float) Math.sqrt(1 - t * t * 4));
            return 0.5f * ((float) Math.sqrt(1 - ((t - 1) * (t - 1) * 4)) + 1);
        }
    };

    public static final Easing CIRC_IN = new Easing() {
        @Override
        public float interpolate(final float t) {
            // Math.sqrt returns NaN for negative input, so this curve yields NaN once |t| exceeds
            // 1.
            return 1 - (float) Math.sqrt(1 - t * t);
        }
    };

    public static final Easing CIRC_OUT = new Easing() {
        @Override
        public float interpolate(final float t) {
            return (float) Math.sqrt(1 - (t - 1) * (t - 1));
        }
    };

    /**
     * ELASTIC_IN and ELASTIC_OUT are typed as ElasticInOut but hold the In and Out subclasses,
     * whose interpolate overrides apply.
     */
    public static final ElasticInOut ELASTIC_IN_OUT = new ElasticInOut(2, 10);
    public static final ElasticInOut ELASTIC_IN = new ElasticIn(2, 10);
    public static final ElasticInOut ELASTIC_OUT = new ElasticOut(2, 10);

    /**
     * BackInOut doubles its argument, so this preset works with an overshoot of 3, while BACK_IN
     * and BACK_OUT use 2.
     */
    public static final Easing BACK_IN_OUT = new BackInOut(1.5f);
    public static final Easing BACK_IN = new BackIn(2);
    public static final Easing BACK_OUT = new BackOut(2);

    public static final Easing BOUNCE_IN_OUT = new BounceInOut(4);
    public static final Easing BOUNCE_IN = new BounceIn(4);
    /**
     * Bounce itself is the ease-out curve, so the out preset needs no separate subclass.
     */
    public static final Easing BOUNCE_OUT = new Bounce(4);

    public static class PowerInOut extends Easing {
        public final int exponent;

        public PowerInOut(final int exponent) {
            this.exponent = exponent;
        }

        @Override
        public float interpolate(final float t) {
            if (t <= 0.5f) return 0.5f * (float) Math.pow(t * 2, exponent);
            // Mirrors the first half about (0.5, 0.5). Because (t - 1) * 2 is negative here, even
            // exponents need the sign flip: exponent 2 at t = 0.75 gives 0.5 * 0.25 * -1 + 1 =
            // 0.875, and exponent 3 gives 0.5 * -0.125 + 1 = 0.9375.
            return 0.5f * (float) Math.pow((t - 1) * 2, exponent) * (exponent % 2 == 0 ? -1 : 1) + 1;
        }
    }

    public static class PowerIn extends PowerInOut {

        public PowerIn(final int exponent) {
            super(exponent);
        }

        @Override
        public float interpolate(final float t) {
            return (float) Math.pow(t, exponent);
        }
    }

    public static class PowerOut extends PowerInOut {

        public PowerOut(final int exponent) {
            super(exponent);
        }

        @Override
        public float interpolate(final float t) {
            // Same sign flip as PowerInOut; exponent 2 at t = 0.5 gives -0.25 + 1 = 0.75.
            return (float) Math.pow(t - 1, exponent) * (exponent % 2 == 0 ? -1 : 1) + 1;
        }
    }

    public static class ExpoInOut extends Easing {
        public final float base;
        public final float steepness;
        public final float lowOffset;
        public final float scale;

        public ExpoInOut(float base, float steepness) {
            this.base = base;
            this.steepness = steepness;
            // lowOffset is the raw curve value at t = 0, which is base^-steepness (1/1024 for 2
            // and 10). Subtracting it and multiplying by scale stretches the range so the ends
            // land on exactly 0 and 1.
            this.lowOffset = (float) Math.pow(base, -steepness);
            this.scale = 1f / (1 - lowOffset);
        }

        @Override
        public float interpolate(float t) {
            float output;
            if (t <= .5f) {
                // At t = 0 this gives lowOffset, hence 0. At t = 0.5 it gives base^0 = 1, hence (1
                // - lowOffset) * scale = 1, which halves to 0.5.
                output = (float) Math.pow(base, steepness * ((t * 2) - 1));
                output = (output - lowOffset) * scale;
            } else {
                output = (float) Math.pow(base, -steepness * ((t * 2) - 1));
                // Mirror of the first branch: t = 1 again gives lowOffset, so 2 - 0 halves to 1.
                output = 2 - (output - lowOffset) * scale;
            }
            return output * 0.5f;
        }
    }

    public static class ExpoIn extends ExpoInOut {

        public ExpoIn(float base, float steepness) {
            super(base, steepness);
        }

        @Override
        public float interpolate(float t) {
            // Same normalization as ExpoInOut without the halving: t = 0 maps to 0 and t = 1 to (1
            // - lowOffset) * scale = 1.
            return ((float) Math.pow(base, steepness * (t - 1)) - lowOffset) * scale;
        }
    }

    public static class ExpoOut extends ExpoInOut {

        public ExpoOut(float base, float steepness) {
            super(base, steepness);
        }

        @Override
        public float interpolate(float t) {
            return 1 - ((float) Math.pow(base, -steepness * t) - lowOffset) * scale;
        }
    }

    public static class ElasticInOut extends Easing {
        public final float base;
        public final float steepness;

        public ElasticInOut(float base, float steepness) {
            this.base = base;
            this.steepness = steepness;
        }

        @Override
        public float interpolate(float t) {
            if (t <= 0.5f) {
                t *= 2;
                // The sine runs at a fixed 20 radians per unit of the rescaled t. Base and
                // steepness shape only the exponential envelope, which equals 1 at rescaled t = 1,
                // and the 0.5 fits this half into half the output range.
                return (float) Math.pow(base, steepness * (t - 1)) * MathUtil.sin(t * 20) * 1.0955f * 0.5f;
            } else {
                // Runs the first-half formula on the mirrored time and subtracts from 1, so the
                // curve satisfies f(t) = 1 - f(1 - t) across the two halves.
                t = 1 - t;
                t *= 2;
                return 1 - ((float) Math.pow(base, steepness * (t - 1)) * MathUtil.sin(t * 20) * 1.0955f * 0.5f);
            }
        }
    }

    public static class ElasticIn extends ElasticInOut {

        public ElasticIn(float base, float steepness) {
            super(base, steepness);
        }

        @Override
        public float interpolate(float t) {
            // The sine factor is 0 at t = 0, so the curve starts at exactly 0.
            return ((float) Math.pow(base, steepness * (t - 1))) * MathUtil.sin(t * 20) * 1.0955f;
        }
    }

    public static class ElasticOut extends ElasticInOut {

        public ElasticOut(float base, float steepness) {
            super(base, steepness);
        }

        @Override
        public float interpolate(float t) {
            t = 1 - t;
            return 1 - (((float) Math.pow(base, steepness * (t - 1))) * MathUtil.sin(t * 20) * 1.0955f);
        }

    }

    public static class BackInOut extends Easing {
        public final float overshoot;

        public BackInOut(final float overshoot) {
            // Stores twice the given overshoot; every formula below reads the doubled value.
            this.overshoot = overshoot * 2f;
        }

        @Override
       public  float interpolate(float t) {
            if (t <= 0.5f) {
                t *= 2;
                // Half of the BackIn shape on t doubled; t = 0.5 gives 1 * ((overshoot + 1) -
                // overshoot) / 2 = 0.5.
                return t * t * ((overshoot + 1) * t - overshoot) / 2;
            } else {
                t = (t - 1) * 2;
                // Here (t - 1) * 2 lies in [-1, 0]. At t = 0.5 it is -1, giving (-(overshoot + 1)
                // + overshoot) / 2 + 1 = 0.5, which matches the first branch.
                return t * t * ((overshoot + 1) * t + overshoot) / 2 + 1;
            }
        }
    }

    public static class BackIn extends Easing {
        public final float overshoot;

        public BackIn(final float overshoot) {
            this.overshoot = overshoot;
        }

        @Override
       public  float interpolate(float t) {
            // Dips below 0 while t < overshoot / (overshoot + 1); with overshoot 2, t = 0.5 gives
            // 0.25 * (1.5 - 2) = -0.125.
            return t * t * ((overshoot + 1) * t - overshoot);
        }
    }

    public static class BackOut extends Easing {
        public final float overshoot;

        public BackOut(final float overshoot) {
            this.overshoot = overshoot;
        }

        @Override
        public  float interpolate(float t) {
            t = t - 1;
            // Mirror of BackIn that rises above 1; overshoot 2 at t = 0.5 gives 0.25 * (3 * -0.5 +
            // 2) + 1 = 1.125.
            return t * t * ((overshoot + 1) * t + overshoot) + 1;
        }
    }

    public static class Bounce extends Easing {
        /**
         * For each arc, heights holds how far the value drops below 1, and widths holds the span
         * of t the arc covers.
         */
        public final float[] heights;
        public final float[] widths;

        public Bounce(final int bounces) {
            // Only 2 to 5 bounces have width and height tables; other counts throw before any
            // array is built.
            if (bounces < 2 || bounces > 5) {
                throw new IllegalArgumentException("bounces cannot be < 2 or > 5: " + bounces);
            }
            widths = new float[bounces];
            heights = new float[bounces];
            heights[0] = 1;
            switch (bounces) {
                case 2:
                    widths[0] = 0.6f;
                    widths[1] = 0.4f;
                    heights[1] = 0.33f;
                    break;
                case 3:
                    widths[0] = 0.4f;
                    widths[1] = 0.4f;
                    widths[2] = 0.2f;
                    heights[1] = 0.33f;
                    heights[2] = 0.1f;
                    break;
                case 4:
                    widths[0] = 0.34f;
                    widths[1] = 0.34f;
                    widths[2] = 0.2f;
                    widths[3] = 0.15f;
                    heights[1] = 0.26f;
                    heights[2] = 0.11f;
                    heights[3] = 0.03f;
                    break;
                case 5:
                    widths[0] = 0.3f;
                    widths[1] = 0.3f;
                    widths[2] = 0.2f;
                    widths[3] = 0.1f;
                    widths[4] = 0.1f;
                    heights[1] = 0.45f;
                    heights[2] = 0.3f;
                    heights[3] = 0.15f;
                    heights[4] = 0.06f;
                    break;
            }
            // The first width is doubled because interpolate starts half a width into it, so t = 0
            // lands on that arc's lowest point, 1 - heights[0] = 0.
            widths[0] *= 2;
        }

        @Override
        public float interpolate(float t) {
            // Shifts t by half the first width, then subtracts widths one by one until test fits
            // inside an arc, which supplies width and height.
            float test = t + widths[0] / 2;
            float height = 0, width = 0;
            for (int i = 0, n = widths.length; i < n; i++) {
                width = widths[i];
                if (test <= width) {
                    height = heights[i];
                    break;
                }
                test -= width;
            }
            t = test / width;
            float z = 4 / width * height * t;
            // Simplifies to 1 - 4 * height * t * (1 - t), with t the position inside the arc. With
            // 4 bounces, t = 0 gives test 0.34 in width 0.68, local t 0.5, result 0. If test
            // passes every width, height stays 0 and the result is 1.
            return 1 - (z - z * t) * width;
        }
    }

    public static class BounceIn extends Bounce {

        public BounceIn(final int bounces) {
            super(bounces);
        }

        @Override
        public float interpolate(float t) {
            return 1 - super.interpolate(1 - t);
        }
    }

    public static class BounceInOut extends Bounce {

        public BounceInOut(final int bounces) {
            super(bounces);
        }

        @Override
        public float interpolate(float t) {
            // Both halves feed mirrored or shifted time into bounceOut; t = 0.5 gives bounceOut(0)
            // = 0, so either branch returns 0.5.
            if (t <= 0.5f) return (1 - bounceOut(1 - t * 2)) / 2;
            return bounceOut(t * 2 - 1) / 2 + 0.5f;
        }

        /**
         * Like Bounce.interpolate, but on the first half arc (test < widths[0]) it returns the
         * straight line t / (widths[0] / 2) instead of the parabola. With 4 bounces, t = 0.17
         * gives 0.5, and the line reaches 1 where the parabola also gives 1.
         */
        public final float bounceOut(float t) {
            float test = widths[0] / 2 + t;
            if (test < widths[0]) {
                return test / (widths[0] / 2) - 1;
            } else {
                return super.interpolate(t);
            }
        }
    }

}
