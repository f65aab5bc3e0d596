package unnamed;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public abstract class ColorUtils2 {

    /**
     * White for dark colours and black for light ones, for outlines and text that must stand out
     * against the colour.
     */
    public static int contrastColor(int color) {
        return ColorUtils.calculateLuminance(color | 0xFF000000) < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The colour with its red, green and blue inverted and its alpha kept.
     */
    public static int inverse(int color) {
        return (color & 0xFF000000) | (~color & 0x00FFFFFF);
    }
}
