/*
 * Writes the given color space into the decode options' outColorSpace field.
 */
package unnamed;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;

public abstract class BitmapColorSpaces {
    public static void setColorSpace(BitmapFactory.Options opt, ColorSpace colorSpace) {
        opt.outColorSpace = colorSpace;
    }
}
