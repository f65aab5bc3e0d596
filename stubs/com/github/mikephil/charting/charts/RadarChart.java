// Small working replacement for MPAndroidChart v3 (not served): RadarChart, draws a web of spokes and each data set
// as a polygon whose corners sit on the spokes at their value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.highlight.Highlight;

public class RadarChart extends PieRadarChartBase<RadarData> {
    private final YAxis mYAxis = new YAxis(YAxis.AxisDependency.LEFT);
    private final Paint mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWebColor = Color.rgb(122, 122, 122);

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    public void setWebColor(int color) {
        mWebColor = color;
    }

    /** Degrees between two spokes. */
    public float getSliceAngle() {
        int n = mData == null ? 0 : mData.getMaxEntryCount();
        return n == 0 ? 0f : 360f / n;
    }

    /** The spoke nearest an angle around the centre, or -1 without data. */
    @Override
    public int getIndexForAngle(float angle) {
        int n = mData == null ? 0 : mData.getMaxEntryCount();
        if (n == 0) return -1;
        float a = ((angle - getRotationAngle()) % 360f + 360f) % 360f;
        return Math.round(a / getSliceAngle()) % n;
    }

    public float getYChartMax() {
        return mYAxis.isAxisMaxCustom() ? mYAxis.getAxisMaximum() : Math.max(0f, mData.getYMax());
    }

    public float getYChartMin() {
        return mYAxis.isAxisMinCustom() ? mYAxis.getAxisMinimum() : Math.min(0f, mData.getYMin());
    }

    private PointF spokePoint(PointF c, float dist, float angle) {
        double a = Math.toRadians(angle);
        return new PointF(c.x + (float) Math.cos(a) * dist, c.y + (float) Math.sin(a) * dist);
    }

    @Override
    protected void drawChart(Canvas canvas) {
        PointF c = getCenterOffsets();
        float r = getRadius();
        float slice = getSliceAngle();
        int n = mData.getMaxEntryCount();
        float min = getYChartMin();
        float range = getYChartMax() - min;
        if (range <= 0f) range = 1f;
        mWebPaint.setStyle(Paint.Style.STROKE);
        mWebPaint.setColor(mWebColor);
        mWebPaint.setStrokeWidth(dp(1));
        // Only the spokes are drawn, without the inner web rings that MPAndroidChart draws at the
        // y-axis steps.
        for (int i = 0; i < n; i++) {
            PointF p = spokePoint(c, r, getRotationAngle() + i * slice);
            canvas.drawLine(c.x, c.y, p.x, p.y, mWebPaint);
        }
        for (RadarDataSet set : mData.getDataSets()) {
            if (!set.isVisible() || set.getEntryCount() == 0) continue;
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                float dist = (set.getEntryForIndex(i).getY() - min) / range * r;
                PointF p = spokePoint(c, dist, getRotationAngle() + i * slice);
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            path.close();
            mWebPaint.setColor(set.getColor());
            // The stroke is a fixed 2 dp here, ignoring the set's line width, and the fill that
            // MPAndroidChart draws when a set enables it is never drawn.
            mWebPaint.setStrokeWidth(dp(2));
            canvas.drawPath(path, mWebPaint);
        }
    }

    /** The spoke nearest the touch angle, on the first data set. */
    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (isEmpty() || getSliceAngle() == 0f) return null;
        float a = ((getAngleForPoint(x, y) - getRotationAngle()) % 360f + 360f) % 360f;
        int index = Math.round(a / getSliceAngle()) % mData.getMaxEntryCount();
        RadarDataSet set = mData.getDataSetByIndex(0);
        if (set == null || index >= set.getEntryCount()) return null;
        return new Highlight(index, set.getEntryForIndex(index).getY(), x, y, 0, YAxis.AxisDependency.LEFT);
    }
}
