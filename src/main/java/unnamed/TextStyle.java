/*
 * Base for text styles holding color, size, padding, typeface and an enabled flag; defaults are
 * opaque black, 10 dp text converted to pixels, 5-unit padding and a null typeface.
 */
package unnamed;

import android.graphics.Typeface;

public abstract class TextStyle
{
	public boolean enabled = true;
	public int color;
	public float textSize; //relative to DPI
	public float paddingH;
	public float paddingV;
	public Typeface typeface;

	public TextStyle()
	{
		typeface = null;
		textSize = DensityUtils.dpToPx(10);
		// Padding stays a raw value, unlike textSize, which is converted from dp.
		paddingH = 5;
		paddingV = 5;
		color = 0xff000000;
	}

	public int getColor()
	{
		return color;
	}

	public float getTextSize()
	{
		return textSize;
	}

	public Typeface getTypeface()
	{
		return typeface;
	}

	public float getPaddingH()
	{
		return paddingH;
	}

	public float getPaddingV()
	{
		return paddingV;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

}
