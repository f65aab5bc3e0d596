/*
 * Grid-layer renderer bound to a CandleDataSource, with preallocated float buffers sized 8 for
 * shadows and 4 each for open, close, high and low coordinates. initBuffers and drawExtras do
 * nothing, and the other draw calls read the candle data first.
 */
package unnamed;

import com.github.mikephil.charting.highlight.Highlight;

import android.graphics.Canvas;

public class CandleStickRenderer extends GridLayer {

    public CandleDataSource chart4;

    public float[] shadowBuffer = new float[8];

    public float[] openBuffer = new float[4];

    public float[] closeBuffer = new float[4];

    public float[] highBuffer = new float[4];

    public float[] lowBuffer = new float[4];

    public CandleStickRenderer(CandleDataSource chart, ChartAnimator descriptor, ZoomController view) {
        super(descriptor, view);
        this.chart4 = chart;
    }

    @Override
    public void initBuffers() {

    }

    @Override
    public void drawData(Canvas c) {

        chart4.getCandleData();
        throw null;
    }

    @Override
    public void drawValues(Canvas c) {
        // Values are only touched when hasEnoughEntries accepts the chart; otherwise the call
        // returns without drawing.
        if (hasEnoughEntries(chart4)) {
            chart4.getCandleData();
            throw null;
        }
    }


    @Override
    public void drawExtras(Canvas c) {
    }

    @Override
    public void drawHighlighted(Canvas canvas, Highlight[] indices) {

        chart4.getCandleData();

        if (indices.length > 0) {
            indices[0].getDataSetIndex();
            throw null;
        }
    }
}
