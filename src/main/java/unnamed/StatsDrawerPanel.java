/*
 * Drives the map activity's statistics drawer: two line charts, six messenger-fed readouts and
 * controls for a mock GPS service. inflateView must run first, because it assigns the view fields
 * the other methods use. Showing the drawer sets active, subscribes six dashboard fields, starts a
 * five-second chart timer, binds the mock service and fills the readouts. Hiding the drawer undoes
 * this, and onPause stops the timer and the binding. Chart data is built on the calling, timer or
 * worker thread, and styling is always posted to the main thread, which skips it once the panel is
 * inactive.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.MockGpsService;
import com.obdera.oruxmaps.misviews.AllowChildInterceptTouchEventDrawerLayout;
import com.obdera.oruxmapsIGN.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages the lifecycle and UI of the live statistics drawer:
 * two line charts (followed route and recorded track), speed/altitude
 * gauges, and the mock GPS controls.
 */
public class StatsDrawerPanel implements InfoPanel.DashboardListener {

    public final ActivityMap2 activity;

    // ── chart views ──
    public LineChart routeChart;
    public LineChart trackChart;

    // ── text views (updated by onValueChanged) ──
    public TextView altitudeText;
    public TextView speedText;
    public TextView durationText;
    public TextView distanceText;
    public TextView etaText;
    public TextView targetDistanceText;

    // ── parent container views ──
    public View routeStatsView;
    public View trackStatsView;
    public View mockView;
    public TextView mockSpeedText;
    public ImageView playButton;
    public View centerRouteButton;
    public View centerTrackButton;
    public View showTrackButton;

    // ── state ──
    public boolean active;
    /** When true, the route chart focuses on the current position
     *  after each redraw. Set by ib_sh2, cleared by ib_re2. */
    public boolean trackPaused;
    /**
     * Non-null after the first startUpdates; unbindMockService cancels it but keeps the reference.
     */
    public Timer timer;

