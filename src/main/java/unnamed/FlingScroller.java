package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * <code>FlingScroller</code> computes scroll positions for a fling gesture,
 * similar to the OverScroller class, or for an interpolated scroll.
 */
public class FlingScroller {
	
	/** Indicates a fling is occurring */
	static final int FLING_MODE = 1;

	/** Interpolator used for non-fling scrolls */
	public final Interpolator interpolator;

	// Constants for fling physics

	/** Current friction value */
	public float friction;

	/**
	 * Deceleration used to approximate the current velocity when no fling
	 * is running
	 */
	public float deceleration;

	/**
	 * Display density in pixels per inch; deceleration and friction are
	 * multiplied by this
	 */
	public final float dpi;

	/** Current state of the animation */
	public int mode;

	/** Starting X position */
	public int startX;

	/** Starting Y position */
	public int startY;

	/** Flag indicating if the animation has completed */
	public boolean finished;

	/** Whether a new fling adds the velocity of a running one */
	public boolean flywheel;

	/** Number of milliseconds representing the start time */
	public long startTime;

	/** Interpolation table giving the fling distance over time */
	public static final float[] splineX = new float[101];

	/** Inverse interpolation table giving the time for a fling distance */
	public static final float[] splineY = new float[101];

	/** Static initializer for the interpolation arrays */
	static {
		// Both tables are filled by bisection on alpha = i/100; x_min and y_min carry over between
		// steps because the curves rise with alpha, so each search starts at the previous root.
		float x_min = 0.0F;
		float y_min = 0.0F;
		for (int i = 0; i < 100; i++) {
			float alpha = i / 100.0F;

			float x_max = 1.0F;
			float x, tx, coef;
			while (true) {
				x = x_min + (x_max - x_min) / 2.0F;
				coef = 3.0F * x * (1.0F - x);
				tx = coef * ((1.0F - x) * 0.175F + x * 0.35000002F) + x * x * x;

				if (Math.abs(tx - alpha) < 1.0E-5D)
					break;
				if (tx > alpha) {
					x_max = x;
				} else {
					x_min = x;
				}
			}
			// splineX[i] is the second cubic taken where the first equals i/100; splineY swaps the
			// two cubics, so the tables are inverse mappings.
			splineX[i] = (coef * ((1.0F - x) * 0.5F + x) + x * x * x);

			float y_max = 1.0F;
			float y, dy, coef2;
			while (true) {
				y = y_min + (y_max - y_min) / 2.0F;
				coef2 = 3.0F * y * (1.0F - y);
				dy = coef2 * ((1.0F - y) * 0.5F + y) + y * y * y;

				if (Math.abs(dy - alpha) < 1.0E-5d)
					break;
				if (dy > alpha) {
					y_max = y;
				} else {
					y_min = y;
				}
			}
			splineY[i] = (coef2 * ((1.0F - y) * 0.175F + y * 0.35000002F) + y * y * y);
		}

		// Entry 100 closes both tables at 1 so that index 99 can read index + 1.
		splineX[100] = 1.0F;
		splineY[100] = 1.0F;
	}

	/** Total fling duration */
	public int duration;

	/** Pixel distance to fling */
	public int distance;

	/** Initial velocity of the fling used to calculate physics */
	public float initialVelocity;

	/** Computed final X value */
	public int finalX;

	/** Current X value */
	public int currX;

	/** Computed final Y value */
	public int finalY;

	/** Current Y value */
	public int currY;

	/** Minimum X value */
	public int minX;

	/** Maximum X value */
	public int maxX;

	/** Minimum Y value */
	public int minY;

	/** Maximum Y value */
	public int maxY;

	/** Total X distance of a non-fling scroll */
	public float deltaX;

	/** Total Y distance of a non-fling scroll */
	public float deltaY;

	/** Current velocity */
	public float currVelocity;

	/** Precomputed exponent of the deceleration curve */
	public static float decayExponent = (float)(Math.log(0.78) / Math.log(0.9));

	/** Deceleration rate for flings for the spline physics */
	private static final float GRAVITY = 386.0878f;
	
