/*
 * Converts packed ARGB colors through a Filter and derives image sizes. applyFilter unpacks the
 * color, rewrites red, green and blue, and repacks them with alpha unchanged. computeDimensions
 * scales a size by a factor, by fixed sides and by a percentage.
 */
package unnamed;
import org.mapsforge.core.graphics.Filter;

abstract public class ColorFilterUtil {

    public static int applyFilter(final int color, Filter filterType) {
        if (filterType == Filter.NONE)
            return color;
        // The unsigned shift keeps alpha in 0..255. A Filter value with no case below is rebuilt
        // with its channels unchanged.
        int a = color >>> 24;
        int r = color >> 16 & 255;
        int g = color >> 8 & 255;
        int b = color & 255;
        switch (filterType) {
            case GRAYSCALE:
                // The weighted sum is truncated to int. Pure red 0xFFFF0000 gives (int)(0.213*255)
                // = 54, so 0xFF363636; GRAYSCALE_INVERT gives 255-54 = 201.
                r = g = b = (int) (.213f * r + .715f * g + .072f * b);
                break;
            case GRAYSCALE_INVERT:
                r = g = b = 255 - ((int) (.213f * r + .715f * g + .072f * b));
                break;
            case INVERT:
                r = 255 - r;
                g = 255 - g;
                b = 255 - b;
                break;
        }
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static int getAlpha(final int color) {
        return color >> 24 & 255;
    }

    public static float[] computeDimensions(float w, float h, float scale, int scaleW, int scaleH, int scalePercent) {
        // The ratio comes from the unscaled size, and any fixed side overrides scale. For 100x50,
        // scale 2, scaleW 0 and scaleH 30, the result is 60x30; scalePercent 50 then makes it
        // 30x15.
        final float ratio = w / h;
        w *= scale;
        h *= scale;
        if (scaleW != 0 && scaleH != 0){
            w = scaleW;
            h = scaleH;
        } else if (scaleW == 0 && scaleH != 0){
            h = scaleH;
            w = h * ratio;
        } else if (scaleW != 0 && scaleH == 0){
            w = scaleW;
            h = w / ratio;
        }
        if (scalePercent != 100){
            final float scalePerc = (float) scalePercent / 100f;
            w *= scalePerc;
            h *= scalePerc;
        }
        return new float[]{w, h};
    }
}
