/*
 * Renders bar-chart data supplied by a BarDataSource and sets up its paints once in the
 * constructor. The inherited borderPaint becomes a half-transparent black fill, and there is a
 * second fill paint and a stroke paint. Two rectangles for bars and their backgrounds are created
 * once per renderer.
 */
package unnamed;

import com.github.mikephil.charting.highlight.Highlight;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class BarChartRenderer extends BarLineScatterCandleBubbleRenderer {
    
    public BarDataSource chart2;
    public Paint strokePaint;
    public Paint fillPaint2;
    public RectF barRect = new RectF();
    public RectF bgRect = new RectF();
    
    
    public BarChartRenderer(BarDataSource chart2, ChartAnimator context, ZoomController zoomController) {
        super(context, zoomController);
        this.chart2 = chart2;
        // Alpha 120 out of 255 makes the black fill about 47% opaque.
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.rgb(0, 0, 0));
        borderPaint.setAlpha(120);
        fillPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint2.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
    }
    
    @Override
    public void initBuffers() {
        chart2.getBarData();
        throw null;
    }
    
    @Override
    public void drawData(Canvas c) {
        chart2.getBarData();
        throw null;
    }
    
    @Override
    public void drawValues(Canvas c) {
    }
    
    @Override
    public void drawExtras(Canvas c) {
        // The data is only read when hasEnoughEntries accepts the source, so a source that fails
        // the check makes this call do nothing.
        if (hasEnoughEntries(chart2)) {
            chart2.getBarData();
            throw null;
        }
    }
    
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        chart2.getBarData();
        // With an empty highlight array the data is fetched but nothing else happens.
        if (indices.length > 0) {
            indices[0].getDataSetIndex();
            throw null;
        }
    }
    
}
