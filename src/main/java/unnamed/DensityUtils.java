package unnamed;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

import java.text.NumberFormat;

/**
 * Screen-density conversion and the small numeric helpers the chart code uses.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    /**
     * Density-independent pixels to pixels of this screen.
     */
    public static float dpToPx(float dp) {
        return dp * Aplicacion.instance.getResources().getDisplayMetrics().density;
    }

    public static float toPixels(float dp) {
        return dpToPx(dp);
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The number with the given decimals, grouped in thousands when asked.
     */
    public static String formatNumber(float number, int digits, boolean separateThousands) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(separateThousands);
        nf.setMinimumFractionDigits(digits);
        nf.setMaximumFractionDigits(digits);
        return nf.format(number);
    }

    /**
     * Height in pixels of the text's bounds drawn with paint.
     */
    public static int measureCapHeight(Paint paint, String text) {
        Rect r = new Rect();
        paint.getTextBounds(text, 0, text.length(), r);
        return r.height();
    }

    /**
     * The point at dist from center in the direction angle (degrees, clockwise from the x axis
     * on screen), written into out.
     */
    public static void getPosition(PooledPointF center, float dist, float angle, PooledPointF out) {
        double rad = Math.toRadians(angle);
        out.x = (float) (center.x + dist * Math.cos(rad));
        out.y = (float) (center.y + dist * Math.sin(rad));
    }

    /**
     * The next representable double above d (below, for negative d), so a value computed as
     * k * interval is not lost to rounding when compared again.
     */
    public static double nextUp(double d) {
        if (d == Double.POSITIVE_INFINITY) {
            return d;
        }
        return d >= 0 ? Math.nextUp(d) : Math.nextDown(d);
    }

    /**
     * Rounds to one significant digit: 0.0234 gives 0.02, 876 gives 900. 0, NaN and infinity
     * give 0.
     */
    public static float roundToNextSignificant(double number) {
        if (Double.isInfinite(number) || Double.isNaN(number) || number == 0.0) {
            return 0;
        }
        float d = (float) Math.ceil((float) Math.log10(number < 0 ? -number : number));
        int pw = 1 - (int) d;
        float magnitude = (float) Math.pow(10, pw);
        long shifted = Math.round(number * magnitude);
        return shifted / magnitude;
    }

    /**
     * Redraws the view on the next animation frame.
     */
    public static void postInvalidate(View view) {
        view.postInvalidateOnAnimation();
    }
}
