/*
 * Turns a touch point on a bar chart into ChartHighlight objects. getHighlight converts the touch
 * with x and y swapped and passes the result to the inherited highlightForX. buildHighlights
 * gathers every entry at an x value and maps each to pixels, again with y before x. getYDistance
 * compares heights only.
 */
package unnamed;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public class BarHighlighter extends Highlighter {

    public BarHighlighter (BarChart chart) {
        super(chart);
    }

    @Override
    public ChartHighlight getHighlight (float x, float y) {

        ((BarChart) chart).getBarData();

        // x and y are passed swapped
        PixelPoint pos = touchToValues(y, x);

        // pos.y is passed as the x value to search, followed by the raw touch y and x in swapped
        // order.
        ChartHighlight high = highlightForX((float) pos.y, y, x);
        if (high != null) {
            high.getDataSetIndex();
            return high;
        }
        return null;
    }

    @Override
    public List buildHighlights(ChartDataSet set, int dataSetIndex, float xVal,
                                      EntryLookup.Direction rounding) {

        ArrayList highlights = new ArrayList<>();

        List entries = set.getEntriesForX(xVal);

        // No entry sits exactly at xVal, so look up one nearby entry using rounding, then collect
        // every entry at that entry's x; if none is found, the empty list is returned.
        if (entries.size() == 0) {
            //noinspection SuspiciousNameCombination
            Entry e = set.getEntryForX(xVal, Float.NaN, rounding);

            if (e != null)
                entries = set.getEntriesForX(e.getX());
        }

        if (entries.size() == 0)
            return highlights;

        for (Entry e : (List<Entry>)entries) {

            // Y goes first and X second, so the stored pixel x comes from the entry's y value.
            PixelPoint pixels = ((BarChart)chart).getTransformer(set.getAxis()).toPixels(e.getY(), e.getX());

            ChartHighlight high = new ChartHighlight(e.getX(), e.getY(), (float)pixels.x, (float)pixels.y
                    , dataSetIndex, set.getAxis());

            highlights.add(high);
        }

        return highlights;
    }

    @Override
    public float getYDistance (float x1, float y1, float x2, float y2) {
        // Horizontal position is ignored: y1 = 5 and y2 = 2 give 3 for any x1 and x2.
        return Math.abs(y1 - y2);
    }

}
