/*
 * Base for chart renderers that decides whether a data set gets values or icons drawn, and which
 * entry indices fall in the visible x range scaled by the x animation phase. VisibleRange is an
 * inner class so that compute can read the enclosing renderer's chart phase. Its min, max and
 * range fields hold the result of the last compute call.
 */
package unnamed;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import com.github.mikephil.charting.data.Entry;

public abstract class BarLineScatterCandleBubbleRenderer extends AbstractChartRenderer {
   public VisibleRange visibleRange = new VisibleRange();

   public BarLineScatterCandleBubbleRenderer(ChartAnimator context, ZoomController zoomController) {
      super(context, zoomController);
   }

   /**
    * Returns true when the entry's index lies below entryCount times phaseX. For example, 10
    * entries at phase 0.5 give true for indices 0 to 4 and false from 5 up. A null entry returns
    * false.
    */
   public boolean isBelowThreshold(Entry entry, IndexedDataSet item2) {
      if (entry == null) {
         return false;
      } else {
         int index = item2.getEntryIndex(entry);
         return !((float)index >= (float)item2.getEntryCount() * this.chart.getPhaseX());
      }
   }

   public boolean isDrawable(IDataSet set) {
      return  set.isVisible() && (set.isDrawValuesEnabled() || set.isDrawIconsEnabled());
   }


   public class VisibleRange {
      public int min;
      public int max;
      public int range;

      public void compute(ChartDataProvider provider, IndexedDataSet item2) {
         // Clamping the phase to the range 0 to 1 keeps range between zero and max minus min.
         float phase = Math.max(0.0F, Math.min(1.0F, BarLineScatterCandleBubbleRenderer.this.chart.getPhaseX()));
         float lowestX = provider.getLowestVisibleX();
         float highestX = provider.getHighestVisibleX();
         // The lower edge rounds down and the upper edge rounds up, so entries that are only
         // partly visible at either edge are included.
         Entry lowest = item2.getEntryForXValue(lowestX, Float.NaN, DataSet.Rounding.DOWN);
         Entry highest = item2.getEntryForXValue(highestX, Float.NaN, DataSet.Rounding.UP);
         int index;
         // When no entry is found, the index falls back to 0 for both ends.
         if (lowest == null) {
            index = 0;
         } else {
            index = item2.getEntryIndex(lowest);
         }

         this.min = index;
         index = 0;
         if (highest != null) {
            index = item2.getEntryIndex(highest);
         }

         this.max = index;
         // The index span is scaled by the phase and truncated. For example, min 2, max 12 and
         // phase 0.45 give 4.5, which becomes 4.
         this.range = (int)((float)(index - this.min) * phase);
      }
   }
}
