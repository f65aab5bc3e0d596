// Small working replacement for MPAndroidChart v3 (not served): PieChart, draws the slices of its PieData
// (optionally with a hole and centre text) and selects the slice under a tap.
package com.github.mikephil.charting.charts;

import com.github.mikephil.charting.utils.MPPointF;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

public class PieChart extends PieRadarChartBase<PieData> {
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDrawHole = true;
    private float mHoleRadiusPercent = 50f;
    private int mHoleColor = Color.WHITE;
    private CharSequence mCenterText = "";
    private boolean mDrawEntryLabels = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return mDrawHole;
    }

    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public float getHoleRadius() {
        return mHoleRadiusPercent;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    /** Slices are not drawn under the hole. */
    public boolean isDrawSlicesUnderHoleEnabled() {
        // Fixed false in this stub, whereas MPAndroidChart lets setDrawSlicesUnderHole turn it on.
        return false;
    }

    /** Slices have straight ends. */
    public boolean isDrawRoundedSlicesEnabled() {
        // Fixed false in this stub, whereas MPAndroidChart lets setDrawRoundedSlices turn it on.
        return false;
    }

    public boolean isDrawCenterTextEnabled() {
        return true;
    }

    /** The centre text may use the whole hole. */
    public float getCenterTextRadiusPercent() {
        return 100f;
    }

    /** The ring around the hole reaches 55% of the radius. */
    public float getTransparentCircleRadius() {
        // Fixed at MPAndroidChart's default of 55, with no setter as the library has.
        return 55f;
    }

    /** The centre of the pie. */
    public MPPointF getCenterCircleBox() {
        PointF c = getCenterOffsets();
        return MPPointF.getInstance(c.x, c.y);
    }

    /** The centre text is not moved off the centre. */
    public MPPointF getCenterTextOffset() {
        return MPPointF.getInstance(0f, 0f);
    }

    /** The angle at which each slice ends, from the rotation angle on. */
    public float[] getAbsoluteAngles() {
        float[] angles = getDrawAngles();
        float[] absolute = new float[angles.length];
        float sum = 0f;
        for (int i = 0; i < angles.length; i++) {
            sum += angles[i];
            absolute[i] = sum;
        }
        return absolute;
    }

    /** The slice at an angle around the centre, or -1. */
    @Override
    public int getIndexForAngle(float angle) {
        float a = ((angle - getRotationAngle()) % 360f + 360f) % 360f;
        float[] absolute = getAbsoluteAngles();
        for (int i = 0; i < absolute.length; i++) {
            if (absolute[i] > a) return i;
        }
        return -1;
    }

    /** Sweep angle of each slice in degrees. */
    public float[] getDrawAngles() {
        IPieDataSet set = mData.getDataSet();
        float sum = mData.getYValueSum();
        float[] angles = new float[set == null ? 0 : set.getEntryCount()];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = sum == 0f ? 0f : Math.abs(set.getEntryForIndex(i).getY()) / sum * 360f;
        }
        return angles;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        IPieDataSet set = mData.getDataSet();
        if (set == null) return;
        PointF c = getCenterOffsets();
        float r = getRadius();
        RectF oval = new RectF(c.x - r, c.y - r, c.x + r, c.y + r);
        float[] angles = getDrawAngles();
        float angle = getRotationAngle();
        Highlight h = valuesToHighlight() ? mIndicesToHighlight[0] : null;
        mSlicePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < angles.length; i++) {
            mSlicePaint.setColor(set.getColor(i));
            RectF o = oval;
            if (h != null && (int) h.getX() == i) {
                o = new RectF(oval);
                // A selected slice grows by a fixed 6 dp here, ignoring the data set's selection
                // shift that MPAndroidChart uses.
                o.inset(-dp(6), -dp(6));
            }
            canvas.drawArc(o, angle + set.getSliceSpace() / 2f, Math.max(0f, angles[i] - set.getSliceSpace()), true, mSlicePaint);
            if (mDrawEntryLabels || set.isDrawValuesEnabled()) {
                double mid = Math.toRadians(angle + angles[i] / 2f);
                float lr = mDrawHole ? r * (1f + mHoleRadiusPercent / 100f) / 2f : r * 0.65f;
                PieEntry e = set.getEntryForIndex(i);
                // Only one text per slice is drawn, the entry label when labels are on and it
                // exists and otherwise the value, whereas MPAndroidChart can draw both, each with
                // its own style.
                String text = mDrawEntryLabels && e.getLabel() != null ? e.getLabel()
                        : set.getValueFormatter().getFormattedValue(e.getY());
                mTextPaint.setColor(set.getValueTextColor());
                mTextPaint.setTextSize(dp(set.getValueTextSize() / 1.5f));
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, c.x + (float) Math.cos(mid) * lr, c.y + (float) Math.sin(mid) * lr, mTextPaint);
            }
            angle += angles[i];
        }
        // Only the solid hole is drawn, without the translucent circle that MPAndroidChart draws
        // around it out to the transparent circle radius.
        if (mDrawHole) {
            mSlicePaint.setColor(mHoleColor);
            canvas.drawCircle(c.x, c.y, r * mHoleRadiusPercent / 100f, mSlicePaint);
            if (mCenterText.length() > 0) {
                mTextPaint.setColor(Color.BLACK);
                mTextPaint.setTextSize(dp(12));
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mCenterText.toString(), c.x, c.y + dp(4), mTextPaint);
            }
        }
    }

    /** The slice under the point: its index is the highlight's x. */
    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        IPieDataSet set = mData == null ? null : mData.getDataSet();
        if (set == null || distanceToCenter(x, y) > getRadius()) return null;
        float a = ((getAngleForPoint(x, y) - getRotationAngle()) % 360f + 360f) % 360f;
        float[] angles = getDrawAngles();
        float acc = 0f;
        for (int i = 0; i < angles.length; i++) {
            acc += angles[i];
            if (a < acc) {
                Entry e = set.getEntryForIndex(i);
                return new Highlight(i, e.getY(), x, y, 0, set.getAxisDependency());
            }
        }
        return null;
    }
}
