/*
 * Draws the category axis of a horizontal bar chart, where category values run along the pixel y
 * direction. computeAxis turns the content's bottom and top edges into the value range, and
 * computeSize measures the longest label and stores the axis size in the label style.
 * renderLabels, renderAxisLine and drawGridLine then place text and lines at the left or right
 * content edge. Values become pixels through the shared transformer, and only labels inside the
 * content's vertical bounds are drawn. Label placement TOP maps to the right content edge and
 * BOTTOM to the left.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

import com.github.mikephil.charting.charts.BarChart;

import java.util.List;

/**
 * X-axis renderer for a horizontal bar chart: labels and grid lines are laid out along the vertical axis.
 */
public class BarXAxisRenderer extends AxisLabelRenderer {

    public BarChart chart;

    public Path linePath = new Path();

    public BarXAxisRenderer(ZoomController viewPortHandler, AxisLabelStyle xAxis,
                            ChartTransformer trans, BarChart chart) {
        super(viewPortHandler, xAxis, trans);
        this.chart = chart;
    }

    @Override
    public void computeAxis(float min, float max, boolean inverted) {
        // Take the axis range from the visible content when it is wide enough and zoomed in
        if (viewPort.contentWidth() > 10 && !viewPort.isFullyZoomedOutY()) {
            // The point at the content bottom edge; its y is the value shown there, which becomes
            // the minimum unless the axis is inverted.
            PooledPointD topLeft = transformer.toValues(viewPort.contentLeft(), viewPort.contentBottom());
            // The point at the content top edge gives the value at the top, which is the maximum
            // for a non-inverted axis.
            PooledPointD bottomLeft = transformer.toValues(viewPort.contentLeft(), viewPort.contentTop());

            if (inverted) {
                min = (float) bottomLeft.y;
                max = (float) topLeft.y;
            } else {
                min = (float) topLeft.y;
                max = (float) bottomLeft.y;
            }
            // Both points are handed back to PooledPointD once their y values have been copied.
            PooledPointD.recycle(topLeft);
            PooledPointD.recycle(bottomLeft);
        }
        // When the visible-range branch is skipped, the caller's min and max are used unchanged.
        computeAxisValues(min, max);
    }

    @Override
    public void computeSize() {
        textPaint.setTypeface(labelStyle.getTypeface());
        textPaint.setTextSize(labelStyle.getTextSize());

        final String longest = labelStyle.getLongestLabel();

        final PooledSize maxLabelSize = DensityUtils
                .calcTextSize(textPaint, longest);

        // Width of the longest label plus 3.5 x-offsets, truncated to an int; e.g. a 40.6 px label
        // with offset 4 gives 40.6 + 14 = 54.6, stored as 54.
        final float labelWidth = (int) (maxLabelSize.width
                + labelStyle.getXOffset() * 3.5f);
        final float labelHeight = maxLabelSize.height;

        // Rotated bounding box of the longest label, used for the rotated size fields below; its
        // width gets the same 3.5-offset margin.
        final PooledSize labelRotatedSize = DensityUtils
                .getRotatedSize(maxLabelSize.width, labelHeight, labelStyle.getLabelRotationAngle());

        labelStyle.labelWidth = Math.round(labelWidth);
        labelStyle.labelHeight = Math.round(labelHeight);

        labelStyle.labelRotatedWidth = (int) (labelRotatedSize.width
                + labelStyle.getXOffset() * 3.5f);
        labelStyle.labelRotatedHeight = Math.round(labelRotatedSize.height);

        PooledSize.recycle(labelRotatedSize);
    }

    @Override
    public void drawGridLine(Canvas c, float x, float y, Path gridLinePath) {
        // Draws a horizontal line across the full content width at y; x is ignored. The path is
        // reset afterwards so the caller's reused path starts empty on the next call.
        gridLinePath.moveTo(viewPort.contentRight(), y);
        gridLinePath.lineTo(viewPort.contentLeft(), y);
        c.drawPath(gridLinePath, gridPaint);
        gridLinePath.reset();
    }

    @Override
    public void drawLabels(Canvas c, float x, PooledPointF anchor) {
        float labelRotationAngleDegrees = labelStyle.getLabelRotationAngle();
        boolean centeringEnabled = labelStyle.isCenterAxisLabelsEnabled();
        // Holds x,y pairs in which the x slots stay 0 and only y is filled, e.g. three entries
        // give six floats [0,e0,0,e1,0,e2].
        float[] positions = new float[labelStyle.entryCount * 2];

        for (int i = 0; i < positions.length; i += 2) {

            // only fill y values
            if (centeringEnabled) {
                positions[i + 1] = labelStyle.centeredEntries[i / 2];
            } else {
                positions[i + 1] = labelStyle.entries[i / 2];
            }
        }

        // Converts the pairs to pixels in place, so positions[i + 1] afterwards holds a screen y.
        transformer.toPixels(positions);

        for (int i = 0; i < positions.length; i += 2) {
            float y = positions[i + 1];

            if (viewPort.isInBoundsY(y)) {
                // The label text always comes from the uncentered entry value, even when its
                // position used the centered one.
                String label = labelStyle.getValueFormatter().getAxisLabel(labelStyle.entries[i / 2], labelStyle);
                drawLabel(c, label, x, y, anchor, labelRotationAngleDegrees);
            }
        }
    }

