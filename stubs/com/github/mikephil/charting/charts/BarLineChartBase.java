// Small working replacement for MPAndroidChart v3 (not served): BarLineChartBase, a chart with an x axis, left and
// right y axes, grid, drag and pinch zoom (through the ViewPortHandler matrix) and tap selection by x.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class BarLineChartBase<T extends ChartData> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected boolean mDragEnabled = true;
    protected boolean mScaleXEnabled = true;
    protected boolean mScaleYEnabled = true;
    protected boolean mPinchZoomEnabled = false;
    protected final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mMatrixValues = new float[9];
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performTapHighlight(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!mDragEnabled) return false;
                Matrix m = new Matrix(mViewPortHandler.getMatrix());
                m.postTranslate(-dx, -dy);
                mViewPortHandler.applyMatrix(m, BarLineChartBase.this, true);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoom(1.4f, 1.4f, e.getX(), e.getY());
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float f = d.getScaleFactor();
                float sx = mScaleXEnabled ? f : 1f;
                // Y scales only when pinch zoom is on; with pinch zoom off, the real chart zooms x
                // or y alone, depending on the direction the fingers spread.
                float sy = mPinchZoomEnabled && mScaleYEnabled ? f : 1f;
                zoom(sx, sy, d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return mPinchZoomEnabled;
    }

    /** Zooms by the factors around a point in view pixels. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        Matrix m = new Matrix();
        mViewPortHandler.fillScaleMatrixAt(scaleX, scaleY, x - mViewPortHandler.getRectLeft(),
                y - mViewPortHandler.getRectTop(), m);
        mViewPortHandler.applyMatrix(m, this, true);
    }

    public void fitScreen() {
        mViewPortHandler.applyMatrix(mViewPortHandler.copyNormalizedMatrix(), this, true);
    }

    /** Scrolls so that xValue is at the left edge; runs once the pending layout and zoom are done. */
    public void moveViewToX(final float xValue) {
        post(new Runnable() {
            @Override
            public void run() {
                float[] pts = {valueToPixelX(xValue), mViewPortHandler.getRectTop()};
                mViewPortHandler.panTo(pts, BarLineChartBase.this);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No OnChartGestureListener callback is made here, and the parent is never told to stop
        // intercepting, unlike with the real chart's touch listener, so a surrounding scroll view
        // can take over a drag.
        if (!mTouchEnabled || isEmpty()) return false;
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void calculateOffsets() {
        float labelWidth = dp(36);
        float left = mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled() ? labelWidth : dp(8);
        float right = mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled() && hasRightData() ? labelWidth : dp(8);
        // X labels always sit above the content area here; the real chart places them by the axis
        // position (top by default) and sizes all offsets from measured label widths.
        float top = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() ? dp(mXAxis.getTextSize() + 8) : dp(8);
        float bottom = mLegend.isEnabled() || mDescription.isEnabled() ? dp(18) : dp(8);
        mViewPortHandler.setRect(left, top, right, bottom);
    }

    protected boolean hasRightData() {
        if (mData == null) return false;
        for (Object o : mData.getDataSets()) {
            if (((IDataSet) o).getAxisDependency() == YAxis.AxisDependency.RIGHT) return true;
        }
        return false;
    }

    // ---- value <-> pixel ----

    protected float xMin() {
        return mXAxis.isAxisMinCustom() ? mXAxis.getAxisMinimum() : mData.getXMin();
    }

    protected float xRange() {
        float max = mXAxis.isAxisMaxCustom() ? mXAxis.getAxisMaximum() : mData.getXMax();
        float r = max - xMin();
        return r <= 0 ? 1f : r;
    }

    /** The y bounds of one axis side, widened by the axis' top and bottom space. */
    protected float[] yBounds(YAxis.AxisDependency side) {
        YAxis axis = getAxis(side);
        float min = mData.getYMin(side);
        float max = mData.getYMax(side);
        if (min == Float.MAX_VALUE) {
            min = 0f;
            max = 1f;
        }
        float range = Math.abs(max - min);
        if (range == 0f) {
            max += 1f;
            min -= 1f;
            range = 2f;
        }
        float lo = axis.isAxisMinCustom() ? axis.getAxisMinimum() : min - range / 100f * axis.getSpaceBottom();
        float hi = axis.isAxisMaxCustom() ? axis.getAxisMaximum() : max + range / 100f * axis.getSpaceTop();
        return new float[]{lo, hi};
    }

    private float[] touchValues() {
        mViewPortHandler.getMatrix().getValues(mMatrixValues);
        return mMatrixValues;
    }

    public float valueToPixelX(float x) {
        float[] v = touchValues();
        float cx = (x - xMin()) / xRange() * mViewPortHandler.getRectWidth();
        return mViewPortHandler.getRectLeft() + v[Matrix.MSCALE_X] * cx + v[Matrix.MTRANS_X];
    }

    public float valueToPixelY(float y, YAxis.AxisDependency side) {
        float[] v = touchValues();
        float[] b = yBounds(side);
        float h = mViewPortHandler.getRectHeight();
        float cy = h - (y - b[0]) / (b[1] - b[0]) * h;
        return mViewPortHandler.getRectTop() + v[Matrix.MSCALE_Y] * cy + v[Matrix.MTRANS_Y];
    }

    public float pixelToValueX(float px) {
        float[] v = touchValues();
        float cx = (px - mViewPortHandler.getRectLeft() - v[Matrix.MTRANS_X]) / v[Matrix.MSCALE_X];
        return xMin() + cx / mViewPortHandler.getRectWidth() * xRange();
    }

    public float getLowestVisibleX() {
        return Math.max(xMin(), pixelToValueX(mViewPortHandler.getRectLeft()));
    }

    public float getHighestVisibleX() {
        return Math.min(xMin() + xRange(), pixelToValueX(mViewPortHandler.getRectRight()));
    }

    /** The entry nearest the touch: nearest in x first, then nearest on screen among data sets. */
    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (isEmpty() || mViewPortHandler.getRectWidth() <= 0) return null;
        float xVal = pixelToValueX(x);
        List sets = mData.getDataSets();
        Highlight best = null;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < sets.size(); i++) {
            IDataSet set = (IDataSet) sets.get(i);
            if (!set.isVisible() || !set.isHighlightEnabled() || set.getEntryCount() == 0) continue;
            Entry e = set.getEntryForXValue(xVal, Float.NaN, DataSet.Rounding.CLOSEST);
            if (e == null) continue;
            float px = valueToPixelX(e.getX());
            float py = valueToPixelY(e.getY(), set.getAxisDependency());
            // No distance limit applies, so a tap anywhere in the chart selects the nearest entry;
            // the real chart ignores taps farther away than its maximum highlight distance.
            float dist = (float) Math.hypot(px - x, py - y);
            if (dist < bestDist) {
                bestDist = dist;
                best = new Highlight(e.getX(), e.getY(), px, py, i, set.getAxisDependency());
            }
        }
        return best;
    }

    // ---- drawing ----

    @Override
    protected void drawChart(Canvas canvas) {
        drawGridAndAxes(canvas);
        int save = canvas.save();
        canvas.clipRect(mViewPortHandler.getRect());
        drawData(canvas);
        drawHighlightLine(canvas);
        canvas.restoreToCount(save);
        drawValues(canvas);
    }

    protected abstract void drawData(Canvas canvas);

    /**
     * Nothing is drawn here, so value labels on entries never appear; the real chart draws them
     * when fewer entries than the max visible count are in view.
     */
    protected void drawValues(Canvas canvas) {
    }

    protected void drawHighlightLine(Canvas canvas) {
        if (!valuesToHighlight()) return;
        Highlight h = mIndicesToHighlight[0];
        IDataSet set = (IDataSet) mData.getDataSetByIndex(h.getDataSetIndex());
        if (set == null) return;
        float px = valueToPixelX(h.getX());
        float py = valueToPixelY(h.getY(), set.getAxisDependency());
        h.setDraw(px, py);
        // Fixed colour and width; the data set's own highlight colour and line width, which the
        // real chart uses, are not read, and only a vertical line is drawn.
        mAxisPaint.setColor(Color.rgb(255, 187, 115));
        mAxisPaint.setStrokeWidth(dp(1));
        canvas.drawLine(px, mViewPortHandler.getRectTop(), px, mViewPortHandler.getRectBottom(), mAxisPaint);
    }

    /** Grid lines, axis lines and labels of the x axis and both y axes. */
    protected void drawGridAndAxes(Canvas canvas) {
        float left = mViewPortHandler.getRectLeft();
        float right = mViewPortHandler.getRectRight();
        float top = mViewPortHandler.getRectTop();
        float bottom = mViewPortHandler.getRectBottom();
        mAxisPaint.setStyle(Paint.Style.STROKE);
        if (mXAxis.isEnabled()) {
            float[] ticks = ticks(getLowestVisibleX(), getHighestVisibleX(), mXAxis);
            for (float t : ticks) {
                float px = valueToPixelX(t);
                if (px < left - 1 || px > right + 1) continue;
                if (mXAxis.isDrawGridLinesEnabled()) {
                    gridPaint(mXAxis);
                    canvas.drawLine(px, top, px, bottom, mAxisPaint);
                }
                if (mXAxis.isDrawLabelsEnabled()) {
                    labelPaint(mXAxis, Paint.Align.CENTER);
                    canvas.drawText(mXAxis.getValueFormatter().getAxisLabel(t), px, top - dp(4), mTextPaint);
                }
            }
            if (mXAxis.isDrawAxisLineEnabled()) {
                axisLinePaint(mXAxis);
                canvas.drawLine(left, top, right, top, mAxisPaint);
            }
        }
        drawYAxis(canvas, mAxisLeft, left, Paint.Align.RIGHT, left - dp(3));
        // The right axis is drawn only when some data set depends on it; the real chart draws it
        // whenever it is enabled.
        if (hasRightData()) drawYAxis(canvas, mAxisRight, right, Paint.Align.LEFT, right + dp(3));
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float lineX, Paint.Align align, float textX) {
        if (!axis.isEnabled()) return;
        float[] b = yBounds(axis.getAxisDependency());
        for (float t : ticks(b[0], b[1], axis)) {
            float py = valueToPixelY(t, axis.getAxisDependency());
            if (py < mViewPortHandler.getRectTop() - 1 || py > mViewPortHandler.getRectBottom() + 1) continue;
            if (axis.isDrawGridLinesEnabled()) {
                gridPaint(axis);
                canvas.drawLine(mViewPortHandler.getRectLeft(), py, mViewPortHandler.getRectRight(), py, mAxisPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                labelPaint(axis, align);
                canvas.drawText(axis.getValueFormatter().getAxisLabel(t), textX, py + dp(3), mTextPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            axisLinePaint(axis);
            canvas.drawLine(lineX, mViewPortHandler.getRectTop(), lineX, mViewPortHandler.getRectBottom(), mAxisPaint);
        }
    }

    private void gridPaint(AxisBase axis) {
        mAxisPaint.setColor(axis.getGridColor());
        mAxisPaint.setStrokeWidth(axis.getGridLineWidth());
    }

    private void axisLinePaint(AxisBase axis) {
        mAxisPaint.setColor(axis.getAxisLineColor());
        mAxisPaint.setStrokeWidth(axis.getAxisLineWidth());
    }

    private void labelPaint(AxisBase axis, Paint.Align align) {
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(axis.getTextColor());
        mTextPaint.setTypeface(axis.getTypeface());
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        mTextPaint.setTextAlign(align);
    }

    /** About labelCount round tick values between min and max (1, 2 or 5 times a power of ten apart). */
    protected static float[] ticks(float min, float max, AxisBase axis) {
        float range = max - min;
        if (!(range > 0) || Float.isInfinite(range)) return new float[0];
        double raw = range / Math.max(1, axis.getLabelCount() - 1);
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / mag;
        double step = (norm <= 1 ? 1 : norm <= 2 ? 2 : norm <= 5 ? 5 : 10) * mag;
        if (axis.isGranularityEnabled() && step < axis.getGranularity()) step = axis.getGranularity();
        double first = Math.ceil(min / step) * step;
        int n = (int) Math.floor((max - first) / step) + 1;
        if (n <= 0 || n > 100) return new float[0];
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = (float) (first + i * step);
        return out;
    }
}
