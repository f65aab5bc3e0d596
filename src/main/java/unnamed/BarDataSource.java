package unnamed;

import com.github.mikephil.charting.data.BarData;

/**
 * Chart data provider of a bar chart: adds its bar data.
 */
public interface BarDataSource extends ChartDataProvider {
    BarData getBarData();
}
