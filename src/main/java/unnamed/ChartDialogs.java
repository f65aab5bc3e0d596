/*
 * Shows a track's statistics as a line chart in a dialog, doing the slow part off the calling
 * thread. showStatsChart opens a progress dialog, creates the chart view and hands loadChartData
 * to the worker pool. loadChartData builds the data set, closes the progress dialog and posts
 * showChartDialog back to the UI thread. showChartDialog styles the chart, puts it in the inflated
 * layout, shows the dialog and then sizes the chart from the dialog's visible window.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

public abstract class ChartDialogs {
    public static void showStatsChart(final MiSherlockFragmentActivity activity, final Track actualTrk) {
        activity.displayProgressDialog(activity.getString(R.string.proceso_largo), null, false);
        final LineChart ch = new LineChart(activity);
        // The chart view is created here, before the work is queued, and the same instance travels
        // through loadChartData into showChartDialog.
        Aplicacion.instance.getWorkerPool().execute(() -> loadChartData(actualTrk, activity, ch));
    }


    public static void showChartDialog(MiSherlockFragmentActivity activity, EntryDataSet calculado, LineChart ch) {
        // The activity may have closed while the data was built on the worker thread; in that case
        // nothing is shown.
        if (activity.isFinishing() || activity.destroyed) return;
        AppSettings configuracion = Aplicacion.instance.settings;
        ChartUtils.styleChart(calculado, ch, configuracion.backgroundColor, false, null, 10);
        ch.setBackgroundColor(configuracion.backgroundColor);
        ch.getDescription().setText(" -- " + configuracion.chartName + "-- ");
        View sss = (ViewGroup) View.inflate(activity, R.layout.stats, null);
        sss.setBackgroundColor(configuracion.backgroundColor);
        FrameLayout fin = sss.findViewById(R.id.fl);
        fin.addView(ch);
        // -1 fills the parent in both directions; the height is replaced once the dialog's window
        // size is known.
        ch.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        DialogFactory.Builder builder = new DialogFactory.Builder(activity);
        builder.setCustomView(sss);
        builder.setFixedWidth(true);
        builder.setConfirmButtonRes(R.string.ok, null);
        DialogFactory v = builder.create();
        v.setCanceledOnTouchOutside(false);
        v.setCancelable(true);
        v.show();
        // The visible frame can only be measured after show(), so the chart is resized afterwards.
        Rect rectangle = new Rect();
        Window window1 = v.getWindow();
        window1.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int ancho = (int) (rectangle.width() * 0.95f);
        int altura = (int) (rectangle.height() * 0.6f);
        // Height is 60% of the visible height, capped at 70% of the width; e.g. a 1080x1920 frame
        // gives width 1026 and height 1152, which is above 1026, so height becomes 718.
        if (altura > ancho) altura = ancho * 70 / 100;
        ch.setLayoutParams(new FrameLayout.LayoutParams(-1, altura));

    }


    public static void loadChartData(final Track actualTrk, final MiSherlockFragmentActivity activity, final LineChart ch) {
        AppSettings configuracion = Aplicacion.instance.settings;
        final EntryDataSet calculado = ChartUtils.buildLineData(actualTrk, null, -1, 8, 0, false, 0, 0, configuracion.showPoints, configuracion.backgroundColor, Color.RED, false);
        // The progress dialog is closed from the worker thread, before the chart dialog is posted
        // to the UI thread.
        activity.dismissProgressDialog();
        activity.runOnUiThread(() -> showChartDialog(activity, calculado, ch));
    }


}
