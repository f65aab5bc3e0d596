/*
 * Shows a line chart of the followed route in a trip computer screen and keeps it updated.
 * getTopOffset creates the chart on first use, then on every call refreshes it and schedules a
 * tick five seconds later; the tick handler calls it again while recording or following a route
 * and otherwise just reschedules, so a refresh loop runs while the fragment is resumed. A refresh
 * reads the tracker's state on the calling thread, builds chart data on the worker pool and draws
 * back on the main thread. Event-bus messages also trigger a refresh, and both the subscription
 * and the pending ticks follow onResume and onPause.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityEscalatorSegments;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;

public class TrackChartFragment extends TripComputerFragment  {

    private static final int GRAPH_IDLE_REFRESH_DELAY_MS = 5000;
    private static final int MSG_SEGMENT_TICK = 434343;
    /**
     * Used as both the id and the order of the segments menu item, and matched in
     * onSortItemSelected.
     */
    private static final int menu_segments = 10500;

    public final Handler handler = new SegmentHandler(this);

    public LineChart chart;
    public View toggleButton;
    /**
     * Set by the zoom-to-segment button and cleared by reset zoom; drawChart reads it on every
     * redraw, so the segment zoom lasts across refreshes.
     */
    public boolean zoomedToSegment;
    public final TypedMessageListener dataListener = event -> onDataChanged(event);


    @Override
    public void addExtraMenuItems(Menu menu, MenuInflater menuInflater) {
        menu.add(0, menu_segments, menu_segments, R.string.scalator_segments).setShowAsAction(0);
        addSortMenuItem(menu);
    }

    /**
     * Returns how much height the chart takes from the top: half the fragment view's height in
     * portrait, 0 in landscape where the chart gets half the screen width instead. Returns 0 and
     * does nothing when the view or activity is gone.
     */
    @Override
    public int getTopOffset(ViewGroup main) {
        View mainLayout = getView();
        FragmentActivity activity = getActivity();

        if (activity == null || mainLayout == null) {
            return 0;
        }

        final int usedHeight = mainLayout.getHeight();
        if (chart == null) {
            main.removeAllViews();

            // An 1800-pixel view gives a 900-pixel chart in portrait and the full 1800 in
            // landscape.
            int chartHeight = landscape ? usedHeight : usedHeight / 2;
            int chartWidth = landscape
                    ? activity.getResources().getDisplayMetrics().widthPixels / 2
                    : widthPx;

            ViewGroup.LayoutParams drawingLayoutParams = main.getLayoutParams();
            drawingLayoutParams.width = chartWidth;
            drawingLayoutParams.height = chartHeight;
            main.setLayoutParams(drawingLayoutParams);

            View chartView = View.inflate(getContext(), landscape ? R.layout.tc_graphs2_land : R.layout.tc_graphs2, null);
            main.addView(chartView);
            chart = chartView.findViewById(R.id.fl_1);
            chart.setLayoutParams(new FrameLayout.LayoutParams(chartWidth, chartHeight));
            chartView.findViewById((R.id.bt_rf1)).setOnClickListener(this::onResetZoom);
            toggleButton = chartView.findViewById(R.id.bt_rf1_2);
            toggleButton.setOnClickListener(this::onZoomToSegment);
            chart.setBackgroundColor(Aplicacion.instance.settings.backgroundColor);
            chart.getDescription().setText(getString(R.string.rt_follow) + " -- " +
                    Aplicacion.instance.settings.followedRouteName + " --");
        }
        // Checked on every call, since the follow and segment settings can change while the chart
        // exists.
        toggleButton.setVisibility(Aplicacion.instance.settings.followingRoute && Aplicacion.instance.settings.segmentsEnabled ? View.VISIBLE : View.GONE);
        refreshChart(chart);

        // Removing first keeps one pending tick, however often this method runs.
        handler.removeMessages(MSG_SEGMENT_TICK);
        handler.sendEmptyMessageDelayed(MSG_SEGMENT_TICK, GRAPH_IDLE_REFRESH_DELAY_MS);
        return landscape ? 0:usedHeight / 2;
    }

    @Override
    public boolean onSortItemSelected(MenuItem item) {
        if (item.getItemId() == menu_segments) {
            if (RouteTracker.getInstance().getCurrentRoute() != null) {
                // Request code 9993 is matched in onActivityResult.
                startActivityForResult(new Intent(getContext(), ActivityEscalatorSegments.class),9993);
            } else {
                Aplicacion.instance.showToastResourceOnMain(R.string.chart_nodata, 0, 3);
            }
            return true;
        } else {
            return super.onSortItemSelected(item);
        }
    }

    public final void refreshChart(LineChart m) {
        RouteTracker md = RouteTracker.getInstance();
        final boolean record = Aplicacion.instance.settings.followingRoute;
        final double distraveled = (record ? md.getTraveledDistance() : 0);
        float acuracy = (record ? md.getAccuracy() : 0);
        final Track route = md.getCurrentRoute();
        final SlopeSegment cs = md.findCurrentSegment();
        // Without a usable current segment the range is the whole route; a segment starting at
        // 1200 with length 300 gives 1200 to 1500.
        final double distFromSegStart = (cs != null && !cs.skip) ? cs.dFromStartPoint : 0;
        final double distToSegEnd =
                (cs != null && !cs.skip) ? cs.dFromStartPoint + cs.distance : (route != null ? route.totalDistance : 0);

        // prepareChart runs off the main thread with only the values captured here.
        Aplicacion.instance.getWorkerPool().execute (() -> prepareChart(route, m, record, distraveled, acuracy, distToSegEnd, distFromSegStart));
    }

    public final void onResetZoom(View v) {
        // Clears the flag so later redraws stop zooming, then applies the view port handler's
        // normalized matrix to the chart.
        zoomedToSegment = false;
        ZoomController viewPortHandler = chart.getViewPortHandler();
        viewPortHandler.applyMatrix(viewPortHandler.copyNormalizedMatrix(), chart, true);
    }

    public final void onZoomToSegment(View v) {
        zoomedToSegment = true;
        refreshChart(chart);
    }

    public final void drawChart(EntryDataSet lineData, LineChart m, double distToSegEnd, double distraveled, double distFromSegStart) {
        Activity activity = getActivity();
        // The background build may end after the activity started finishing; drawing is skipped
        // then.
        if (activity != null && !activity.isFinishing()) {
            ChartUtils.styleChart(lineData, m, Aplicacion.instance.settings.backgroundColor, false, null, 10f);
            if (zoomedToSegment) {
                // Zooms to the segment only while the traveled distance lies inside it; otherwise
                // it focuses on the current position.
                if (distToSegEnd >= distraveled && distraveled >= distFromSegStart) {
                    ChartUtils.zoomToRange(chart, distFromSegStart, distToSegEnd);
                } else {
                    ChartUtils.focusOnPosition(chart);
                }
            }
            m.invalidate();
        }
    }

    public final void prepareChart(Track route, LineChart m, boolean record, double distraveled, float acuracy, double distToSegEnd, double distFromSegStart) {
        EntryDataSet slopeData = ChartUtils.buildLineData(route, m.getLineData(), -1,
                512, 0, record, distraveled, acuracy, false,
                Aplicacion.instance.settings.backgroundColor, 0xFF0000FF, true);

        // Chart views are touched only on the main thread, so drawing is posted there.
        Aplicacion.instance.runOnMainThread(() -> drawChart(slopeData, m, distToSegEnd, distraveled, distFromSegStart));
    }

    /**
     * Any message of this type triggers a full getTopOffset pass on the main container.
     */
    public final void onDataChanged(TypedMessage refreshEvent) {
        ViewGroup layout = mainContainer;
        if (layout != null) {
            getTopOffset(layout);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9993 && resultCode == Activity.RESULT_OK) {
            if (chart != null) {
                // After the segments activity returns OK the old data is cleared; since chart is
                // set, getTopOffset skips the layout step and only refreshes.
                chart.setData(null);
                getTopOffset(chart);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Aplicacion.instance.eventBus.unsubscribe(TypedMessage.TYPE, dataListener);
        // Stops the tick loop along with the event updates while paused.
        handler.removeMessages(MSG_SEGMENT_TICK);

    }

    @Override
    public void onResume() {
        super.onResume();
        Aplicacion.instance.eventBus.subscribe(TypedMessage.TYPE, dataListener);
        // Restarts the tick loop that onPause stopped.
        handler.sendEmptyMessageDelayed(MSG_SEGMENT_TICK, GRAPH_IDLE_REFRESH_DELAY_MS);
    }

    /**
     * Holds the fragment weakly so a pending message does not keep it alive, and runs on the main
     * looper so handleMessage may touch views.
     */
    public static class SegmentHandler extends Handler {

        public final WeakReference<TrackChartFragment> fragmentRef;

        public SegmentHandler(TrackChartFragment fragment) {
            super(Looper.getMainLooper());
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TrackChartFragment fragment = fragmentRef.get();
            // Ticks arriving while not resumed are dropped, which ends the loop until onResume
            // posts a new one.
            if (fragment != null && fragment.isResumed() && msg.what == MSG_SEGMENT_TICK) {
                ViewGroup main = fragment.mainContainer;
                if (main != null) {
                    // getTopOffset schedules the next tick itself; the else branch only keeps the
                    // loop going while idle.
                    if (Aplicacion.instance.settings.recording || Aplicacion.instance.settings.followingRoute) {
                        fragment.getTopOffset(main);
                    } else {
                        this.sendEmptyMessageDelayed(MSG_SEGMENT_TICK, GRAPH_IDLE_REFRESH_DELAY_MS);
                    }
                }
            }
        }
    }
}