	/** Additional friction multiple used on the final fling computations */
	private static final float SPLINE_FRICTION = 0.84f;
	


	/**
	 * Constructs a new scroller for the app's display
	 */
	public FlingScroller() {
		this(com.obdera.oruxmaps.Aplicacion.instance);
	}

	/**
	 * Constructs a new scroller
	 * @param context parent context
	 */
	public FlingScroller(Context context) {
		this(context, null);
	}
	
	/**
	 * Constructs a new scroller using the provided interpolator
	 * @param context parent context
	 * @param interpolator interpolator to use
	 */
	public FlingScroller(Context context, Interpolator interpolator) {
		this(context, interpolator, context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.HONEYCOMB);
	}

	/**
	 * Constructs a new scroller with the provided interpolator and flywheel behavior
	 * @param context parent context
	 * @param interpolator interpolator to use (null uses the default)
	 * @param flywheel true to use flywheel behavior
	 */
	public FlingScroller(Context context, Interpolator interpolator, boolean flywheel) {
		if (null == interpolator) {
			this.interpolator = new ViscousFluidInterpolator();
		} else {
			this.interpolator = interpolator;
		}

		this.finished = true;
		// A density of 2.0 gives dpi 320.
		this.dpi = context.getResources().getDisplayMetrics().density * 160.0f;

		// With friction 0.015 and dpi 320, deceleration is 386.0878 × 320 × 0.015 ≈ 1853.
		deceleration = physicalDistance(ViewConfiguration.getScrollFriction());
		this.friction = ViewConfiguration.getScrollFriction();
		this.flywheel = flywheel;
		// Fixed here: later setFriction calls never change it. At dpi 320 it is about 103780.
		splineFriction = physicalDistance(SPLINE_FRICTION);
	}
	
	/**
	 * Converts a friction value to a physical deceleration
	 * @param velocity input friction value
	 * @return physical deceleration
	 */
	public final float physicalDistance(float velocity) {
		return GRAVITY * dpi * velocity;
	}

	/**
	 * Query the flinger for the computed scroll positions
	 * @return true if the scroll animation is still animating and the state changed
	 */
	public boolean computeScrollOffset() {
		if (finished) {
			return false;
		}

		int timePassed = timePassed();
		// Reaching the duration snaps to the final position and still returns true once, so the
		// caller draws the last frame; a zero duration ends on the first call.
		if (timePassed >= duration) {
			this.currX = finalX;
			this.currY = finalY;
			finished = true;
			return true;
		}

		float distanceCoef = 1f;
		float velocityCoef = 0f;
		float timeCoef;

		switch (mode) {
		case FLING_MODE:
			timeCoef = (float) timePassed / duration;
			// Linear lookup between neighbouring entries. For example, timeCoef 0.425 reads
			// splineX[42] and splineX[43].
			final int index = (int) (100 * timeCoef);

			if (index >= 0 && index < 100) {
				final float t_inf = index / 100.0f;
				final float t_sup = (index + 1) / 100.0f;
				final float d_inf = splineX[index];
				final float d_sup = splineX[index + 1];
				velocityCoef = (d_sup - d_inf) / (t_sup - t_inf);
				distanceCoef = d_inf + (timeCoef - t_inf) * velocityCoef;
			}

			// velocityCoef is distance per unit of normalised time, so dividing by the duration in
			// ms and multiplying by 1000 gives pixels per second.
			currVelocity = velocityCoef * distance / duration * 1000.0f;
			this.currX = startX + Math.round(distanceCoef * (finalX - startX));
			// Pin to minX <= currX <= maxX
			this.currX = Math.min(currX, maxX);
			this.currX = Math.max(currX, minX);

			this.currY = startY + Math.round(distanceCoef * (finalY - startY));
			// Pin to minY <= currY <= maxY
			this.currY = Math.min(currY, maxY);
			this.currY = Math.max(currY, minY);

			// Both axes can reach their targets before the duration runs out, which ends the fling
			// early.
			if (currX == finalX && currY == finalY) {
				finished = true;
			}

			break;
		case 0:
			// Mode 0 reads invDuration, deltaX and deltaY straight from the fields; fling never
			// sets them.
			final float progress = (float) timePassed * invDuration;
			final float sc = interpolator.getInterpolation(progress);
			this.currX = startX + Math.round(sc * deltaX);
			this.currY = startY + Math.round(sc * deltaY);
			break;
		default:
			break;
		}

		return true;
	}
	
