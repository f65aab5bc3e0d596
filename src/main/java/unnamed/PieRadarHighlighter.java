package unnamed;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.PieRadarChartBase;

import java.util.ArrayList;
import java.util.List;

public abstract class PieRadarHighlighter implements Highlighter {

   public PieRadarChartBase chart;
   public List entries = new ArrayList();

   public PieRadarHighlighter(PieRadarChartBase chart) {
      this.chart = chart;
   }

   public abstract ChartHighlight createHighlight(int index, float x, float y);

   @Override
   public ChartHighlight getHighlight(float x, float y) {

      float touchDistanceToCenter = chart.v(x, y);
      if (touchDistanceToCenter > (float) chart.getRadius()) {
         return null;
      } else {
         float angle = chart.w(x, y);
         if (chart instanceof PieChart) {
            angle /= ((PieChart) chart).getAnimator().b();
         }
         int index = chart.x(angle);
         if (index < 0 || index >= chart.getData().n().V()) {
            return null;
         }
         return createHighlight(index, x, y);
      }
   }
}
