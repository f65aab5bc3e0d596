package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the whole field then reads as a number from min to max (both
 * included); any other edit is dropped.
 */
public class DecimalRangeFilter implements InputFilter {
    private final double min;
    private final double max;

    public DecimalRangeFilter(String min, String max) {
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        try {
            double value = Double.parseDouble(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException ignored) {
        }
        return "";
    }
}
