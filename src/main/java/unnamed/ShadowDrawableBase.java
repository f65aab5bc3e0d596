package unnamed;

import android.graphics.drawable.Drawable;

public abstract class ShadowDrawableBase extends Drawable {
	/**
	 * About 0.7071, so the corner inset is about 0.2929 * stepSize. With stepSize 10, it adds
	 * about 2.93.
	 */
	public static final double cos45Degrees = Math.cos(Math.toRadians(45));

	/**
	 * Adds the corner inset (1 - cos 45°) * stepSize to side when the flag is set.
	 *
	 * @param side
	 *            Base length.
	 * @param stepSize
	 *            Value the corner inset is derived from.
	 * @param doNothing
	 *            When true the corner inset is added, otherwise side is returned unchanged.
	 * @return adjusted length
	 */
	public static float adjustForShadow(float side, float stepSize, boolean doNothing) {
		if (doNothing) {
			return (float) (side + ((1 - cos45Degrees) * stepSize));
		} else {
			return side;
		}
	}

	/**
	 * Same as {@link #adjustForShadow(float, float, boolean)} with side scaled by 1.5.
	 */
	public static float adjustForShadowScaled(float side, float stepSize, boolean doNothing) {
		if (doNothing) {
			// With side 10 and stepSize 10, this gives 15 + 2.93, about 17.93.
			return (float) (side*1.50f + ((1 - cos45Degrees) * stepSize));
		} else {
			return side*1.50f;
		}
	}

}
