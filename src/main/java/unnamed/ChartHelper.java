package unnamed;

import android.app.Activity;
import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.obdera.oruxmaps.Aplicacion;

/**
 * The altitude chart over the map while a route is followed: the route's profile with a line at
 * the distance already travelled. A tap on the chart hands the matching route point to the
 * listener.
 */
public abstract class ChartHelper {

    public interface PointListener {
        void onPointSelected(double lat, double lon);
    }

    /**
     * keepView leaves the chart's zoom and scroll as the user left them; otherwise the whole route
     * is shown again. chartMode then narrows the view to the stretch around the position.
     */
    public static void update(Activity activity, LineChart chart, PointListener listener, boolean keepView, boolean chartMode) {
        RouteTracker tracker = RouteTracker.getInstance();
        final Track route = tracker.getCurrentRoute();
        if (route == null || activity.isFinishing()) {
            return;
        }
        AppSettings settings = Aplicacion.instance.settings;
        LineData old = chart.getLineData();
        // 8: altitude series; 0: against distance.
        EntryDataSet data = ChartUtils.buildLineData(route, old instanceof EntryDataSet ? (EntryDataSet) old : null, -1, 8, 0, true,
                tracker.getTraveledDistance(), tracker.getAccuracy(), false, settings.backgroundColor, Color.BLUE, false);
        if (data == null) {
            return;
        }
        ChartUtils.styleChart(data, chart, settings.backgroundColor, false, new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Chart x is in the user's distance unit; pointAtDistance takes km.
                double[] p = route.pointAtDistance(e.getX() / settings.distanceFactor / 1000d);
                if (p != null) {
                    listener.onPointSelected(p[0], p[1]);
                }
            }

            @Override
            public void onNothingSelected() {
            }
        }, 10.0F);
        if (!keepView) {
            chart.fitScreen();
        }
        if (chartMode) {
            ChartUtils.focusOnPosition(chart);
        }
        chart.invalidate();
    }
}
