/*
 * Bar renderer whose value labels are left-aligned, and whose extras are drawn only while the data
 * is sparse enough for the current scale.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class HorizontalBarChartRenderer extends BarChartRenderer {

  public RectF barRect2 = new RectF();

    public HorizontalBarChartRenderer(BarDataSource animator, ChartAnimator viewPortHandler,
        ZoomController trans) {
        super(animator, viewPortHandler, trans);
        // Value labels are drawn left-aligned.
        valuePaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
  public void drawExtras(Canvas c) {
    if (hasEnoughEntries(chart2)) {
      chart2.getBarData();
      throw null;
    }
  }

    @Override
    public void initBuffers() {
        chart2.getBarData();
        throw null;
    }

    @Override
    public boolean hasEnoughEntries(ChartInterface provider){
        // True while the entry count is below getMaxVisibleCount times the scaleX of state: a
        // limit of 100 at scale 1.5 allows up to 149 entries.
        return provider.getData().getEntryCount() < provider.getMaxVisibleCount() * state.getScaleX();
    }
}
