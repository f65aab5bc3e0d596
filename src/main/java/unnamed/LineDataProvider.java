package unnamed;

import com.github.mikephil.charting.data.LineData;

/**
 * A line chart as its fill formatter sees it: the y range of the chart and its line data.
 */
public interface LineDataProvider {
    float getYChartMax();

    float getYChartMin();

    LineData getLineData();
}
