/*
 * Static helpers that read and set a CompoundButton's button drawable, tint list and tint mode.
 * Each outer method forwards to a nested holder class: DrawableImpl for the drawable and TintImpl
 * for the tint. Those classes call the matching CompoundButton method directly, with no version
 * check or fallback, so every result, null included, comes straight from the widget.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

public abstract class CompoundButtonCompat
{
	public static Drawable getButtonDrawable(final CompoundButton button) {
		return CompoundButtonCompat.DrawableImpl.getButtonDrawable(button);
	}

	public static ColorStateList getButtonTintList(final CompoundButton compoundButton) {
		return CompoundButtonCompat.TintImpl.getButtonTintList(compoundButton);
	}

	public static PorterDuff.Mode getButtonTintMode(final CompoundButton compoundButton) {
		return CompoundButtonCompat.TintImpl.getButtonTintMode(compoundButton);
	}

	public static void setButtonTintList(final CompoundButton compoundButton, final ColorStateList list) {
		CompoundButtonCompat.TintImpl.setButtonTintList(compoundButton, list);
	}

	public static void setButtonTintMode(final CompoundButton compoundButton, final PorterDuff.Mode mode) {
		CompoundButtonCompat.TintImpl.setButtonTintMode(compoundButton, mode);
	}

	/**
	 * Holds only the drawable getter; the outer getButtonDrawable is its only caller here.
	 */
	public abstract static class DrawableImpl
	{
		public static Drawable getButtonDrawable(final CompoundButton compoundButton) {
			return compoundButton.getButtonDrawable();
		}
	}

	/**
	 * Plain pass-through for all four tint calls; setting a list or mode goes straight to the
	 * platform setter on the widget.
	 */
	public abstract static class TintImpl
	{
		public static ColorStateList getButtonTintList(final CompoundButton compoundButton) {
			return compoundButton.getButtonTintList();
		}

		public static PorterDuff.Mode getButtonTintMode(final CompoundButton compoundButton) {
			return compoundButton.getButtonTintMode();
		}

		public static void setButtonTintList(final CompoundButton compoundButton, final ColorStateList buttonTintList) {
			compoundButton.setButtonTintList(buttonTintList);
		}

		public static void setButtonTintMode(final CompoundButton compoundButton, final PorterDuff.Mode buttonTintMode) {
			compoundButton.setButtonTintMode(buttonTintMode);
		}
	}
}
