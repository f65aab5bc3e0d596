/*
 * Base for chart renderers: it holds the animator and the zoom state passed to its parent, builds
 * the shared paints, and declares the drawing steps a subclass must supply. applyValueTextStyle
 * copies a data set's value font and size onto valuePaint before values are drawn.
 */
package unnamed;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public abstract class AbstractChartRenderer extends StateHolder {


    public ChartAnimator chart;

    public Paint fillPaint;
    public Paint bitmapPaint;
    public Paint valuePaint;

    public Paint borderPaint;

    public AbstractChartRenderer(ChartAnimator chart, ZoomController state) {
       super(state);
       this.chart = chart;
       // Flag 1 is Paint.ANTI_ALIAS_FLAG, and flag 4 used for bitmapPaint is
       // Paint.FILTER_BITMAP_FLAG.
       fillPaint = new Paint(1);
       fillPaint.setStyle(Paint.Style.FILL);
       bitmapPaint = new Paint(4);
       valuePaint = new Paint(1);
       valuePaint.setColor(Color.rgb(63, 63, 63));
       valuePaint.setTextAlign(Paint.Align.CENTER);
       valuePaint.setTextSize(DensityUtils.dpToPx(9.0F));
       borderPaint = new Paint(1);
       borderPaint.setStyle(Paint.Style.STROKE);
       borderPaint.setStrokeWidth(2.0F);
       borderPaint.setColor(Color.rgb(255, 187, 115));
    }
    
    public void applyValueTextStyle(IDataSet set) 
    {
        valuePaint.setTypeface(set.getValueTypeface());
        valuePaint.setTextSize(set.getValueTextSize());
    }

    /**
     * True when the total entry count is below the visible limit scaled by horizontal zoom; with a
     * limit of 100 and scaleX 2, up to 199 entries pass.
     */
    public boolean hasEnoughEntries(ChartInterface dataProvider){
        return ( dataProvider.getData().getEntryCount() < dataProvider.getMaxVisibleCount() * state.getScaleX() );
    }

    public abstract void initBuffers();
    public abstract void drawData(Canvas c);
    public abstract void drawValues(Canvas c);
    public abstract void drawExtras(Canvas c);
    public abstract void drawHighlighted(Canvas c, Highlight[] highlight);
}
