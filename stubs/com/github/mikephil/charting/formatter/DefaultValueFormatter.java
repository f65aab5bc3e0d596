// Small working replacement for MPAndroidChart v3 (not served): DefaultValueFormatter, values with a fixed number of decimals.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class DefaultValueFormatter extends ValueFormatter {
    private final DecimalFormat format;
    private final int decimalDigits;

    public DefaultValueFormatter(int digits) {
        decimalDigits = digits;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            if (i == 0) b.append(".");
            b.append("0");
        }
        format = new DecimalFormat("###,###,###,##0" + b);
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value);
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }
}
