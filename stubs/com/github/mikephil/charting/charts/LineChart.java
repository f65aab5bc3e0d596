// Small working replacement for MPAndroidChart v3 (not served): LineChart, draws each line data set as a polyline
// (optionally filled, dashed, with circles and value labels) over the axes of BarLineChartBase.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return mData;
    }

    @Override
    protected void drawData(Canvas canvas) {
        List sets = mData.getDataSets();
        for (Object o : sets) {
            ILineDataSet set = (ILineDataSet) o;
            if (!set.isVisible() || set.getEntryCount() == 0) continue;
            drawDataSet(canvas, set);
        }
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        int count = set.getEntryCount();
        mPath.reset();
        float firstX = 0;
        float lastX = 0;
        float prevY = 0;
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float px = valueToPixelX(e.getX());
            float py = valueToPixelY(e.getY(), set.getAxisDependency());
            if (i == 0) {
                mPath.moveTo(px, py);
                firstX = px;
            } else {
                // Only STEPPED mode changes the shape here, so CUBIC_BEZIER and HORIZONTAL_BEZIER
                // sets are drawn as straight segments, whereas MPAndroidChart draws them as
                // curves.
                if (set.getMode() == LineDataSet.Mode.STEPPED) mPath.lineTo(px, prevY);
                mPath.lineTo(px, py);
            }
            lastX = px;
            prevY = py;
        }
        if (set.isDrawFilledEnabled() && count > 1) {
            Path fill = new Path(mPath);
            // The fill always reaches the bottom of the content area in this stub, whereas
            // MPAndroidChart fills to the line its fill formatter gives, which by default is zero
            // when the data spans it.
            float bottom = mViewPortHandler.getRectBottom();
            fill.lineTo(lastX, bottom);
            fill.lineTo(firstX, bottom);
            fill.close();
            mLinePaint.setStyle(Paint.Style.FILL);
            mLinePaint.setPathEffect(null);
            int c = set.getFillColor();
            mLinePaint.setColor(Color.argb(set.getFillAlpha(), Color.red(c), Color.green(c), Color.blue(c)));
            canvas.drawPath(fill, mLinePaint);
        }
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
        mLinePaint.setColor(set.getColor());
        mLinePaint.setPathEffect(set.getDashPathEffect());
        if (count > 1) canvas.drawPath(mPath, mLinePaint);
        mLinePaint.setPathEffect(null);
        if (set.isDrawCirclesEnabled()) {
            mLinePaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float px = valueToPixelX(e.getX());
                float py = valueToPixelY(e.getY(), set.getAxisDependency());
                mLinePaint.setColor(set.getCircleColor(i));
                canvas.drawCircle(px, py, set.getCircleRadius(), mLinePaint);
                if (set.isDrawCircleHoleEnabled() && set.getCircleHoleRadius() < set.getCircleRadius()) {
                    mLinePaint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(px, py, set.getCircleHoleRadius(), mLinePaint);
                }
            }
        }
    }

    /** Value labels, only while fewer entries than the visible-value limit (times the zoom) are shown. */
    @Override
    protected void drawValues(Canvas canvas) {
        if (mData.getEntryCount() >= mMaxVisibleCount * mViewPortHandler.getScaleX()) return;
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (Object o : mData.getDataSets()) {
            ILineDataSet set = (ILineDataSet) o;
            if (!set.isVisible() || !set.isDrawValuesEnabled()) continue;
            mTextPaint.setColor(set.getValueTextColor());
            mTextPaint.setTextSize(dp(set.getValueTextSize()));
            mTextPaint.setTypeface(set.getValueTypeface());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = valueToPixelX(e.getX());
                if (px < mViewPortHandler.getRectLeft() || px > mViewPortHandler.getRectRight()) continue;
                float py = valueToPixelY(e.getY(), set.getAxisDependency());
                canvas.drawText(set.getValueFormatter().getPointLabel(e), px, py - dp(5), mTextPaint);
            }
        }
    }
}
