// Small working replacement for MPAndroidChart v3 (not served): BarChart, draws bar data sets as bars from zero.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return mData;
    }

    /** The x range is widened by half a bar on each side so the outer bars show whole. */
    @Override
    protected float xMin() {
        return super.xMin() - mData.getBarWidth() / 2f;
    }

    @Override
    protected float xRange() {
        return super.xRange() + mData.getBarWidth();
    }

    @Override
    protected void drawData(Canvas canvas) {
        mBarPaint.setStyle(Paint.Style.FILL);
        float half = mData.getBarWidth() / 2f;
        for (IBarDataSet set : mData.getDataSets()) {
            if (!set.isVisible()) continue;
            float zero = valueToPixelY(0f, set.getAxisDependency());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float l = valueToPixelX(e.getX() - half);
                float r = valueToPixelX(e.getX() + half);
                float y = valueToPixelY(e.getY(), set.getAxisDependency());
                mBarPaint.setColor(set.getColor(i));
                canvas.drawRect(l, Math.min(y, zero), r, Math.max(y, zero), mBarPaint);
            }
        }
    }
}
