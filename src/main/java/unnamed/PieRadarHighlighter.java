/*
 * Maps a touch point on a pie or radar chart to a highlight. Touches beyond the radius give null.
 * Otherwise the touch angle is turned into an entry index, and the subclass builds the highlight
 * through createHighlight.
 */
package unnamed;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.PieRadarChartBase;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public abstract class PieRadarHighlighter implements Highlighter {

   public PieRadarChartBase chart;
   public List entries = new ArrayList();

   public PieRadarHighlighter(PieRadarChartBase chart) {
      this.chart = chart;
   }

   public abstract Highlight createHighlight(int index, float x, float y);

   @Override
   public Highlight getHighlight(float x, float y) {

      float touchDistanceToCenter = chart.distanceToCenter(x, y);
      if (touchDistanceToCenter > chart.getRadius()) {
         return null;
      } else {
         float angle = chart.getAngleForPoint(x, y);
         if (chart instanceof PieChart) {
            // Pie slice angles shrink with the Y animation phase, so dividing by it maps the touch
            // angle onto the full layout. For example, phase 0.5 doubles the angle.
            angle /= ((PieChart) chart).getAnimator().getPhaseY();
         }
         int index = chart.getIndexForAngle(angle);
         // The index is checked against the largest data set's entry count, so an angle outside
         // every slice returns null.
         if (index < 0 || index >= chart.getData().getMaxEntryCountSet().getEntryCount()) {
            return null;
         }
         return createHighlight(index, x, y);
      }
   }
}
