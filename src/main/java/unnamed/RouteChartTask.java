package unnamed;

import com.github.mikephil.charting.charts.LineChart;
import com.obdera.oruxmaps.Aplicacion;

/**
 * Rebuilds the elevation chart of the route being planned: the data off the main thread, then
 * the chart on it. A newer task cancels this one, and a cancelled task changes nothing.
 */
public class RouteChartTask extends CancellableTask {
    public final RoutePlannerActivityFragment planner;

    public RouteChartTask(RoutePlannerActivityFragment planner) {
        this.planner = planner;
    }

    @Override
    public void run() {
        LineChart chart = planner.chart;
        if (chart == null || cancelled) return;
        int background = Aplicacion.instance.settings.backgroundColor;
        EntryDataSet data = ChartUtils.buildLineData(planner.mainRoute, chart.getLineData(), -1, 512, 0,
                false, 0, 0f, false, background, 0xFF0000FF, true);
        if (cancelled) return;
        Aplicacion.instance.runOnMainThread(() -> {
            if (!cancelled && !planner.dismissed) {
                ChartUtils.styleChart(data, chart, background, false, null, 10f);
                chart.invalidate();
            }
        });
    }
}
