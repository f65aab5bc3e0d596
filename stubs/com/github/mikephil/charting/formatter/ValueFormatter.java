// Small working replacement for MPAndroidChart v3 (not served): ValueFormatter, turns values into label text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;

import java.text.DecimalFormat;

public class ValueFormatter {
    private final DecimalFormat format = new DecimalFormat("###,###,##0.#");

    public String getFormattedValue(float value) {
        return format.format(value);
    }

    /** Text drawn beside a point of a line chart. */
    public String getPointLabel(Entry entry) {
        return getFormattedValue(entry.getY());
    }

    public String getBarLabel(Entry entry) {
        return getFormattedValue(entry.getY());
    }

    public String getAxisLabel(float value) {
        return getFormattedValue(value);
    }
}
