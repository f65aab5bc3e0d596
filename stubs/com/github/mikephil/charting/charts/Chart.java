// Small working replacement for MPAndroidChart v3 (not served): Chart, the base view that holds data, description,
// legend, marker and the selected value, and draws the no-data text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public abstract class Chart<T extends ChartData> extends ViewGroup {
    protected T mData;
    protected String mNoDataText = "No chart data available.";
    protected int mMaxVisibleCount = 100;
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightPerTap = true;
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected IMarker mMarker;
    protected boolean mDrawMarkers = true;
    protected Highlight[] mIndicesToHighlight;
    protected OnChartValueSelectedListener mSelectionListener;
    protected OnChartGestureListener mGestureListener;
    protected final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(12f * mDensity);
        setWillNotDraw(false);
    }

    public float dp(float value) {
        return value * mDensity;
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        if (data != null) {
            data.calcMinMax();
        }
        notifyDataSetChanged();
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Called when the data changed; charts recompute their ranges here. */
    public void notifyDataSetChanged() {
        // Only the data's own bounds are refreshed here; in the real library this method is
        // abstract, and its bar and line charts also recompute axis ranges and offsets in it.
        if (mData != null) mData.notifyDataChanged();
    }

    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    public boolean isEmpty() {
        return mData == null || mData.getEntryCount() <= 0;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mInfoPaint.setColor(color);
    }

    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    public int getMaxVisibleCount() {
        return mMaxVisibleCount;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description desc) {
        // Only the text and the enabled flag are copied into the chart's own description, so the
        // passed object's typeface, colour, size and offsets are ignored; the real chart keeps the
        // passed object itself.
        mDescription.setText(desc.getText());
        mDescription.setEnabled(desc.isEnabled());
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public IMarker getMarker() {
        return mMarker;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    /** Keeps the parent (a scroll view, a pager) from taking the touch events while a gesture runs. */
    public void disableScroll() {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    public void enableScroll() {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighlightPerTap;
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    public boolean valuesToHighlight() {
        return mIndicesToHighlight != null && mIndicesToHighlight.length > 0 && mIndicesToHighlight[0] != null;
    }

    /** Selects (or with null clears) a value, tells the listener when asked to, and redraws. */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = null;
        if (high == null || mData == null) {
            mIndicesToHighlight = null;
        } else {
            e = mData.getEntryForHighlight(high);
            mIndicesToHighlight = e == null ? null : new Highlight[]{high};
        }
        if (callListener && mSelectionListener != null) {
            if (valuesToHighlight()) mSelectionListener.onValueSelected(e, high);
            else mSelectionListener.onNothingSelected();
        }
        invalidate();
    }

    /** The value under a touch point, or null; each chart type finds its own. */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** Tapping selects the value under the finger; tapping it again clears the selection. */
    protected void performTapHighlight(float x, float y) {
        if (!mHighlightPerTap || isEmpty()) return;
        Highlight h = getHighlightByTouchPoint(x, y);
        if (h == null || (valuesToHighlight() && h.equalTo(mIndicesToHighlight[0]))) {
            highlightValue(null, true);
        } else {
            highlightValue(h, true);
        }
    }

    /**
     * Child views are never laid out here; the real chart lays each child over the chart's whole
     * area.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            mViewPortHandler.setContentSize(w, h);
            calculateOffsets();
        }
    }

    /** Sets the content rect inside the view. */
    protected void calculateOffsets() {
        mViewPortHandler.setRect(dp(10), dp(10), dp(10), dp(10));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Data with no entries also shows the no-data text here; the real chart shows it only when
        // the data is null.
        if (isEmpty()) {
            if (mNoDataText != null && !mNoDataText.isEmpty()) {
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            }
            return;
        }
        drawChart(canvas);
        drawDescription(canvas);
        drawLegend(canvas);
        drawMarkers(canvas);
    }

    /** Draws the data; each chart type draws its own. */
    protected abstract void drawChart(Canvas canvas);

    protected void drawDescription(Canvas canvas) {
        if (!mDescription.isEnabled() || mDescription.getText() == null) return;
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTypeface(mDescription.getTypeface());
        mTextPaint.setTextSize(dp(mDescription.getTextSize()));
        mTextPaint.setColor(mDescription.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription.getText(), getWidth() - dp(mDescription.getXOffset()),
                getHeight() - dp(mDescription.getYOffset()), mTextPaint);
    }

    /** One coloured square and label per data set with a label, along the bottom left. */
    protected void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled()) return;
        mTextPaint.setTypeface(mLegend.getTypeface());
        mTextPaint.setTextSize(dp(mLegend.getTextSize()));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        float form = dp(mLegend.getFormSize());
        float x = dp(mLegend.getXOffset());
        float y = getHeight() - dp(mLegend.getYOffset());
        List sets = mData.getDataSets();
        for (Object o : sets) {
            IDataSet set = (IDataSet) o;
            String label = set.getLabel();
            if (label == null || label.isEmpty()) continue;
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setColor(set.getColor());
            canvas.drawRect(x, y - form, x + form, y, mTextPaint);
            x += form + dp(4);
            mTextPaint.setColor(mLegend.getTextColor());
            canvas.drawText(label, x, y, mTextPaint);
            x += mTextPaint.measureText(label) + dp(10);
        }
    }

    /** Draws the marker over the selected value. */
    protected void drawMarkers(Canvas canvas) {
        if (mMarker == null || !mDrawMarkers || !valuesToHighlight()) return;
        // Only the first highlight gets a marker, and it is drawn even when it lies outside the
        // content area; the real chart draws one marker per highlight that is in view.
        Highlight h = mIndicesToHighlight[0];
        Entry e = mData.getEntryForHighlight(h);
        if (e == null) return;
        mMarker.refreshContent(e, h);
        mMarker.draw(canvas, h.getXPx(), h.getYPx());
    }
}
