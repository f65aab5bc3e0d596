/*
 * Holds the settings and computed state shared by a chart axis. The state covers colours, widths,
 * dash effects, draw flags, label offsets, the label values in entries, and the min, max and range
 * bounds. computeRange sets the bounds from the visible data extremes unless a bound is fixed.
 * formatLabel and getLongestLabel turn entries into text through getValueFormatter, which creates
 * a DefaultValueFormatter matching decimals when needed. Limit lines are kept in a plain list, but
 * hasLimitLines checks the separate limitLineCount field.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends TextStyle {

    /**
     * Number of fraction digits for the default formatter; changing it makes the next
     * getValueFormatter call replace any DefaultValueFormatter whose digits differ.
     */
    public int decimals;
    public int axisColor = Color.GRAY;
    public float axisWidth = 1f;
    public int gridColor = Color.GRAY;
    public float gridWidth = 1f;

    /**
     * Label values read by index in formatLabel; while empty, every index is out of range and
     * getLongestLabel returns an empty string.
     */
    public float[] entries = new float[]{};
    public float[] centeredEntries = new float[]{};
    public int labelCount = 6;
    public float labelSpacing = 1;

    public boolean drawGridLines = false;
    public boolean drawAxisLine = false;
    public boolean drawLabels = true;
    public boolean drawBaseLine = true;
    public boolean drawInsideLabels = true;
    public boolean drawLimitLines = false;

    public DashPathEffect gridDashPath = null;
    public DashPathEffect axisDashPath = null;

    public boolean drawAxisLabels = false;
    public boolean drawLabelOutline = true;
    public float labelOffsetX = 0f;
    public float labelOffsetY = 0f;

    public boolean fixedMin = false;
    public boolean fixedMax = false;
    public float max = 0f;
    public float min = 0f;
    public float range = 0f;

    public ValueFormatter valueFormatter;

    /**
     * hasLimitLines reads limitLineCount, not the size of this list, so the count must be kept in
     * step with the list.
     */
    public List limitLines;
    public int limitLineCount;

    public AxisBase() {
        // Text size and both paddings are given in dp and converted to pixels once, here.
        this.textSize = DensityUtils.dpToPx(10);
        this.paddingH = DensityUtils.dpToPx(5);
        this.paddingV = DensityUtils.dpToPx(5);
        limitLines = new ArrayList();
    }

    public void setLabelOffsetY(float labelOffsetY) {
        this.labelOffsetY = labelOffsetY;
    }

    public void setLabelOffsetX(float labelOffsetX) {
        this.labelOffsetX = labelOffsetX;
    }

    /**
     * A bound that is not fixed comes from the visible extremes: min is shifted down by
     * labelOffsetX and max up by labelOffsetY. A fixed bound reuses the stored field, so min or
     * max must be set before fixedMin or fixedMax is used.
     */
    public void computeRange(float minVisible, float maxVisible) {
        float min = fixedMin ? this.min : (minVisible - labelOffsetX);
        float max = fixedMax ? this.max : (maxVisible + labelOffsetY);
        // A zero span is widened by one on each side so range is never zero; e.g. visible 2..2
        // with no offsets gives min 1, max 3, range 2.
        if (Math.abs(max - min) == 0) {
            max += 1f;
            min -= 1f;
        }
        this.min = min;
        this.max = max;
        this.range = Math.abs(max - min);
    }

    public int getGridColor() {
        return gridColor;
    }

    public DashPathEffect getGridDashPath() {
        return gridDashPath;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public float getGridWidth() {
        return gridWidth;
    }

    /**
     * An index outside entries yields an empty string instead of throwing.
     */
    public String formatLabel(int idx) {
        if (idx < 0 || idx >= entries.length) {
            return "";
        }

        return getValueFormatter().getAxisLabel(entries[idx]);
    }

    public float getLabelSpacing() {
        return labelSpacing;
    }

    public int getAxisColor() {
        return axisColor;
    }

    public DashPathEffect getAxisDashPath() {
        return axisDashPath;
    }

    public float getAxisWidth() {
        return axisWidth;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public List getLimitLines() {
        return limitLines;
    }


    public void setAxisColor(int color) {
        axisColor = color;
    }

    /**
     * Longest is measured in characters, and a tie keeps the earlier label.
     */
    public String getLongestLabel() {

        String longest = "";

        for (int i = 0; i < entries.length; i++) {
            String text = formatLabel(i);

            if (text != null && longest.length() < text.length()) {
                longest = text;
            }
        }

        return longest;
    }

    public ValueFormatter getValueFormatter() {

        // A custom formatter is always kept, whatever decimals is. A missing formatter, or a
        // default one with other digits, is replaced; e.g. decimals 2 with
        // DefaultValueFormatter(1) gives a new DefaultValueFormatter(2).
        if (valueFormatter == null ||
                (valueFormatter instanceof DefaultValueFormatter) &&
                        ((DefaultValueFormatter) valueFormatter).getDecimalDigits() != decimals) {
            valueFormatter = new DefaultValueFormatter(decimals);
        }

        return valueFormatter;
    }

    /**
     * Both the draw flag and a positive count are needed.
     */
    public boolean hasLimitLines() {
        return drawLimitLines && limitLineCount > 0;
    }

    public boolean isDrawAxisLine() {
        return drawAxisLine;
    }

    public boolean isDrawAxisLabels() {
        return drawAxisLabels;
    }

    public boolean isDrawBaseLine() {
        return drawBaseLine;
    }

    public boolean isDrawGridLines() {
        return drawGridLines;
    }

    public boolean isDrawLabelOutline() {
        return drawLabelOutline;
    }

    public boolean isDrawLabels() {
        return drawLabels;
    }

    public boolean isDrawInsideLabels() {
        return drawInsideLabels;
    }
}
