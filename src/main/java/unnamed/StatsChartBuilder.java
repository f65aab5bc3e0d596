package unnamed;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.LineChart;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

/**
 * Builds the statistics chart of a track off the main thread: the series chosen in the flags
 * (ChartUtils.buildLineData bits: 1 heart rate, 2 cadence, 4 temperature, 8 elevation, 16 speed,
 * 0x20/0x200 incline, 64 GPS speed, 128 power, 256 network), over distance (mode 0) or time
 * (mode 1), for one segment or all (-1). The caller's progress dialog is closed when it is ready;
 * then the listener gets the chart, or without a listener the chart is shown in a dialog.
 */
public class StatsChartBuilder {

    public interface Listener {
        void onChartReady(LineChart chart);
    }

    public void build(MiSherlockFragmentActivity activity, LineChart chart, Track track, int segment, int flags, int mode, Listener listener) {
        AppSettings settings = Aplicacion.instance.settings;
        Aplicacion.instance.getWorkerPool().submit(() -> {
            EntryDataSet data = null;
            try {
                data = ChartUtils.buildLineData(track, null, segment, flags, mode, false, 0, 0f, true,
                        settings.backgroundColor, 0xFF0000FF, true);
            } catch (Exception ignored) {
            }
            final EntryDataSet result = data;
            Aplicacion.instance.runOnMainThread(() -> show(activity, chart, result, listener));
        });
    }

    public void show(MiSherlockFragmentActivity activity, LineChart chart, EntryDataSet data, Listener listener) {
        activity.dismissProgressDialog();
        if (activity.isFinishing()) return;
        ChartUtils.styleChart(data, chart, Aplicacion.instance.settings.backgroundColor, false, null, 10f);
        chart.invalidate();
        if (listener != null) {
            listener.onChartReady(chart);
            return;
        }
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(Aplicacion.instance.settings.backgroundColor);
        int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.6f);
        frame.addView(chart, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        new AlertDialog.Builder(activity)
                .setView(frame)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
