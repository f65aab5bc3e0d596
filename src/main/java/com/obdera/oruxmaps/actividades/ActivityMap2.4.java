package com.obdera.oruxmaps.actividades;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MapViewContract;
import com.obdera.oruxmaps.misviews.RouteNavigationOptionsScrollView;
import com.obdera.oruxmaps.misviews.pintables.CursorGpsPintable;
import com.obdera.oruxmaps.weather.ForecastWeatherController;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.io.IFile;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import java.util.ArrayList;
import java.util.List;

import unnamed.MapStyleManager;
import unnamed.ImageViewTintCompat;
import unnamed.ActivityNav;
import unnamed.GeoPoint;
import unnamed.TrackerService;
import unnamed.Listener;
import unnamed.SocketClient;
import unnamed.Track;
import unnamed.OverlayBitmapSource;
import unnamed.MapGeometry;
import unnamed.CompassTracker;
import unnamed.BitmapSource;
import unnamed.DialogWrapper;
import unnamed.ChartLongPressMenu;
import unnamed.GpsTracker;
import unnamed.VisitorNode;
import unnamed.RoutePlannerActivityFragment;
import unnamed.ColorResources;
import unnamed.BitmapSourceFactory;
import unnamed.GridOverlay;
import unnamed.CompSelector;
import unnamed.ImageLoader2;
import unnamed.CompositeElevationProvider;
import unnamed.TrackRepository;
import unnamed.Waypoint;
import unnamed.RouteTracker;
import unnamed.StatusBarView;
import unnamed.TrackLogger;
import unnamed.CoordinateInputDialog;
import unnamed.WaypointTypeDialog;
import unnamed.BuildFlags;
import unnamed.BottomSheetPanel;
import unnamed.MapSource;
import unnamed.ProfileUtils2;
import unnamed.DialogWrapper2;
import unnamed.SensorSubscriber;
import unnamed.LocationEvent;
import unnamed.DragLineOverlay;
import unnamed.LoadTask;
import unnamed.MessageDialogFragment;