	/** Computes the adjusted friction for the spline fling calculations */
	public float splineFriction;

	/** Reciprocal of the duration of a non-fling scroll */
	public float invDuration;

	/**
	 * Start scrolling based on a fling gesture. The distance travelled will
	 * depend on the initial velocity of the fling.
	 *
	 * @param startX Initial point of the scroll (X)
	 * @param startY Initial point of the scroll (Y)
	 * @param velocityX Initial velocity of the fling (X) measured in pixels per second.
	 * @param velocityY Initial velocity of the fling (Y) measured in pixels per second.
	 * @param minX Minimum X value. The scroller will not scroll past this point.
	 * @param maxX Maximum X value. The scroller will not scroll past this point.
	 * @param minY Minimum Y value. The scroller will not scroll past this point.
	 * @param maxY Maximum Y value. The scroller will not scroll past this point.
	 */
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
			int maxY) {
		// A running fling adds its speed only when both axes keep their sign, split along the old
		// start-to-final direction.
		if (flywheel && !finished) {
			final float oldVelocity = getCurrentVelocity();
			final float dx = (finalX - this.startX);
			final float dy = (finalY - this.startY);
			final float hyp = (float)Math.hypot(dx, dy);
			final float oldVelocityX = dx / hyp * oldVelocity;
			final float oldVelocityY = dy / hyp * oldVelocity;
			if (Math.signum(velocityX) == Math.signum(oldVelocityX)
					&& Math.signum(velocityY) == Math.signum(oldVelocityY)) {
				velocityX += oldVelocityX;
				velocityY += oldVelocityY;
			}
		}
		mode = FLING_MODE;
		finished = false;

		// Duration and distance come from the combined speed, then are split per axis by coeffX
		// and coeffY.
		final float velocity = (float) Math.hypot(velocityX, velocityY);
		initialVelocity = velocity;
		duration = getSplineFlingDuration(velocity);
		startTime = AnimationUtils.currentAnimationTimeMillis();
		this.startX = startX;
		this.startY = startY;

		// Zero velocity makes getSplineDeceleration return negative infinity, so distance and
		// duration are both 0 and the fling ends at startX, startY.
		final float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
		final float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;

		final double totalDistance = getSplineFlingDistance(velocity);
		// velocity comes from hypot and is never negative, so distance is never negative.
		distance = (int) (totalDistance * Math.signum(velocity));

		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;

		// Clamping the target shortens the travel but not the duration, so a clamped fling moves
		// more slowly over the same time.
		finalX = startX + (int) Math.round(totalDistance * coeffX);
		// Pin to minX <= finalX <= maxX
		finalX = Math.min(finalX, this.maxX);
		finalX = Math.max(finalX, this.minX);

		finalY = startY + (int) Math.round(totalDistance * coeffY);
		// Pin to minY <= finalY <= maxY
		finalY = Math.min(finalY, this.maxY);
		finalY = Math.max(finalY, this.minY);
	}
	
	/** Total duration of the running fling, in ms */
	public int getDuration() {
		return duration;
	}

	/**
	 * Moves to the position reached after the given fraction (0..1) of the fling's duration, as an
	 * animation frame hands it over
	 */
	public void update(float fraction) {
		startTime = AnimationUtils.currentAnimationTimeMillis() - (long) (fraction * duration);
		computeScrollOffset();
	}

	/**
	 * Finishes the scroller
	 * @param finished input flag for finished
	 */
	public final void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * Returns the current velocity
	 * @return current velocity
	 */
	public float getCurrentVelocity() {
		// Outside a fling, speed decays linearly; timePassed is in ms, so this subtracts half the
		// deceleration per elapsed second.
		return mode == FLING_MODE ? currVelocity : initialVelocity
				- deceleration * timePassed() / 2000.0f;
	}

	/**
	 * Returns the current X offset in the scroll
	 * @return X offset
	 */
	public final int getCurrX() {
		return currX;
	}

	/**
	 * Returns the current Y offset in the scroll
	 * @return Y offset
	 */
	public final int getCurrY() {
		return currY;
	}

	/**
	 * Returns the spline deceleration value
	 * @param velocity input velocity
	 * @return spline deceleration value
	 */
	public final double getSplineDeceleration(float velocity) {
		// Example: velocity 1000, friction 0.015, dpi 320 gives ln(0.35 × 1000 / 1556.7) ≈ -1.49.
		return Math.log(INFLEXION * Math.abs(velocity) / (friction * splineFriction));
	}

	/** Compensating constant for friction */
	private static final float INFLEXION = 0.35f;

	/**
	 * Returns the spline fling distance
	 * @param velocity input velocity
	 * @return fling distance
	 */
	public final double getSplineFlingDistance(float velocity) {
		final double l = getSplineDeceleration(velocity);
		final double decelMinusOne = decayExponent - 1.0;
		// decayExponent is about 2.358, so the factor is about 1.736; in the example, distance ≈
		// 1556.7 × e^-2.59 ≈ 117 px.
		return friction * splineFriction * Math.exp(decayExponent / decelMinusOne * l);
	}

	/**
	 * Returns the spline fling duration
	 * @param velocity input velocity
	 * @return fling duration
	 */
	public final int getSplineFlingDuration(float velocity) {
		final double l = getSplineDeceleration(velocity);
		final double decelMinusOne = decayExponent - 1.0;
		// Same example: 1000 × e^(-1.49 / 1.358) ≈ 333 ms.
		return (int) (1000.0 * Math.exp(l / decelMinusOne));
	}

	/**
	 * Returns true if scroller is finished
	 * @return true if finished
	 */
	public final boolean isFinished() {
		return finished;
	}

	/**
	 * Sets the friction value
	 * @param f friction value
	 */
	public final void setFriction(float f) {
		// splineFriction keeps its constructor value; only friction and deceleration follow f.
		deceleration = physicalDistance(f);
		this.friction = f;
	}

	/**
	 * Returns the amount of time passed
	 * @return amount of time passed
	 */
	public int timePassed() {
		// Uses the same animation clock as startTime; the long difference is cast to int.
		return (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
	}
	
	/**
	 * <code>ViscousFluidInterpolator</code>.
	 * <p/>
	 * Interpolator that simulates a viscous fluid.
	 */
	public static class ViscousFluidInterpolator implements Interpolator {

		/**
		 * Constructor
		 */
		public ViscousFluidInterpolator() {
		}

		/** Constant used to scale the entered value */
		private static final float SCALE = 8.0f;

		/** Static Viscous Fluid normalize constant */
		public static final float normalize;

		/** Viscous Fluid interpolation offset */
		public static final float offset;

		/** Static initializer */
		static {
			// normalize scales applyCurve(1) to 1, so offset is zero up to float rounding and
			// input 1 maps to 1.
			normalize = 1.0f / applyCurve(1.0f);
			offset = 1.0f - normalize * applyCurve(1.0f);
		}

		/**
		 * Applies a variation of the viscous interpolation
		 * @param x input value
		 * @return viscous interpolated value
		 */
		public static float applyCurve(float x) {
			x *= SCALE;
			if (x < 1.0f) {
				// The branches meet at x = 1 (input 0.125), both giving e^-1 ≈ 0.36788; 0.63212055
				// is 1 − e^-1, so the curve nears 1 as x grows.
				x -= (1.0F - (float) Math.exp(-x));
			} else {
				final float start = 0.36787945f;
				x = start + (1.0F - (float) Math.exp(1.0f - x)) * 0.63212055f;
			}
			return x;
		}

		/**
		 * Get the viscous interpolator scaling
		 * @param input input value
		 * @return viscous fluid scaling
		 */
		@Override
		public float getInterpolation(float input) {
			final float interpolated = normalize * applyCurve(input);
			// Offset is added only to positive values, so input 0 stays 0.
			if (interpolated > 0) {
				return interpolated + offset;
			}
			return interpolated;
		}
	}
}