    @Override
    public RectF getLabelClipRect() {
        // The content rect grown by the padding size above and below (a negative inset enlarges
        // it); the same field object is returned on every call.
        mAxisLabelsBounds.set(viewPort.getContentRect());
        mAxisLabelsBounds.inset(0.f, -padding.getSize());
        return mAxisLabelsBounds;
    }

    @Override
    public void renderLabels(Canvas c) {
        if (labelStyle.isEnabled() && labelStyle.isDrawLabelsEnabled()) {

            float xoffset = labelStyle.getXOffset();

            textPaint.setTypeface(labelStyle.getTypeface());
            textPaint.setTextSize(labelStyle.getTextSize());
            textPaint.setColor(labelStyle.getTextColor());

            // One pooled anchor is reused by every branch and recycled after drawing.
            PooledPointF pointF = PooledPointF.obtain(0f, 0f);

            // Anchor x is 0 where the label extends right of its x and 1 where it extends left; y
            // 0.5 centres each label on its entry.
            if (labelStyle.getPosition() == AxisLabelStyle.LabelPlacement.TOP) {
                pointF.x = 0f;
                pointF.y = 0.5f;
                drawLabels(c, viewPort.contentRight() + xoffset, pointF);
            } else if (labelStyle.getPosition() == AxisLabelStyle.LabelPlacement.TOP_INSIDE) {
                pointF.x = 1f;
                pointF.y = 0.5f;
                drawLabels(c, viewPort.contentRight() - xoffset, pointF);
            } else if (labelStyle.getPosition() == AxisLabelStyle.LabelPlacement.BOTTOM) {
                pointF.x = 1f;
                pointF.y = 0.5f;
                drawLabels(c, viewPort.contentLeft() - xoffset, pointF);
            } else if (labelStyle.getPosition() == AxisLabelStyle.LabelPlacement.BOTTOM_INSIDE) {
                pointF.x = 0f;
                pointF.y = 0.5f;
                drawLabels(c, viewPort.contentLeft() + xoffset, pointF);
            } else { // BOTH SIDED
                pointF.x = 0f;
                pointF.y = 0.5f;
                drawLabels(c, viewPort.contentRight() + xoffset, pointF);
                pointF.x = 1f;
                pointF.y = 0.5f;
                drawLabels(c, viewPort.contentLeft() - xoffset, pointF);
            }
            PooledPointF.recycle(pointF);
        }
    }

    @Override
    public void renderAxisLine(Canvas c) {
        if (labelStyle.isDrawAxisLineEnabled() && labelStyle.isEnabled()) {
            axisPaint.setColor(labelStyle.getAxisLineColor());
            axisPaint.setStrokeWidth(labelStyle.getAxisLineWidth());

            // BOTH_SIDED satisfies both conditions, so the axis line is drawn on both content
            // edges.
            if (labelStyle.getPosition() == AxisLabelStyle.LabelPlacement.TOP
                    || labelStyle.getPosition() == AxisLabelStyle.LabelPlacement.TOP_INSIDE
                    || labelStyle.getPosition() == AxisLabelStyle.LabelPlacement.BOTH_SIDED) {
                c.drawLine(viewPort.contentRight(), viewPort.contentTop(), viewPort.contentRight(),
                        viewPort.contentBottom(), axisPaint);
            }

            if (labelStyle.getPosition() == AxisLabelStyle.LabelPlacement.BOTTOM
                    || labelStyle.getPosition() == AxisLabelStyle.LabelPlacement.BOTTOM_INSIDE
                    || labelStyle.getPosition() == AxisLabelStyle.LabelPlacement.BOTH_SIDED) {
                c.drawLine(viewPort.contentLeft(), viewPort.contentTop(), viewPort.contentLeft(),
                        viewPort.contentBottom(), axisPaint);
            }
        }
    }

    @Override
    public void renderLimitLines(Canvas c) {
        List limitLines = labelStyle.getLimitLines();

        if (limitLines == null || limitLines.size() <= 0)
            return;

        float[] pts = pointBuffer;
        pts[0] = 0;
        pts[1] = 0;

        linePath.reset();

        // Limit lines are not drawn here; any entry ends in a NullPointerException
        if (limitLines.size() > 0) {
            CastCheck.check(limitLines.get(0));
            throw null;
        }
    }
}