    // ── mock / gps service ──
    public MockGpsService mockService;
    /**
     * Records whether bindService registered the connection, which unbindMockService checks before
     * unbinding.
     */
    private boolean mockBound;
    /**
     * Shows the speed factor and the play icon from the connected service only while active, so
     * views are not written while the drawer is hidden.
     */
    public final ServiceConnection mockServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final MockGpsService.LocalBinder binder = (MockGpsService.LocalBinder) service;
            mockService = binder.getService();
            if (active) {
                mockSpeedText.setText(String.format(
                    Aplicacion.fallbackLocale, "x%d", mockService.getSpeedFactor()));
                playButton.setImageResource(
                    mockService.isRunning() ? R.drawable.botones_playx : R.drawable.botones_pausex);
            }
        }
        @Override public void onServiceDisconnected(ComponentName name) {}
    };

    public StatsDrawerPanel(ActivityMap2 activity) {
        this.activity = activity;
    }

    // ── drawer callbacks ────────────────────────────────────────────────────

    public void onDrawerShown(AllowChildInterceptTouchEventDrawerLayout drawer) {
        // Set before any drawing is scheduled, because the posted render callbacks check active
        // and would otherwise drop the first chart draw.
        active = true;
        drawer.setInterceptTouchEventChildId(true,
            drawer.findViewById(R.id.fl_1),
            drawer.findViewById(R.id.fl_2));

        // register dashboard listeners for the gauges shown in this panel
        Aplicacion.instance.messenger.addListenersAsync(this,
            InfoPanel.DashboardField.ALTITUD.titleRes,
            InfoPanel.DashboardField.VELOCIDAD.titleRes,
            InfoPanel.DashboardField.DISTANCIA_DESTINO.titleRes,
            InfoPanel.DashboardField.ETE.titleRes,
            InfoPanel.DashboardField.DISTANCIA_RECORRIDA.titleRes,
            InfoPanel.DashboardField.TIEMPO_GRABANDO.titleRes);

        // resetStats then writes placeholders and current values synchronously, so readouts are
        // filled before the async listeners deliver anything.
        startUpdates();
        resetStats();
    }

    public void onDrawerHidden(AllowChildInterceptTouchEventDrawerLayout drawer) {
        active = false;
        drawer.setInterceptTouchEventChildId(false, new View[]{null});

        Aplicacion.instance.messenger.removeListenersAsync(this,
            InfoPanel.DashboardField.ALTITUD.titleRes,
            InfoPanel.DashboardField.VELOCIDAD.titleRes,
            InfoPanel.DashboardField.DISTANCIA_DESTINO.titleRes,
            InfoPanel.DashboardField.ETE.titleRes,
            InfoPanel.DashboardField.DISTANCIA_RECORRIDA.titleRes,
            InfoPanel.DashboardField.TIEMPO_GRABANDO.titleRes);

        // Besides unbinding, this cancels the refresh timer, so no chart redraws run while the
        // drawer is hidden.
        unbindMockService();
    }

    public void onResume() {
        // Restarts what onPause stopped only if the drawer was showing. startUpdates cancels any
        // earlier timer itself, so repeated resumes do not stack timers.
        if (active) {
            startUpdates();
        }
    }

    public void onPause() {
        unbindMockService();
    }

    // ── drawer view inflation ───────────────────────────────────────────────

    public View inflateView(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is true, so the returned view is parent itself, and the lookups below
        // search the whole parent rather than only the inflated layout.
        View view = inflater.inflate(R.layout.fragment_drawer, parent, true);

        // charts
        routeChart = (LineChart) view.findViewById(R.id.fl_1);
        // The caption is read once here, so a later change to chartCaption shows only after the
        // view is inflated again.
        routeChart.getDescription().setText(
            activity.getString(R.string.rt_follow)
            + " -- " + Aplicacion.instance.settings.chartCaption
            + " --");
        trackChart = (LineChart) view.findViewById(R.id.fl_2);
        trackChart.getDescription().setText(
            activity.getString(R.string.to_track)
            + " -- " + Aplicacion.instance.settings.chartCaption
            + " --");
        // This text shows while a chart has no data, for example after drawRouteChart clears the
        // chart for a track without points.
        routeChart.setNoDataText(Aplicacion.instance.getString(R.string.chart_nodata));
        trackChart.setNoDataText(Aplicacion.instance.getString(R.string.chart_nodata));

        // text view labels
        View row1 = view.findViewById(R.id.row1);
        ((TextView) row1.findViewById(R.id.col1).findViewById(R.id.tv_up)).setText(R.string.alt);
        altitudeText = (TextView) row1.findViewById(R.id.col1).findViewById(R.id.tv_down);
        ((TextView) row1.findViewById(R.id.col2).findViewById(R.id.tv_up)).setText(R.string.dc_velocidad);
        speedText = (TextView) row1.findViewById(R.id.col2).findViewById(R.id.tv_down);

        View row2 = view.findViewById(R.id.row2);
        ((TextView) row2.findViewById(R.id.col1).findViewById(R.id.tv_up)).setText(R.string.om_duracion);
        durationText = (TextView) row2.findViewById(R.id.col1).findViewById(R.id.tv_down);
        ((TextView) row2.findViewById(R.id.col2).findViewById(R.id.tv_up)).setText(R.string.dist);
        distanceText = (TextView) row2.findViewById(R.id.col2).findViewById(R.id.tv_down);

        View row3 = view.findViewById(R.id.row3);
        ((TextView) row3.findViewById(R.id.col1).findViewById(R.id.tv_up)).setText(R.string.dc_ete);
        etaText = (TextView) row3.findViewById(R.id.col1).findViewById(R.id.tv_down);
        ((TextView) row3.findViewById(R.id.col2).findViewById(R.id.tv_up)).setText(R.string.dc_distanciaobjetivo);
        targetDistanceText = (TextView) row3.findViewById(R.id.col2).findViewById(R.id.tv_down);

        // navigation / track stat containers
        routeStatsView = view.findViewById(R.id.nav_route_stats);
        trackStatsView = view.findViewById(R.id.nav_track_stats);

        // mock GPS panel
        mockView = view.findViewById(R.id.mock);
        mockSpeedText = (TextView) view.findViewById(R.id.mockspeed);
        view.findViewById(R.id.iv_less).setOnClickListener(this::onMockSlowerClicked);
        view.findViewById(R.id.iv_more).setOnClickListener(this::onMockFasterClicked);
        playButton = (ImageView) view.findViewById(R.id.im_play);
        playButton.setOnClickListener(this::onPlayClicked);

        // re-center buttons
        centerRouteButton = view.findViewById(R.id.ib_re1);
        centerRouteButton.setOnClickListener(this::onCenterRouteClicked);
        centerTrackButton = view.findViewById(R.id.ib_re2);
        centerTrackButton.setOnClickListener(this::onCenterTrackClicked);
        showTrackButton = view.findViewById(R.id.ib_sh2);
        showTrackButton.setOnClickListener(this::onShowTrackClicked);

        return view;
    }

    // ── public API for host ─────────────────────────────────────────────────

    /** Clear route chart data */
    public void clearRouteChart() {
        // Guards calls made before inflateView has assigned the chart.
        if (routeChart != null) {
            routeChart.setData(null);
        }
    }

    // ── chart rendering ─────────────────────────────────────────────────────

    /** Start periodic chart refresh, load initial chart data and bind the mock GPS service */
    public final void startUpdates() {
        final TrackLogger logger = TrackLogger.getInstance();
        final RouteTracker router = RouteTracker.getInstance();

        // Cancels any running timer and drops any existing binding first, so a second call
        // replaces them instead of doubling them.
        unbindMockService();

        // A new Timer is made each time because java.util.Timer refuses new tasks once it is
        // cancelled.
        timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (Aplicacion.instance.settings.recording) {
                    final Track geoTrack = logger.getCurrentTrack();
                    drawTrackChart(geoTrack, trackChart);
                }
                if (Aplicacion.instance.settings.followingRoute && Aplicacion.instance.settings.gpsActive) {
                    final Track route = router.getCurrentRoute();
                    if (route != null) {
                        drawRouteChart(route,
                            router.getTraveledDistance(),
                            router.getAccuracy(),
                            routeChart);
                    }
                }
            }
        };
        // The first run comes after 5000 ms and then every 5000 ms; the direct draws below cover
        // the time before the first tick.
        timer.schedule(task, 5000, 5000);

        // Unlike the timer, this draws the track whether or not recording is on, and it builds the
        // data on the calling thread.
        drawTrackChart(logger.getCurrentTrack(), trackChart);

        final Track route = router.getCurrentRoute();
        if (route != null) {
            // The initial route draw ignores followingRoute and gpsActive and runs on the worker
            // pool.
            Aplicacion.instance.getWorkerPool().execute(() -> drawRouteFromTrack(route, router));
        }

        // bind mock service if relevant
        if (Aplicacion.instance.settings.mockGpsEnabled) {
            Intent intent = new Intent(Aplicacion.instance, MockGpsService.class);
            // Flags 0 leave out BIND_AUTO_CREATE, so the connection fires only if something else
            // has the service running. The returned value records whether there is a binding to
            // undo later.
            mockBound = Aplicacion.instance.bindService(intent, mockServiceConnection, 0);
        }
    }

    public final void drawRouteFromTrack(Track route, RouteTracker router) {
        drawRouteChart(route,
            router.getTraveledDistance(),
            router.getAccuracy(),
            routeChart);
    }

    /**
     * Runs on the main thread through drawRouteChart. It returns early when the activity is
     * destroyed or finishing, or the drawer is hidden, because a timer tick can post work after
     * any of these. Otherwise it styles the chart with a TrackHighlightListener for tap-to-center.
     * It then refocuses on the current position while trackPaused is set, and otherwise only
     * invalidates.
     */
    public final void renderRoute(EntryDataSet data, LineChart chart, Track track) {
        if (activity.destroyed || activity.isFinishing() || !active) return;
        ChartUtils.styleChart(data, chart, -1, false, new TrackHighlightListener(this, track), 10.0f);
        configureChart(chart);
        if (trackPaused) {
            ChartUtils.focusOnPosition(chart);
        } else {
            chart.invalidate();
        }
    }

    /**
     * Same guard as renderRoute, but the track chart gets a RouteHighlightListener and is neither
     * refocused nor explicitly invalidated here.
     */
    public final void renderTrack(EntryDataSet data, LineChart chart, Track track) {
        if (activity.destroyed || activity.isFinishing() || !active) return;
        ChartUtils.styleChart(data, chart, -1, false, new RouteHighlightListener(this, track), 10.0f);
        configureChart(chart);
    }

    public final void drawRouteChart(Track track, final double totalDistance,
        final float pxPerMeter, final LineChart chart) {
        // A track with no point list clears the chart on the main thread instead of building data.
        if (track.getPoints() == null) {
            Aplicacion.instance.runOnMainThread(() -> chart.setData(null));
            return;
        }
        // Passes the chart's current line data, the traveled distance and the value of
        // router.getAccuracy(), which arrives as pxPerMeter. The track chart's call passes null
        // and zeros in these positions.
        final EntryDataSet data = ChartUtils
            .buildLineData(track, chart.getLineData(), -1, 512, 0,
                true, totalDistance, pxPerMeter, false,
                -1, -16776961, false);
        // Chart objects are changed only on the main thread, while buildLineData runs on whichever
        // thread called this method.
        Aplicacion.instance.runOnMainThread(() -> renderRoute(data, chart, track));
    }

    public final void drawTrackChart(final Track track, final LineChart chart) {
        if (track.getPoints() == null) {
            Aplicacion.instance.runOnMainThread(() -> chart.setData(null));
            return;
        }
        final EntryDataSet data = ChartUtils.buildLineData(track,
            null, -1, 8, 0, false, 0.0, 0.0f, false, -1, -65536, false);
        Aplicacion.instance.runOnMainThread(() -> renderTrack(data, chart, track));
    }

    /**
     * Lay out all stat views as hidden/shown based on current preferences,
     * and push current dashboard values to the text views.
     */
    private void resetStats() {
        altitudeText.setText("---");
        speedText.setText("---");
        durationText.setText("---");
        distanceText.setText("---");
        etaText.setText("---");
        targetDistanceText.setText("---");

        // Overwrites placeholders only for fields whose source is active and that currently have a
        // value.
        refreshAllStats();

        // hasAnyPoint is called directly, so the logger must have a current track here.
        final Track currentTrack = TrackLogger.getInstance().getCurrentTrack();
        trackStatsView.setVisibility(currentTrack.hasAnyPoint() ? View.VISIBLE : View.GONE);
        routeStatsView.setVisibility(RouteTracker.getInstance().hasCurrentRoute() ? View.VISIBLE : View.GONE);
        // Each re-center button follows the container of the chart it resets: centerRouteButton
        // resets trackChart, and centerTrackButton resets routeChart.
        centerRouteButton.setVisibility(trackStatsView.getVisibility());
        centerTrackButton.setVisibility(routeStatsView.getVisibility());
        final AppSettings settings = Aplicacion.instance.settings;
        showTrackButton.setVisibility(settings.followingRoute && settings.gpsActive
            ? View.VISIBLE : View.GONE);

        mockView.setVisibility(Aplicacion.instance.settings.mockGpsEnabled
            ? View.VISIBLE : View.GONE);
    }

    /** Pull current dashboard values into the text views */
    public final void refreshAllStats() {
        // Pulls position fields only while GPS is on, recording fields only while recording, and
        // destination fields while following a route or navigating to a point. A null value leaves
        // the readout as it was, which is "---" after resetStats.
        if (Aplicacion.instance.settings.gpsActive) {
            InfoPanel.DashboardValue altVal = Aplicacion.instance.messenger.getValue(
                InfoPanel.DashboardField.ALTITUD);
            if (altVal != null) onValueChanged(altVal);
            InfoPanel.DashboardValue spdVal = Aplicacion.instance.messenger.getValue(
                InfoPanel.DashboardField.VELOCIDAD);
            if (spdVal != null) onValueChanged(spdVal);
        }
        if (Aplicacion.instance.settings.recording) {
            InfoPanel.DashboardValue durVal = Aplicacion.instance.messenger.getValue(
                InfoPanel.DashboardField.TIEMPO_GRABANDO);
            if (durVal != null) onValueChanged(durVal);
            InfoPanel.DashboardValue distVal = Aplicacion.instance.messenger.getValue(
                InfoPanel.DashboardField.DISTANCIA_RECORRIDA);
            if (distVal != null) onValueChanged(distVal);
        }
        if (Aplicacion.instance.settings.followingRoute
            || Aplicacion.instance.settings.navigatingToPoint) {
            InfoPanel.DashboardValue dtVal = Aplicacion.instance.messenger.getValue(
                InfoPanel.DashboardField.DISTANCIA_DESTINO);
            if (dtVal != null) onValueChanged(dtVal);
            InfoPanel.DashboardValue eteVal = Aplicacion.instance.messenger.getValue(
                InfoPanel.DashboardField.ETE);
            if (eteVal != null) onValueChanged(eteVal);
        }
    }

    private void unbindMockService() {
        if (timer != null) {
            // Also stops chart refreshes; purge removes the cancelled tasks from the timer's
            // queue.
            timer.cancel();
            timer.purge();
        }
        // unbindService throws for a connection that is not bound, so it runs only while a
        // binding is registered. Clearing mockBound prevents a second unbind.
        if (mockBound) {
            Aplicacion.instance.unbindService(mockServiceConnection);
            mockBound = false;
        }
        // Cleared every time, so the play and speed buttons do nothing until a new connection
        // arrives.
        mockService = null;
    }

    public final void configureChart(LineChart charts) {
        // Without line data the chart is left alone, so its visibility and no-data text stay
        // unchanged.
        if (charts.getLineData() != null) {
            charts.setPinchZoom(false);
            charts.setDragEnabled(true);
            charts.setBackgroundColor(0);
            charts.setVisibility(View.VISIBLE);
        }
    }

    // ── DashboardListener ───────────────────────────────────────────────────

    @Override
    public void onValueChanged(InfoPanel.DashboardValue dv) {
        // Fields other than the six registered ones fall through with no effect. Recording time
        // and estimated time print the value directly followed by the unit, so value "12:30" with
        // unit "h" gives "12:30h". The other four fields use the value's own toString.
        switch (dv.field) {
            case ALTITUD:
                altitudeText.setText(dv.toString());
                break;
            case VELOCIDAD:
                speedText.setText(dv.toString());
                break;
            case DISTANCIA_RECORRIDA:
                distanceText.setText(dv.toString());
                break;
            case TIEMPO_GRABANDO:
                durationText.setText(String.format("%s%s", dv.value, dv.unit));
                break;
            case DISTANCIA_DESTINO:
                targetDistanceText.setText(dv.toString());
                break;
            case ETE:
                etaText.setText(String.format("%s%s", dv.value, dv.unit));
                break;
        }
    }

    // ── button callbacks ────────────────────────────────────────────────────

    private void onPlayClicked(View view) {
        // Does nothing until the connection has delivered mockService. After the toggle, the icon
        // is read back from isRunning rather than assumed.
        if (mockService != null) {
            mockService.toggleRunning();
            playButton.setImageResource(
                mockService.isRunning() ? R.drawable.botones_playx : R.drawable.botones_pausex);
        }
    }

    private void onShowTrackClicked(View view) {
        // Focuses now and sets trackPaused, so renderRoute refocuses again on every later redraw.
        ChartUtils.focusOnPosition(routeChart);
        trackPaused = true;
    }

    private void onCenterTrackClicked(View view) {
        // Reapplies the viewport handler's normalized matrix to routeChart and clears trackPaused,
        // so later redraws only invalidate without moving the view.
        final ZoomController zoom = routeChart.getViewPortHandler();
        zoom.applyMatrix(zoom.copyNormalizedMatrix(), routeChart, true);
        trackPaused = false;
    }

    private void onCenterRouteClicked(View view) {
        final ZoomController zoom = trackChart.getViewPortHandler();
        // Same reset on trackChart. trackPaused only affects the route chart, so it is left as it
        // is.
        zoom.applyMatrix(zoom.copyNormalizedMatrix(), trackChart, true);
    }

    public final void onMockSlowerClicked(View view) {
        if (mockService != null) {
            mockService.decreaseSpeed();
            // Shows the integer speed factor after an x, so factor 4 reads x4.
            mockSpeedText.setText(String.format(
                Aplicacion.fallbackLocale, "x%d",
                mockService.getSpeedFactor()));
        }
    }

    private void onMockFasterClicked(View view) {
        if (mockService != null) {
            mockService.increaseSpeed();
            mockSpeedText.setText(String.format(
                Aplicacion.fallbackLocale, "x%d",
                mockService.getSpeedFactor()));
        }
    }

    public final void centerMapOnEntry(Track track, Entry entry) {
        // The entry's x value is divided by distanceFactor and by 1000 before the lookup, so x =
        // 2500 with distanceFactor 1 queries the track at 2.5. A null result leaves the map
        // unchanged.
        final double[] position = track.pointAtDistance(entry.getX() / Aplicacion.instance.settings.distanceFactor / 1000d);
        if (position != null) {
            activity.scheduleIndicator(false);
            activity.getMapController().centerOn(position[0], position[1]);
        }
    }

}
