package unnamed;

import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

/**
 * The scale bar: the bar image is shortened to a round length (1, 2 or 5 times a power of ten)
 * and the text shows that length.
 */
public final class ScaleBarHelper {

    private ScaleBarHelper() {}

    /**
     * @param length ground length, in the user's distance unit, of the full bar (100 dp).
     */
    public static void update(TextView text, ImageView bar, double length) {
        if (text == null || bar == null || !(length > 0) || Double.isInfinite(length)) return;
        double round = Math.pow(10, Math.floor(Math.log10(length)));
        if (round * 5 <= length) round *= 5;
        else if (round * 2 <= length) round *= 2;
        final int width = (int) (100 * Aplicacion.instance.settings.density * round / length);
        if (bar.getLayoutParams() != null) {
            bar.getLayoutParams().width = Math.max(1, width);
            bar.requestLayout();
        }
        final String unit = Aplicacion.instance.settings.distanceUnit;
        text.setText(round >= 1 ? String.format(Locale.US, "%.0f %s", round, unit) : String.format(Locale.US, "%s %s", (float) round, unit));
    }
}
