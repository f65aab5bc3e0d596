/*
 * Subclass of ih1 built from an ok1 chart and e31 data; the constructor hands the chart to the
 * superclass.
 */
package unnamed;

import java.util.List;

public class CombinedHighlighter extends ih1
   implements ec3
{
   public f31 c;

   public CombinedHighlighter(ok1 chart, e31 data)
   {
      super(chart);
      data.getBarData();
      c = null;
   }


   @Override
   public List h(float x, float y, float z) {
      b.clear();
      ((ok1) a_4).getCombinedData();
      throw null;
   }

}
