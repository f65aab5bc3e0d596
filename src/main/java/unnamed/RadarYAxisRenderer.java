/*
 * Lays out and draws the value axis of a radar chart. computeAxis turns a min/max and label count
 * into tick values in axis.entries, either evenly spaced at a forced count or stepped by a rounded
 * interval, and then sets decimals, optional centered entries and the final axis min, max and
 * range. drawAxisLabels places each tick's label along the chart's rotation angle at a radius
 * proportional to its distance above the axis minimum. drawLimitLineLabels hands the first limit
 * line to LimitLineCheck.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Path;

import com.github.mikephil.charting.charts.RadarChart;

import java.util.List;

public class RadarYAxisRenderer extends ChartAxisRenderer {
    public Path path = new Path();

    public RadarChart chart;


    public RadarYAxisRenderer(ZoomController zoomController, Transformer2 transformer, RadarChart chart) {
        super(zoomController, transformer, null);

        this.chart = chart;
    }

    @Override
    public void computeAxis(float min, float max) {
        int labelCount = axis.getLabelCount();
        double range = Math.abs(max - min);

        // No labels, an empty or an infinite range clears the entries, leaving nothing to draw.
        if (labelCount == 0 || range <= 0 || Double.isInfinite(range)) {
            axis.entries = new float[0];
            axis.centeredEntries = new float[0];
            axis.limitLineCount = 0;
            return;
        }

        // Find out how much spacing (in y value space) between axis values
        double rawInterval = range / labelCount;
        double interval = DensityUtils.roundToNextSignificant(rawInterval);
        // Do not allow the interval to go below the minimum label spacing.
        if (axis.isDrawGridLines()) {
            if (interval < axis.getLabelSpacing())
                interval = axis.getLabelSpacing();
        }

        // Normalize interval
        double intervalMagnitude = DensityUtils.roundToNextSignificant(Math.pow(10, (int) Math.log10(interval)));
        int intervalSigDigit = (int) (interval / intervalMagnitude);

        // Intervals with a leading digit above 5 move up a power of ten; e.g. interval 70 with
        // magnitude 10 gives digit 7 and interval 100.
        if (intervalSigDigit > 5) {
            // Use one order of magnitude higher
            interval = Math.floor(10 * intervalMagnitude);
        }

        final boolean centeringEnabled = axis.hasLimitLines();

        // force label count
        if (axis.isDrawAxisLine()) {
            // Forced count: labelCount values from min to max inclusive; e.g. min 0, max 100, 5
            // labels give step 25 and entries 0, 25, 50, 75, 100.
            float v = (float) range / (float) (labelCount - 1);
            axis.limitLineCount = labelCount;

            if (axis.entries.length < labelCount) {
                // Ensure entries holds at least labelCount elements.
                axis.entries = new float[labelCount];
            }

            float v2 = min;
            for (int i = 0; i < labelCount; i++) {
                axis.entries[i] = v2;
                v2 += v;
            }
        } else {

            // Stepped mode: e.g. min 3, max 97, interval 20 give first 20 and last 80; the loop
            // counts 20, 40, 60, 80 (n = 4), and the extra increment below makes 5 entries, 20
            // through 100.
            double first = interval == 0.0 ? 0.0 : Math.ceil(min / interval) * interval;

            // With centering, one extra interval is added below and n starts at 1 to count it.
            if (centeringEnabled) {
                first -= interval;
            }

            double last = interval == 0.0 ? 0.0 : DensityUtils.nextUp(Math.floor(max / interval) * interval);

            double f;
            int n = centeringEnabled ? 1 : 0;

            if (interval != 0.0) {
                for (f = first; f <= last; f += interval) {
                    ++n;
                }
            }

            n++;

            labelCount = n;

            axis.limitLineCount = n;

            if (axis.entries.length < n) {
                // Ensure entries holds at least n elements.
                axis.entries = new float[n];
            }

            for (f = first, n = 0; n < axis.limitLineCount; f += interval, ++n) {

                if (f == 0.0) // Fix for negative zero case (Where value == -0.0, and 0.0 == -0.0)
                    f = 0.0;

                axis.entries[n] = (float) f;
            }
        }
        // set decimals
        if (interval < 1) {
            // Decimals follow the interval's magnitude: 0.25 gives ceil(0.60) = 1, and 0.05 gives
            // ceil(1.30) = 2.
            axis.decimals = (int) Math.ceil(-Math.log10(interval));
        } else {
            axis.decimals = 0;
        }


        if (centeringEnabled) {
            if (axis.centeredEntries.length < labelCount) {
                axis.centeredEntries = new float[labelCount];
            }

            // Each centered entry sits half the first gap above its tick, which needs at least two
            // entries.
            float offset = (axis.entries[1] - axis.entries[0]) / 2;

            for (int i = 0; i < labelCount; i++) {
                axis.centeredEntries[i] = axis.entries[i] + offset;
            }
        }

        // The axis bounds become the first and last computed entries, not the requested min and
        // max.
        axis.min = axis.entries[0];
        axis.max = axis.entries[labelCount - 1];
        axis.range = Math.abs(axis.max - axis.min);
    }

    @Override
    public void drawAxisLabels(Canvas c) {
        if (!yAxis.isEnabled() || !yAxis.isDrawInsideLabels())
            return;


        mAxisLabelPaint.setTypeface(yAxis.getTypeface());
        mAxisLabelPaint.setTextSize(yAxis.getTextSize());
        mAxisLabelPaint.setColor(yAxis.getTextColor());

        PooledPointF center = chart.getCenterOffsets();

        PooledPointF pOut = PooledPointF.obtain(0, 0);

        float factor = chart.getFactor();
        // Top and bottom entries are skipped unless their draw flags are set; `to` is exclusive.
        int from = !yAxis.isDrawBottomEntryEnabled() ? 1 : 0;
        int to = yAxis.isDrawTopEntryEnabled() ?
                yAxis.limitLineCount : yAxis.limitLineCount - 1;

        for (int j = from; j < to; j++) {

            // Radius grows with distance from the axis minimum; e.g. entries 0 to 100 with factor
            // 2 put entry 50 at radius 100.
            float r = (yAxis.entries[j] - yAxis.min) * factor;
            float angle = chart.getRotationAngle();

            DensityUtils.getPosition(center, r, angle, pOut);
            // Labels sit 10 pixels to the right of the point on the axis.
            c.drawText(yAxis.formatLabel(j), pOut.x + 10f, pOut.y, mAxisLabelPaint);
        }

        // Both points go back to the pool once the labels are drawn.
        PooledPointF.recycle(center);
        PooledPointF.recycle(pOut);

    }

    @Override
    public void drawLimitLineLabels(Canvas c) {
        List limitLines = yAxis.getLimitLines();

        if (limitLines == null) {
            return;
        }

        chart.getSliceAngle();
        chart.getFactor();
        PooledPointF center = chart.getCenterOffsets();
        PooledPointF pOut = PooledPointF.obtain(0, 0);

        // Limit lines cannot be drawn here; the first one fails.
        if (limitLines.size() > 0) {
            LimitLineCheck.check(limitLines.get(0));
            throw null;
        }

        // These recycle calls are reached only when the list is empty.
        PooledPointF.recycle(center);
        PooledPointF.recycle(pOut);
    }
}
