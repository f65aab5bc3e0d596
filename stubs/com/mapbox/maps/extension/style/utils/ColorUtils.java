// Plain stand-in for the Mapbox Maps SDK v10 (not served): ColorUtils, converts colour ints to style colours.
package com.mapbox.maps.extension.style.utils;

import android.graphics.Color;

import java.util.Locale;

public final class ColorUtils {
    public static final ColorUtils INSTANCE = new ColorUtils();

    private ColorUtils() {
    }

    /** Red, green and blue 0 to 255, alpha 0 to 1. */
    public float[] colorToRgbaArray(int color) {
        return new float[]{Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f};
    }

    public String colorToRgbaString(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %s)", Color.red(color), Color.green(color), Color.blue(color),
                Float.toString(Color.alpha(color) / 255f));
    }
}