public class ActivityMap2 extends MiSherlockFragmentActivity
        implements CompassTracker.OrientationListener, ChartLongPressMenu.ChartSettingsListener, CompSelector.SelectionListener,
        CoordinateInputDialog.OnCoordinatesSetListener, MiSherlockFragmentActivity.UiThreadRunner, MapTouchHandler.MapTouchCallbacks,
        BottomSheetPanel.FragmentHost, ShortcutManager.ActionListener, View.OnDragListener, WaypointTypeDialog.OnWaypointSelectedListener {

    /**
     * Chooser type that starts a mock track from the first chosen file instead of loading the
     * files.
     */
    private final static int LOAD_SIMULATION = 94;

    public boolean autoScrolling;
    public boolean gpsPermissionRequested;
    public boolean navigationActive;
    public boolean autoCenterActive;
    public CursorGpsPintable gpsCursor;
    public boolean mapLocked;
    public int lastPreference;
    public boolean autoCenter;
    public boolean gpsActive;
    public boolean keepScreenOn;
    public DragLineOverlay drawingLayer;
    public GridOverlay cacheLoader;
    public boolean playButton;
    public String currentTrackName;
    public BitmapSource activeNavigator;
    public ImageView compassIcon;
    public boolean autoFollow;
    public TextView navMessage;
    public boolean fabEnabled;
    public MapController mapController;
    public boolean backPressedOnce;
    public double lastDistance;
    public StatusBarView mapDataStore;
    public int gpsMode;
    public boolean mapCentered;
    public ImageView altitudeIcon;
    public ImageView gpsButton;
    public int gpsButtonMode;
    public ImageView bannerImage;
    public boolean centered;
    public int currentPage;
    public ViewGroup mapContainer;
    public boolean accuracyMode;
    public ViewGroup overlayContainer;
    public int page;
    public boolean wasInTrackingMode;
    public Waypoint currentWaypoint;
    public Waypoint currentWaypoint2;
    public int attemptCount;
    public double lastSpeedMs;
    public float densityScale;
    public boolean mapToggle;
    public TrackLogger routeManager;
    public RouteTracker routeManager2;
    public long lastTapTime;
    public PowerManager.WakeLock wakeLock;
    public CompassTracker listAdapter;
    public int pendingRequest;
    public int activeMapMode;
    public boolean autoRotate;
    public boolean gpsPaintEnabled;
    public final SensorSubscriber mapState = new SensorSubscriber();
    public final int[] mapOffset = {0, 0};
    /**
     * Scratch output for pixel-to-coordinate conversions; each call overwrites both entries.
     */
    public final double[] doubleBuffer = new double[2];
    public boolean firstRun = true;
    public int currentMode = 1;
    public int lastKnownFix = -1;
    public final Listener activityState;

    public static class TouchState {
        public boolean active;
        public float startX, startY;
        public float endX, endY;
    }

    public final boolean enableGpsTracking(boolean logOnly, boolean fromLocalAppDialog) {
        // Without location permission from the local-app dialog, the background warning is shown
        // and applyFlags(logOnly) runs only if the user goes on; tracking does not start here.
        if (fromLocalAppDialog && !hasLocationPermission(false)) {
            showBackgroundWarning(() -> applyFlags(logOnly));
            return false;
        }

        // The flag stays true when requestPermission returns false, so it still marks a pending
        // request; it is cleared only once permission is available. With logOnly the request is
        // skipped entirely.
        gpsPermissionRequested = true;
        if (!logOnly && !ActivityNav.requestPermission(this, false, "android.permission.ACCESS_FINE_LOCATION",
                R.string.perm_gps, 14))
            return false;
        gpsPermissionRequested = false;

        // Only result 0 counts as success. Result 1 dispatches command 118. Result 3 asks the
        // platform to enable Bluetooth with request code 5. Result 4 may request the Bluetooth
        // scan and connect permissions. Every code except 0 returns false.
        int resultCode = routeManager.beginTracking(logOnly, 3);
        switch (resultCode) {
            case 0:
                safeToast(R.string.gps_tracking, 4);
                firstRun = true;
                gpsCursor.setDrawing(true);
                if (gpsPaintEnabled) {
                    gpsCursor.setPaintGps(true);
                    gpsCursor.setMetrosPixel((float) lastDistance);
                } else {
                    gpsCursor.setPaintGps(false);
                }
                if (aplicacion.settings.wakeLockEnabled) acquireWakeLock();
                refreshAll();
                refreshDashboard(true);
                return true;

            case 1:
                dispatchCommand(118);
                safeToast(R.string.error_gps_no_enabled, 3);
                return false;

            case 3:
                startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 5);
                safeToast(R.string.not_connected, 3);
                return false;

            case 2:
                safeToast(R.string.not_adapter, 3);
                return false;

            case 4:
                if (Build.VERSION.SDK_INT >= 31) {
                    // Zero means granted, so a request is made for both permissions when either
                    // one is missing. Below API 31 nothing is requested.
                    if (ColorResources.checkSelfPermission(Aplicacion.instance,
                            "android.permission.BLUETOOTH_SCAN") != 0
                            || ColorResources.checkSelfPermission(Aplicacion.instance,
                            "android.permission.BLUETOOTH_CONNECT") != 0) {
                        ActivityNav.requestPermissions(this, true, new String[]{
                                "android.permission.BLUETOOTH_SCAN",
                                "android.permission.BLUETOOTH_CONNECT"
                        }, R.string.perm_scan, 20);
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * An empty or whitespace-only value is stored as null both in settings and in the profile
     * preference.
     */
    public final void saveMttStatusFromDialog(View view, DialogInterface ignore, int which) {
        String mtt_status = ((EditText) view.findViewById(R.id.et_value)).getText().toString().trim();
        aplicacion.settings.mttStatus = (mtt_status.isEmpty()) ? null : mtt_status;
        ProfileUtils2.getProfilePrefs(aplicacion.settings.profile).edit().putString("mtt_status", aplicacion.settings.mttStatus).apply();
    }

    /**
     * Location events arriving while the activity is paused are dropped.
     */
    public final void onGpsEvent(LocationEvent locationEvent) {
        if (!paused)
            onLocationUpdated(locationEvent.location);
    }

    /**
     * Picking the entry that is already selected does nothing; any other choice is saved and the
     * long task reprocessed.
     */
    public final void onChoiceClicked(int type, MapStyleManager.MapStyle[] styles, DialogInterface dlg, int wich) {
        if (type != wich) {
            styles[wich].saveSelection();
            processLongTask();
        }
    }

    /**
     * The existing navigator is reused unless isNew is set or the factory reports that a
     * replacement is needed. The old one is detached before it is dropped. attach runs on every
     * call, including for a reused navigator.
     */
    public final void updateNavigation(MapSource mapSource, boolean isNew) {
        currentTrackName = mapSource.getPath();
        if (activeNavigator != null) {
            if (isNew || BitmapSourceFactory.needsReplacement(mapSource, activeNavigator)) {
                activeNavigator.detach(mapController);
                activeNavigator = BitmapSourceFactory.create(mapSource);
            }
        } else activeNavigator = BitmapSourceFactory.create(mapSource);

        activeNavigator.attach(aplicacion, mapContainer, mapController, mapSource, this.paused);
        // lastPreference copies the static preference only when the navigator is an overlay
        // source; otherwise it keeps its previous value.
        if (activeNavigator instanceof OverlayBitmapSource)
            lastPreference = OverlayBitmapSource.preference;
    }

    public final void refreshAll() {
        mapDataStore.refreshIcons(autoFollow, autoCenterActive || navigationActive, cacheLoader.gridIsEnabled(), cacheLoader.utmGridIsEnabled(), autoRotate);

        // With themed buttons in theme mode 2, the dark or light button color is picked by
        // comparing themeBackground with a fixed value; otherwise the plain button color applies.
        int mode_color = (aplicacion.settings.themedButtons && aplicacion.settings.themeMode == 2) ?
                (aplicacion.settings.themeBackground != -1580318 ? aplicacion.settings.darkButtonColor : aplicacion.settings.lightButtonColor) :
                aplicacion.settings.buttonColor;

        if (gpsButton != null) {
            gpsButton.setImageResource(aplicacion.settings.gpsOn ? R.drawable.botones_gps_on : R.drawable.botones_gps_off);
            ImageViewTintCompat.setTintList(gpsButton, ColorStateList.valueOf(mode_color));
        }
        if (bannerImage != null) {
            if (Aplicacion.instance.settings.logging) {
                bannerImage.setImageResource(R.drawable.botones_tracklogging_stop);
                ImageViewTintCompat.setTintList(bannerImage, ColorStateList.valueOf(mode_color));
            } else {
                // The record icon variant follows the resolved color. The tint is cleared so the
                // drawable shows its own colors.
                bannerImage.setImageResource(mode_color == aplicacion.settings.darkButtonColor ? R.drawable.rec_d : R.drawable.rec_l);
                ImageViewTintCompat.setTintList(bannerImage, null);
            }
        }
        gpsCursor.setDrawing(aplicacion.settings.gpsOn);
        supportInvalidateOptionsMenu();
        refreshChart();
        updateNavigationPanel();
    }

    @Override
    public void onSelectionChanged() {

        // The selection change is forwarded to every attached fragment that implements the
        // listener.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof CompSelector.SelectionListener)
                ((CompSelector.SelectionListener) f).onSelectionChanged();
        }
    }

    public final void setDashboardList(ArrayList listaruts, final boolean isroute) {

        new DialogWrapper.DialogBuilder(this)
                .setTheme(3)
                .setMessage(R.string.as_overlay2)
                .setPositiveButton(R.string.map_overlay, (DialogInterface dialog, int which) -> loadAsOverlay(listaruts, isroute, dialog, which))
                .setNegativeButton(R.string.ruta, (DialogInterface dialog, int which) -> loadAsRoute(listaruts, isroute, dialog, which)).create().show();
    }

    public final void setOrientationMode(boolean enabled) {
        if (enabled) {
            dispatchCommand(8);
        } else {
            dispatchCommand(16);
        }
    }

    /**
     * The checks run in order: active logging blocks the toggle, GPS on stops tracking, and a
     * selected device starts it in log-only mode, which skips the location permission request.
     */
    public final void toggleGpsTracking() {
        if (aplicacion.settings.logging) {
            safeToast(R.string.error_gps_is_logging, 3);
        } else if (aplicacion.settings.gpsOn) {
            safeToast(R.string.gps_destracking, 4);
            stopTracking();
        } else if (aplicacion.settings.gpsDeviceSelected) {
            enableGpsTracking(true, true);
        } else safeToast(R.string.bt_not_sel, 2);
    }

    /**
     * Without waypoint navigation, a current route with an end point is required. If waypoint
     * navigation is already on, this call turns all modes off.
     */
    public final void toggleNavigationMode() {
        Track ruta_actual = routeManager2.getCurrentRoute();
        if (!aplicacion.settings.wptNavigation && (ruta_actual == null || ruta_actual.getLastPoint() == null))
            safeToast(R.string.not_allowed_here, 3);
        else if (aplicacion.settings.wptNavigation) {
            applyModeAction(MapAction.STOP_ALL_MODES);
        } else if (ruta_actual != null) {
            final Waypoint pfinal = ruta_actual.getLastPoint();
            if (pfinal != null)
                applyRouteTrack(ruta_actual, pfinal, true);
        }
    }

    /**
     * Stopping all modes first means waypoint navigation starts from a clean mode state. When
     * track is true and GPS is off, resetNavigation runs before the mode switch.
     */
    public final void applyRouteTrack(Track ruta_actual, final Waypoint pfinal, boolean track) {
        applyModeAction(MapAction.STOP_ALL_MODES);
        routeManager2.startWptNav(ruta_actual, pfinal);
        if (track && !aplicacion.settings.gpsOn) resetNavigation();
        applyModeAction(MapAction.SWITCH_WPT_NAV_CURRENT);
    }

    public final void disableLocationUpdates() {
        toggleRecording(false);
    }

    public final void updateSelectedWaypoint(VisitorNode selectedObject) {
        final Waypoint wp = selectedObject.owner;
        if (aplicacion.settings.wptNavigation || aplicacion.settings.routeNavigation) drawingLayer.setPoint(wp);
        if (aplicacion.settings.showTargetInfo) {
            ImageLoader2.loadIcon(compassIcon, wp);
            // A non-empty label wins over the waypoint name.
            navMessage.setText((wp.label != null && !wp.label.isEmpty()) ? wp.label : wp.getName());
        }
        if (!paused)
            redrawMap();
    }

    /**
     * With storage migration needed, results arrive as URIs. Several come in ClipData, a single
     * one in getData. mimes stays index-aligned with list, and an entry is null when its item
     * carries no intent.
     */
    public final void onFilesChosen(int chooserType, Intent data) {
        if (aplicacion.isStorageMigrationNeeded()) {
            final ClipData clipData = data.getClipData();
            final ArrayList<Uri> list = new ArrayList<>();
            // mimes starts empty so it is never null; when neither source has data, list stays
            // empty and nothing is loaded.
            String[] mimes = new String[0];
            if (clipData != null) {
                mimes = new String[clipData.getItemCount()];
                for (int i = 0; i < mimes.length; i++) {
                    final ClipData.Item item = clipData.getItemAt(i);
                    final Uri uri = item.getUri();
                    mimes[i] = item.getIntent() != null ? item.getIntent().getType() : null;
                    list.add(uri);
                }
            } else if (data.getData() != null) {
                list.add(data.getData());
                mimes = new String[]{data.getType()};
            }
            if (!list.isEmpty()) {
                if (chooserType == LOAD_SIMULATION) {
                    // Simulation uses only the first chosen file; any others are ignored.
                    routeManager.startMockTrack(-1L, list.get(0).getPath());
                } else
                    loadUrisAsync(list.toArray(new Uri[0]), mimes, chooserType == 4);
                Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
            }
        } else {

            final List<LocalFile> filesDir = (List<LocalFile>) data.getSerializableExtra("results");
            if (filesDir != null && !filesDir.isEmpty()) {
                final IFile file = filesDir.get(0).k0();
                // The last directory is remembered under dir_gpx for chooser type 3 and under
                // dir_gpx_o otherwise, and only when the nested file exists.
                if (file != null && file.k0() != null && file.k0().exists()) {
                    ProfileUtils2.getDefaultEditor().
                            putString(chooserType == 3 ? "dir_gpx" : "dir_gpx_o", file.getAbsolutePath()).apply();
                }

                if (chooserType == LOAD_SIMULATION) {
                    routeManager.startMockTrack(-1L, filesDir.get(0).getAbsolutePath());
                } else {
                    String[] rutas = new String[filesDir.size()];
                    for (int i = 0; i < rutas.length; i++)
                        rutas[i] = filesDir.get(i).getAbsolutePath();
                    loadPathsAsync(rutas, false, chooserType == 4);
                }
            }
        }
    }

    public final void generateMapDatabase() {
        displayProgressDialog(getString(R.string.generando_mapdb), null, false);
        aplicacion.getWorkerPool().submit(StartupTasks.wrapInitMapDatabase(this));
    }

    /**
     * Filtering is disabled and a move begins before the listener is set. postInvalidate queues a
     * redraw, during which the view's computeScroll can reach the listener, and it may be called
     * off the UI thread.
     */
    @Override
    public void setComputedScrollCallback(MapViewContract.ComputedScrollListener listener) {
        mapController.setFilteringEnabled(false);
        mapController.beginMove();
        ((MapViewContract) mapController.getView()).setCallWhenComputedScroll(listener);
        mapController.getView().postInvalidate();
    }

    public final void showLoadRouteDialog(final boolean isRoute) {
        DialogWrapper2.Builder builder = new DialogWrapper2.Builder(this).setTitleRes(R.string.opts_route_load)
                .setCustomMessage(getString(R.string.init_nav, getString(isRoute ? R.string.load_route : R.string.load_wpts)))
                .setConfirmButton(getString(R.string.yes), (d, w) -> startRouteNavigation(isRoute, d, w));
        // The More button appears only when it is not hidden in settings; No has no listener and
        // only dismisses.
        if (!aplicacion.settings.hideRouteMoreOptions)
            builder.setNeutralButton(getString(R.string.more), (d, w) -> showMoreRouteOptions(d, w));

        builder.setCancelButton(getString(R.string.no), null).create().show();
    }

    public final void centerOnCurrentLocation() {
        showNearbyMaps(mapController.getCenterLocation());
    }


    public final void toggleGpsGateTracking() {
        if (aplicacion.settings.gpsGateTracking) {
            aplicacion.tracker.stop(TrackerService.TrackerType.GPSGATETRACKING);
            safeToast(R.string.stop_gpsgatelivetracking, 4);
        } else {
            // gpsOn is read again right after resetNavigation, because that call may change it.
            // Gate tracking starts only if GPS is on afterwards.
            if (!aplicacion.settings.gpsOn) resetNavigation();
            if (aplicacion.settings.gpsOn) {
                aplicacion.tracker.start(TrackerService.TrackerType.GPSGATETRACKING);
                safeToast(R.string.start_gpsgatelivetracking, 4);
                refreshAll();
            } else
                safeToast(R.string.busca_cache_err, 2);
        }
    }

    public final void showDonationDialog() {
        new SocketClient().requestStartActivity();
    }

    public final void confirmWaypointPosition() {
        final MapGeometry metrics = mapController.getGeometry();
        // The conversion uses the current map geometry and writes latitude to index 0 and
        // longitude to index 1 of the shared buffer.
        metrics.pixelToLatLon(currentWaypoint2.pixelX, currentWaypoint2.pixelY, doubleBuffer);
        currentWaypoint2.latitude = doubleBuffer[0];
        currentWaypoint2.longitude = doubleBuffer[1];
        currentWaypoint2.altitude = getAltitudeAt(currentWaypoint2.latitude, currentWaypoint2.longitude);
        // Only waypoints with a non-negative id are written back to the repository.
        if (currentWaypoint2.id >= 0)
            TrackRepository.updateAsync(currentWaypoint2);
        gpsActive = false;
        MessageDialogFragment msg = MessageDialogFragment.createWithOptions(null, getString(R.string.confirm_wpt_pos), true, false, 3);
        msg.setAcceptListener(this::releaseOverlay);
        // The geometry captured before the dialog is passed on, so cancelling restores against the
        // same projection that placed the waypoint.
        msg.setCancelListener(() -> restoreWaypointPosition(metrics));
        msg.showDialog(getSupportFragmentManager(), "conf_wpt", true);
    }

    public final void loadWaypointList(final List waypoints) {
        displayWaypoints(waypoints, true, true);
    }

    public final void loadWaypointsByIds(final long[] idWpts, boolean isRoute, final boolean asOverlay) {
        // A null or empty id array returns before any progress dialog is shown, so there is
        // nothing to dismiss.
        if (idWpts == null || idWpts.length == 0) return;
        runWithProgress(new LoadTask() {

            public final void onLoaded(Track ruta, boolean asOverlay, boolean isRoute) {
                // This is checked again on the handler thread, since the activity can finish
                // between the post and its execution.
                if (destroyed || isFinishing()) return;
                dismissProgressDialog();
                if (getMapHolder(ActivityMap2.this) instanceof RoutePlannerActivityFragment) {
                    Waypoint wp = !ruta.getWaypoints().isEmpty() ? (Waypoint) ruta.getWaypoints().get(0) : null;
                    if (wp != null) {
                        ((RoutePlannerActivityFragment) getMapHolder(ActivityMap2.this)).showWaypoint(wp, wp.latitude, wp.longitude, wp.altitude, new int[]{0, 0});
                        getMapController(ActivityMap2.this).centerOn(wp.latitude, wp.longitude);
                    }
                } else if (asOverlay) {
                    // The overlay is added only when the loaded track has an end point to center
                    // on.
                    GeoPoint wp = ruta.getLastPoint();
                    if (wp != null) {
                        getTrackingService(ActivityMap2.this).addOverlay(ruta, true, true, true);
                        ActivityMap2.this.redrawMap();
                        refreshOverlays(ActivityMap2.this);
                        getMapController(ActivityMap2.this).centerOn(wp.latitude, wp.longitude);
                    }
                } else {

                    final int added = getOverlayManager(ActivityMap2.this).addWaypoints(ruta.getWaypoints());
                    onWaypointsAdded(ActivityMap2.this, true, added);
                    if (isRoute)
                        showNavigationOptions(ActivityMap2.this, 1);
                    else {
                        // Command 114 is dispatched only when no following or navigation mode is
                        // active.
                        if (!aplicacion.settings.followingTrack && !aplicacion.settings.wptNavigation && !aplicacion.settings.routeNavigation) {
                            dispatchCommand(114);
                        }
                    }
                }
                safeToast(asOverlay ? R.string.msg_wpts_overlay_ok : R.string.msg_wpts_ok, 1);
            }

            @Override
            public void run() {
                final Track track = new Track();
                TrackRepository.loadInto(track, idWpts, asOverlay);
                // The activity may be cancelled or finishing while tracks load in the background,
                // so results are posted only if it is still alive.
                if (!cancelled && !destroyed && !isFinishing())
                    getHandler2(ActivityMap2.this).post(() -> onLoaded(track, asOverlay, isRoute));
            }
        });
    }

    @Override
    public void onCoordinatesSet(double[] coordinates, CoordinateInputDialog dialog) {
        // NaN is checked first because every comparison with NaN is false, so the range test below
        // would let a NaN coordinate through to centerOn.
        if (Double.isNaN(coordinates[0]) || Double.isNaN(coordinates[1])) return;
        // ignore coordinates outside the valid latitude/longitude range
        if (coordinates[1] < -180
                || coordinates[1] > 180
                || coordinates[0] < -90
                || coordinates[0] > 90) return;


        scheduleIndicator(false);
        mapController.centerOn(coordinates[0], coordinates[1]);
        onTrackTasks();
    }

    /**
     * Elevation values at or below -9999 take the command 110 path instead of opening the height
     * map.
     */
    public final void checkLocationAvailable() {
        final CompositeElevationProvider mhp = CompositeElevationProvider.getDefault();
        final Location loc = mapController.getCenterLocation();
        final float elevation = mhp.getElevation(loc.getLatitude(), loc.getLongitude());
        if (elevation <= -9999)
            dispatchCommand(110);
        else
            openHeightMap();
    }

    public final void requestGpsStatus() {
        dispatchCommand(113);
    }

    public final void toggleLiveTracking() {
        if (aplicacion.settings.liveTracking) {
            aplicacion.tracker.stop(TrackerService.TrackerType.LIVETRACKING);
            safeToast(R.string.stop_livetracking, 4);
        } else {
            // Same re-check as for gate tracking: live tracking is dispatched only if GPS is on
            // after resetNavigation.
            if (!aplicacion.settings.gpsOn) resetNavigation();
            if (aplicacion.settings.gpsOn) {
                dispatchCommand(100);
                refreshAll();
            } else
                safeToast(R.string.busca_cache_err, 2);
        }
    }

    /**
     * Forecasts require one of the donated, premium or licensed flags. A missing last location
     * only shows a toast.
     */
    public final void showForecast() {
        if (!(BuildFlags.donated || BuildFlags.premium || BuildFlags.licensed)) {
            safeToast(R.string.only_donate2, 3);
            return;
        }
        final Location location = GpsTracker.getInstance().getBestLastLocation(true);

        if (location != null) {
            safeToast(R.string.searching_forecast, 4);
            new ForecastWeatherController().getForecast(location.getLatitude(), location.getLongitude(),
                    (forecastWeather, errorMessage) -> showWeatherDialog(forecastWeather, errorMessage));
        } else
            safeToast(R.string.err_no_loc2, 2);
    }


    /**
     * Stores the compass singleton and registers this activity as its listener; the result is
     * whatever addListener returns.
     */
    public final boolean hasFeatureAccess() {
        listAdapter = CompassTracker.getInstance();
        return listAdapter.addListener(this);
    }

    public final void cancelOperation() {
        MapStyleManager.reloadMapStyles();
        dismissProgressDialog();
    }

    /**
     * Errors without a message are dropped without any toast.
     */
    public final void onErrorReceived(Throwable err) {
        if (err != null && err.getMessage() != null)
            safeToast(err.getMessage(), 3);
    }

    /**
     * The order matters. All modes stop first, and the route is reversed before navigation starts,
     * so waypoint navigation targets the end point of the reversed route.
     */
    public final void applyRouteNavigationOptions(RouteNavigationOptionsScrollView options, DialogInterface dialog, int which) {
        applyModeAction(MapAction.STOP_ALL_MODES);
        final boolean OPTION_1 = options.isCheckBoxOption1Checked();
        if (OPTION_1)
            applyModeAction(MapAction.REVERSE_ROUTE);

        final boolean OPTION_2 = options.isRadioButtonOption2Checked();
        final boolean OPTION_3 = options.isRadioButtonOption1Checked();

        if (OPTION_2) {
            Track ruta_actual = routeManager2.getCurrentRoute();
            if (ruta_actual != null) {
                Waypoint pfinal = ruta_actual.getLastPoint();
                if (pfinal != null) {

                    applyRouteTrack(ruta_actual, pfinal, false);
                }
            }
        } else if (OPTION_3) {
            applyModeAction(MapAction.SWITCH_ROUTING);
        }

        // Both alarms are switched explicitly on or off every time, so an alarm state from a
        // previous session never carries over. Alarms turn on only when option 2 or option 3 chose
        // a navigation mode.
        if ((OPTION_2 || OPTION_3) && (options.isCheckBoxOption2Checked()))
            applyModeAction(MapAction.ROUTE_ALARM_ON);
        else applyModeAction(MapAction.ROUTE_ALARM_OFF);

        // Either checkbox 3 or checkbox 5 turns the waypoint alarm on.
        if ((OPTION_2 || OPTION_3) && (options.isCheckBoxOption3Checked() || options.isCheckBoxOption5Checked()))
            applyModeAction(MapAction.WPT_ALARM_ON);
        else applyModeAction(MapAction.WPT_ALARM_OFF);

        if (options.isRadioOption0Checked()) {
            if (aplicacion.settings.logging) setLayoutFlag(true);
            enableGpsMode(0, true);
        } else if (options.isRadioOption0Checked2()) {
            if (!aplicacion.settings.gpsOn) resetNavigation();
        } else if (options.isRadioOption1Checked()) {
            if (aplicacion.settings.logging) setLayoutFlag(true);
            setLayoutFlag(true);
        }
    }

}
