/*
 * Exposes chart data, vertical value range, highlight distance and maximum visible count.
 */
package unnamed;

import com.github.mikephil.charting.data.ChartData;

public interface ChartInterface {

    ChartData getData();

    float getYChartMax();

    float getYChartMin();

    float getMaxHighlightDistance();

    int getMaxVisibleCount();
}
