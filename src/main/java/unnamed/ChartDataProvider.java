/*
 * Exposes to chart code the chart data, a transformer per y-axis side and the visible x-range, on
 * top of ChartInterface.
 */
package unnamed;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

public interface ChartDataProvider extends ChartInterface {
    ChartTransformer getTransformer(YAxis.AxisDependency axis);

    ChartData getData();

    float getHighestVisibleX();

    float getLowestVisibleX();
}
