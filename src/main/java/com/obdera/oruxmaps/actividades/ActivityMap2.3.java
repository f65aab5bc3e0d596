package com.obdera.oruxmaps.actividades;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.pintables.CursorGpsPintable;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.BottomSheetPanel;
import unnamed.BuildFlags;
import unnamed.ChartLongPressMenu;
import unnamed.CompSelector;
import unnamed.CompassTracker;
import unnamed.CompositeElevationProvider;
import unnamed.ConfigurableLayer;
import unnamed.ConnectionListener;
import unnamed.CoordinateInputDialog;
import unnamed.CoordinateParser;
import unnamed.DashboardControl;
import unnamed.DrawLineEvent;
import unnamed.ExternalSources;
import unnamed.GeoPoint;
import unnamed.GpsStatusEvent;
import unnamed.InteractiveToolPanel;
import unnamed.LayerOptions;
import unnamed.MapLayer;
import unnamed.MapRefreshEvent;
import unnamed.MeasureOverlay;
import unnamed.MeasurePanel;
import unnamed.ActivityNav;
import unnamed.PreferenceUtils;
import unnamed.ProfileUtils2;
import unnamed.RouteTracker;
import unnamed.ScreenState;
import unnamed.SelectionOverlay;
import unnamed.SensorSubscriber;
import unnamed.StatusOverlay;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackEditorPanel;
import unnamed.TrackImport;
import unnamed.TrackLogger;
import unnamed.UiUtils;
import unnamed.UrlTemplate;
import unnamed.Waypoint;
import unnamed.WaypointTypeDialog;

/**
 * Main map screen. It handles map gestures, GPS logging start, tool panels and dashboard
 * visibility, and reloads its settings from the active profile.
 */
public class ActivityMap2 extends MiSherlockFragmentActivity implements CompassTracker.OrientationListener,
        ChartLongPressMenu.ChartSettingsListener, CompSelector.SelectionListener,
        CoordinateInputDialog.OnCoordinatesSetListener, MiSherlockFragmentActivity.UiThreadRunner,
        MapTouchHandler.MapTouchCallbacks, BottomSheetPanel.FragmentHost, ShortcutManager.ActionListener,
        View.OnDragListener, WaypointTypeDialog.OnWaypointSelectedListener {
    public boolean dashboardViewer;
    public boolean showLastDistance;
    public int viewerLine;
    public boolean trackballEnabled;
    public boolean gpsStartPending;
    public ImageView centerImage;
    public boolean menuCreated;
    public boolean moveCursorWithDashboard;
    public boolean mapModeOneActive;
    public boolean secondDashboard;
    public int pendingGpsMode;
    public RotatingViewView compassView;
    public boolean mapModeTwoActive;
    public boolean alwaysCompass;
    public CursorGpsPintable gpsCursor;
    public boolean mapModeThreeActive;
    public boolean autoWaypoint;
    public boolean gpsWasActive;
    public boolean menuVisible;
    public int mapMode;
    public int screenHeight;
    public BottomSheetPanel activeTool;
    public boolean pinchZoomEnd;
    public boolean centerModeOne;
    public boolean showAltitudeGraph;
    public boolean centerModeTwo;
    public boolean restoreAltitudeGraph;
    public MapLayer currentLayer;
    public boolean fragmentsMap;
    public boolean animatingMap;
    public boolean dashboardScale;
    public boolean followLocked;
    public int autoScrollDelay;
    public boolean uiJd;
    public DrawerLayout drawerLayout;
    public boolean dashboardAutoHide;
    public long lastScrollTime;
    public boolean dashboardAutoHideUp;
    public long lastSaveTime;
    public MapController mapController;
    public boolean dashboardAutoHideLateral;
    public float compassHeading;
    public StatusOverlay statusOverlay;
    public Animation showAnimation;
    public long lastLoadCheck;
    public boolean volumeZoomEnabled;
    public boolean altitudeGraphUp;
    public ViewGroup toolContainer;
    public boolean volumeVoice;
    public int zoomKeysStep;
    public boolean controlsVisible;
    public View controlsPanel;
    public long lastClickTime;
    public MapTouchHandler touchHandler;
    public ScreenState screenState;
    public boolean startGpsOnInit;
    public int screenWidth;
    public boolean firstLayout;
    public int statusBarHeight;
    public int defaultWptAsk;
    public boolean mapReady;
    public int defaultWptAsk2;
    public int routeMenu;
    public boolean clipboardDb;
    public Waypoint selectedWaypoint;
    public int volumeZoomStep;
    public boolean mapRotationSwipe;
    public TrackLogger trackLogger;
    public boolean dashboardLong;
    public RouteTracker routeTracker;
    public long lastGpsTime;
    public int cursorMode;
    public View dashboardView;
    public long lastUpdateTime;
    public boolean uiLps;
    public boolean uiSps;
    public PowerManager.WakeLock wakeLock;
    public boolean uiPps;
    public int edgeMargin;
    public boolean uiTwos;
    public Handler handler;
    public boolean dplLps;
    public boolean fabEnabled;
    public int centerIcon;
    public TextView coordLabel;
    public boolean precisionCircle;
    public int autoRotation;
    public final SensorSubscriber mapState = new SensorSubscriber();
    public boolean scrollStopsFollow = true;
    public boolean zoomRotate = true;
    public String trackKeep = "0";
    public int zoomStep = 1;
    public ArrayList dashboardControls = new ArrayList<>();
    public final ConnectionListener connectionListener;

    public interface IntCallback {
        void onResult(int value);
    }

    public static class TouchState {
        public boolean active;
        public float downX;
        public float downY;
        public float currentX;
        public float currentY;
    }

    public final void acquireWakeLock() {
        // Releasing first means repeated calls never leave more than one lock held by this
        // activity.
        releaseWakeLock();
        (wakeLock = ((PowerManager) getApplicationContext().getSystemService("power"))
                .newWakeLock(aplicacion.prefs.wakeLockLevel, toString())).acquire();
    }

    public final void openMultitrack() {
        // Any one of the three build flags unlocks the feature. Registration is checked after
        // that.
        if (!BuildFlags.donateVersion && !BuildFlags.fullVersion && !BuildFlags.multitrackUnlocked) {
            aplicacion.showToast(getString(com.obdera.oruxmapsIGN.R.string.only_donate2), 1);
            return;
        }
        if (Aplicacion.instance.isRegistered()) {
            startActivity(new Intent(this, ActivityMultitrack.class));
        } else {
            aplicacion.showMessageRes(com.obdera.oruxmapsIGN.R.string.no_registrado, 1, 2);
        }
    }

    public final void openEndDrawer() {
        // 8388613 is the value of Gravity.END.
        drawerLayout.L(8388613);
    }

    public final void onMapRefreshEvent(MapRefreshEvent event) {
        // Refresh events arriving while paused are dropped. onDrawLineEvent does the same.
        if (!paused) {
            refreshMap();
        }
    }

    public final void onStartGpsModeOne(DialogInterface dialog, int which) {
        if (!startGps(1, true)) {
            safeToast(com.obdera.oruxmapsIGN.R.string.error_gps_no_enabled, 3);
        }
    }

    public final void openInfoUrl() {
        String template = (String) coordLabel.getTag(com.obdera.oruxmapsIGN.R.id.tag_url);
        // A missing or empty template does nothing. A null formatted URL and any failure to start
        // an activity are also dropped silently.
        if (template != null && !template.isEmpty()) {
            Location center = mapController.getCenter();
            double elevation = CompositeElevationProvider.getDefault().getElevation(center.getLatitude(), center.getLongitude());
            float rotation = mapController.getMapRotation();
            String url = UrlTemplate.format(template, center, mapController.getZoomLevel(), mapController.getCurrentMap().mapId, rotation, elevation);
            if (url != null) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // no app can open the link
                }
            }
        }
    }

    public final void exitCurrentMapMode() {
        // At most one mode is exited, checked in the order one, two, three.
        if (mapModeOneActive) {
            exitMapModeOne();
        } else if (mapModeTwoActive) {
            exitMapModeTwo();
        } else if (mapModeThreeActive) {
            exitMapModeThree();
        }
    }

    public final void loadWaypointFromIntent(Intent intent) {
        long waypointId = intent.getLongExtra("wpt_id", -1L);
        // The default -1 means no waypoint was passed. The progress dialog is shown before the
        // lookup moves to the executor.
        if (waypointId > -1L) {
            displayProgressDialog(getString(com.obdera.oruxmapsIGN.R.string.proceso_largo), null, false);
            aplicacion.getExecutor().execute(() -> showWaypointById(waypointId));
        }
    }

    @Override
    public void onMapScroll(float dx, float dy, boolean byUser) {
        BottomSheetPanel tool = activeTool;
        // An active interactive tool can veto map scrolling. The scale handler applies the same
        // rule.
        if (tool instanceof InteractiveToolPanel && !((InteractiveToolPanel) tool).allowsScroll()) {
            return;
        }
        // A user scroll turns auto-centering off only when GPS is active and follow is not locked.
        // The cursor must also be shown and the map currently auto-centered.
        if (byUser && aplicacion.prefs.gpsActive && this.scrollStopsFollow && !followLocked && gpsCursor.isDisplayed() && isAutoCentered()) {
            setAutoCenter(false);
        }
        lastScrollTime = System.currentTimeMillis();
        mapController.scrollBy(dx, dy);
        onMapMoved();
    }

    public final void animateScale(float from, float to, float nextFrom, float nextTo) {
        animatingMap = true;
        // Updates stay disabled and the gesture stays open until onAnimationEnd re-enables and
        // ends them. Every path through the end listener does both.
        mapController.setUpdatesEnabled(false);
        mapController.beginGesture();
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(300L);
        animator.addUpdateListener(update -> onScaleAnimationUpdate(animator, from, to, update));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator finished) {
                ActivityMap2.getMapController(ActivityMap2.this).setUpdatesEnabled(true);
                ActivityMap2.getMapController(ActivityMap2.this).endGesture();
                // Equal next values mean no further step is queued. Only on the final step are the
                // cursor arrows recomputed, relative to the current map rotation.
                if (nextFrom != nextTo && !ActivityMap2.this.paused) {
                    // chain the next scale step
                    ActivityMap2.startScaleAnimation(ActivityMap2.this, nextFrom, nextTo, false);
                } else {
                    if (ActivityMap2.getLastLocation(ActivityMap2.this) != null) {
                        // The cursor direction is the map rotation minus the GPS bearing. For
                        // example, a rotation of 30 and a bearing of 90 give -60.
                        ActivityMap2.getGpsCursor(ActivityMap2.this)
                                .setDirection(ActivityMap2.getMapController(ActivityMap2.this).getMapRotation()
                                - ActivityMap2.getLastLocation(ActivityMap2.this).getBearing());
                        ActivityMap2.getGpsCursor(ActivityMap2.this)
                                .setCompassDirection(ActivityMap2.getMapController(ActivityMap2.this).getMapRotation()
                                - ActivityMap2.getCompassHeading(ActivityMap2.this));
                    }
                    ActivityMap2.this.refreshMap();
                }
                // This is cleared in both branches. A chained step sets it again when it starts.
                ActivityMap2.setAnimating(ActivityMap2.this, false);
            }
        });
        animator.start();
    }

    public final void openTrackEditor() {
        // The editor is refused while recording. Otherwise prepareForTool must agree before the
        // panel is shown.
        if (aplicacion.prefs.recording) {
            safeToast(com.obdera.oruxmapsIGN.R.string.disable_logging_, 3);
        } else if (prepareForTool()) {
            centerImage.setVisibility(0);
            (activeTool = new TrackEditorPanel(this, mapController, (panel, done) -> onToolPanelResult(panel, done),
                    new SelectionOverlay(true))).show(toolContainer, 0, 0);
        }
    }

    public final void toggleAprs() {
        toggleSource(ExternalSources.Source.APRS, false, aplicacion.prefs.aprsEnabled, com.obdera.oruxmapsIGN.R.string.qa_aprs, 0);
        supportInvalidateOptionsMenu();
        refreshMap();
    }

    public final void openQuickPanel() {
        UiUtils.showQuickPanel(this, false);
    }

    public final boolean startGps(int mode, boolean checkPermission) {
        // The pending flag and mode are set before any check, so a permission flow that interrupts
        // can still see what was requested. The flag is cleared only once every check has passed.
        gpsStartPending = true;
        pendingGpsMode = mode;
        if (this.aplicacion.prefs.gpsActive) {
            gpsWasActive = true;
        } else {
            gpsWasActive = false;
            // The provider is checked only when GPS is not already active. A false return here, or
            // any return false below, means logging did not start yet.
            if (!checkGpsProvider(false, false)) {
                return false;
            }
        }
        if (checkPermission && !checkGpsPermission(true)) {
            // Without permission, start is deferred until permission is granted, and this call
            // reports failure.
            runWhenPermitted(() -> startGpsDeferred(mode));
            return false;
        }
        int sdk = Build.VERSION.SDK_INT;
        // Background location is requested on API 29 and up, and notifications on 33 and up. If
        // the helper returns false, starting stops here.
        if (sdk >= 29 && !ActivityNav.requestPermission(this, false, "android.permission.ACCESS_BACKGROUND_LOCATION",
                com.obdera.oruxmapsIGN.R.string.perm_gps_bk, 18)) {
            return false;
        }
        if (sdk >= 33 && !ActivityNav.requestPermission(this, false, "android.permission.POST_NOTIFICATIONS",
                com.obdera.oruxmapsIGN.R.string.permiss_notif, 22)) {
            return false;
        }
        gpsStartPending = false;
        // Only mode 0 saves the previous track first. The save runs on the executor or inline,
        // depending on saveTrackInBackground, and always before the logger restarts.
        if (mode == 0) {
            // mode 0 closes the current track and saves it before a new one starts
            trackLogger.closeTrack();
            Track track = trackLogger.getTrack();
            if (this.aplicacion.prefs.saveTrackInBackground) {
                this.aplicacion.getExecutor().execute(() -> saveTrackAsync(track));
            } else {
                TrackDbOps.saveTrack(track, null, false, false);
            }
        }
        trackLogger.start(this.aplicacion.prefs.logInterval, mode);
        updateGpsButtons();
        updateDashboard(false);
        refreshMap();
        return true;
    }

    public final void onLayerOptionClick(LayerOptions.Option[] options, DialogInterface dialog, int which) {
        if (currentLayer instanceof ConfigurableLayer) {
            options[which].activate();
            ((ConfigurableLayer) currentLayer).applyOption(options[which]);
        }
    }

    public final void onDrawLineEvent(DrawLineEvent event) {
        if (!paused) {
            ArrayList points = event.points;
            drawLine(points, points.size(), event.color, event.width);
        }
    }

    public final void onStartGpsModeTwo(DialogInterface dialog, int which) {
        if (!startGps(2, true)) {
            safeToast(com.obdera.oruxmapsIGN.R.string.error_gps_no_enabled, 3);
        }
    }

    public final Location handleLoadIntent(Intent intent) {
        // The extras are tested in a fixed order: continue track, then load routes, then load
        // waypoints, then import a track. Only the first match runs.
        boolean continueTrack = intent.getBooleanExtra("continuaTrack", false);
        Location location = null;
        if (continueTrack) {
            continueTrack(intent.getLongExtra("trackId", -1L));
        } else if (intent.getBooleanExtra("cargaRuta", false)) {
            loadRoutes(intent.getLongArrayExtra("trackId"), false, false);
        } else if (intent.getBooleanExtra("cargaPuntos", false)) {
            long[] waypointIds = intent.getLongArrayExtra("wpts");
            if (intent.getBooleanExtra("verenmapa", false)) {
                showWaypointsOnMap(waypointIds, false, false);
            } else {
                loadWaypoints(waypointIds, !intent.getBooleanExtra("cargarcomoruta", false));
            }
        } else {
            Track track = TrackImport.fromIntent(intent);
            if (track != null) {
                applyAction(MapAction.STOP_ALL_MODES);
                routeTracker.loadTrack(track);
                int navigateIndex = intent.getIntExtra("navigatetoindex", -1);
                List waypoints = track.getWaypoints();
                // The index must lie in 0..size-1. Anything else, including the default -1, falls
                // back to the track's start.
                if (navigateIndex > -1 && navigateIndex < waypoints.size()) {
                    navigateToWaypoint(track, (Waypoint) waypoints.get(navigateIndex), true);
                } else {
                    // The first track point is preferred, then the first route point. If the track
                    // has neither, the returned location stays null.
                    GeoPoint start = track.getFirstTrackPoint();
                    if (start == null) {
                        start = track.getFirstRoutePoint();
                    }
                    if (start != null) {
                        // A Location is returned only for an imported track opened without a valid
                        // waypoint index. It carries just latitude and longitude.
                        location = new Location("");
                        location.setLatitude(start.latitude);
                        location.setLongitude(start.longitude);
                    }
                    if (!paused) {
                        handleAction(114);
                    }
                }
            }
        }
        return location;
    }

    /**
     * Rotation is disabled again only when zoomRotate is off.
     */
    public final void resetMapRotation() {
        mapController.setMapRotation(0.0F);
        if (!zoomRotate) {
            mapController.setRotationEnabled(false);
        }
        gpsCursor.setDirection(0.0F);
        // Rotation was just set to 0, so the compass direction here equals -compassHeading.
        gpsCursor.setCompassDirection(mapController.getMapRotation() - compassHeading);
        compassView.setDireccion(0.0F);
        gpsCursor.invalidate();
        compassView.invalidate();
    }

    @Override
    public boolean onMapTap(float x, float y) {
        MapController controller = mapController;
        boolean handled = true;
        controller.setUpdatesEnabled(true);
        mapController.endGesture();
        if (dplLps && uiPps) {
            onTapAction();
            return true;
        }
        if (aplicacion.prefs.ignoreEdgeTaps) {
            // taps near the top or bottom edge are consumed
            int margin = this.edgeMargin;
            // Taps within edgeMargin of the top or bottom are consumed. For example, with
            // screenHeight 1920 and margin 100, y < 100 or y > 1820 is swallowed.
            if (y < margin || y > screenHeight - margin) {
                return handled;
            }
        }
        // Returning false leaves the tap unhandled by this method.
        return false;
    }

    public final void animateScaleSnap(float from, float to, boolean snapAfter) {
        // TouchState is used here only as a mutable holder the lambda and listener can share.
        // downX and downY carry from and to, and active marks a cancelled animation.
        TouchState state = new TouchState();
        state.downX = from;
        state.downY = to;
        animatingMap = true;
        mapController.setUpdatesEnabled(false);
        mapController.beginGesture();
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(300L);
        animator.addUpdateListener(update -> onSnapScaleAnimationUpdate(animator, from, state, to, update));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator cancelled) {
                // Android calls onAnimationEnd after onAnimationCancel. This flag tells
                // onAnimationEnd that the run was cancelled, so it skips the snap to the nearest
                // scale.
                state.active = true;
                super.onAnimationCancel(cancelled);
            }

            @Override
            public void onAnimationEnd(Animator finished) {
                MapController controller = ActivityMap2.getMapController(ActivityMap2.this);
                controller.setUpdatesEnabled(true);
                ActivityMap2.getMapController(ActivityMap2.this).endGesture();
                // Snapping starts a further scale animation, which then ends in this same handler.
                // A paused activity or a cancelled run falls through to a plain refresh instead.
                if (snapAfter && !ActivityMap2.this.paused && !state.active) {
                    // settle on the nearest scale
                    float scale = ActivityMap2.getMapController(ActivityMap2.this).getScale();
                    float nearest = ActivityMap2.getMapController(ActivityMap2.this).getNearestScale(scale);
                    ActivityMap2.startScaleAnimation(ActivityMap2.this, scale, nearest,
                            ActivityMap2.getPendingScaleSteps(ActivityMap2.this) < 2);
                } else {
                    ActivityMap2.this.refreshMap();
                }
                ActivityMap2.setAnimating(ActivityMap2.this, false);
            }
        });
        animator.start();
    }

    public final void openMeasureTool() {
        if (prepareForTool()) {
            (activeTool = new MeasurePanel(this, mapController, new MeasureOverlay())).show(toolContainer, 0, 0);
        }
    }

    public final void toggleAis() {
        ExternalSources.Source source = ExternalSources.Source.AIS;
        AppPreferences prefs = aplicacion.prefs;
        toggleSource(source, prefs.aisNetworkMode, prefs.aisEnabled, com.obdera.oruxmapsIGN.R.string.ais_, 15);
        supportInvalidateOptionsMenu();
        refreshMap();
    }

    public final void openWaymarkedTrails() {
        startActivityForResult(new Intent(this, ActivityMapWayMarkedTrails.class), 6868);
    }

    public final void onGpsStatusEvent(GpsStatusEvent event) {
        handler.obtainMessage(19, 0, event.active ? 3 : 0).sendToTarget();
    }

    public final void onStartGpsNewTrack(DialogInterface dialog, int which) {
        if (!startGps(0, true)) {
            safeToast(com.obdera.oruxmapsIGN.R.string.error_gps_no_enabled, 3);
        }
    }

    public void onCoordinatesEntered(String text, boolean centerMap, boolean saveAsWaypoint, boolean showInfo) {
        Waypoint waypoint = CoordinateParser.parse(text);
        // Text that does not parse yields null and is silently ignored.
        if (waypoint != null) {
            // Saving as a waypoint always centers on the point and ignores centerMap.
            if (saveAsWaypoint) {
                trackLogger.addWaypoint(waypoint, true);
                mapController.centerOn(waypoint.latitude, waypoint.longitude);
                refreshMap();
            } else {
                goToWaypoint(waypoint, showInfo, centerMap);
            }
        }
    }

    public final void loadPreferences() {
        // All settings here come from the active profile's preferences, not the global ones.
        SharedPreferences preferences = ProfileUtils2.getProfilePrefs(aplicacion.prefs.profileName);
        autoScrollDelay = PreferenceUtils.getInt(preferences, "autoscroll", 10000);
        boolean fabDefault = true;
        dashboardScale = preferences.getBoolean("dashboard_scale", true);
        dashboardAutoHide = preferences.getBoolean("dashboard_autohide", false);
        dashboardAutoHideUp = preferences.getBoolean("dashboard_autohide_up", false);
        dashboardAutoHideLateral = preferences.getBoolean("dashboard_autohide_lat", false);
        fragmentsMap = preferences.getBoolean("frags_map", false);
        dashboardLong = preferences.getBoolean("dashboard_largos", false);
        mapRotationSwipe = preferences.getBoolean("sw_mp_rtt", true);
        // Both zoom step settings are either 2 or 1.
        zoomKeysStep = preferences.getBoolean("app_zoom_keys1", false) ? 2 : 1;
        volumeZoomStep = preferences.getBoolean("app_zoom_vol1", true) ? 2 : 1;
        zoomRotate = preferences.getBoolean("app_zoom_rotar", true);
        uiJd = preferences.getBoolean("ui_jd", false);
        pinchZoomEnd = preferences.getBoolean("zoom_pellizco_fin", false);
        volumeZoomEnabled = preferences.getBoolean("app_zoom_vol_en", true);
        volumeVoice = preferences.getBoolean("vol_voice", false);
        // The preference value is kept in autoRotation and applied in the same step.
        setRotation(autoRotation = PreferenceUtils.getInt(preferences, "app_autorotation2", 0));
        dashboardViewer = preferences.getBoolean("dashboard_viewer", false);
        viewerLine = preferences.getBoolean("viewer_line", false) ? 1 : 0;
        int previousMapMode = mapMode;
        // The mode is stored even before the map is ready. It is reapplied only afterwards, and
        // only when it changed, with the old mode exited first.
        int newMapMode = mapMode = PreferenceUtils.getInt(preferences, "app_def_map_mode", 3);
        if (mapReady && previousMapMode != newMapMode) {
            exitCurrentMapMode();
            applyMapMode(mapMode);
        }
        // Values other than 1 or 2 leave both center flags false.
        int centerMode = PreferenceUtils.getInt(preferences, "app_def_centro_mode", 1);
        centerModeOne = centerMode == 1;
        centerModeTwo = centerMode == 2;
        cursorMode = PreferenceUtils.getInt(preferences, "app_def_cursor_mode1", 0);
        centerIcon = PreferenceUtils.getInt(preferences, "app_def_centro_icon", 0);
        precisionCircle = preferences.getBoolean("dashboard_precision_circle", true);
        showLastDistance = preferences.getBoolean("dashboard_show_dist_ult", true);
        autoWaypoint = preferences.getBoolean("app_wpt_auto", false);
        trackballEnabled = preferences.getBoolean("app_trackball", true);
        alwaysCompass = preferences.getBoolean("app_alw_compass", false);
        moveCursorWithDashboard = !aplicacion.prefs.liteMode && preferences.getBoolean("dashboard_mueve_cursor", false);
        secondDashboard = preferences.getBoolean("dashboard_dash2", true);
        showAltitudeGraph = preferences.getBoolean("graph_alt", false);
        restoreAltitudeGraph = preferences.getBoolean("res_gr_alt", false);
        uiLps = preferences.getBoolean("ui_lps", true);
        dplLps = preferences.getBoolean("dpl_lps", false);
        uiSps = preferences.getBoolean("ui_sps", true);
        uiPps = preferences.getBoolean("ui_pps", true);
        uiTwos = preferences.getBoolean("ui_twos", false);
        clipboardDb = preferences.getBoolean("clp_ms_db", false);
        // Any held lock is dropped on every reload. It is taken again only when keep-screen-on and
        // GPS are both active.
        releaseWakeLock();
        AppPreferences prefs = aplicacion.prefs;
        if (prefs.keepScreenOn && prefs.gpsActive) {
            acquireWakeLock();
        }
        this.startGpsOnInit = aplicacion.prefs.autoStartGps || preferences.getBoolean("startgpsinit", false);
        trackKeep = preferences.getString("track_keep", "0");
        // The stored value is an int from 0 up, turned into a float friction: the default 3 gives
        // 3 / 99 + 0.02 ≈ 0.050, and 99 gives 1.02. Dividing by a float literal keeps this from
        // becoming integer division.
        float friction = PreferenceUtils.getInt(preferences, "ui_frict", 3) / 99.0F + 0.02F;
        touchHandler.setFriction(friction);
        AppPreferences currentPrefs = aplicacion.prefs;
        // The FAB is off only when lite mode is off, forceFab is off and "ui_fab" is false. In
        // every other case it takes fabDefault, which is always true. Donate, beta and full builds
        // default "ui_fab" to true.
        fabEnabled = !currentPrefs.liteMode && !currentPrefs.forceFab
                && !preferences.getBoolean("ui_fab", BuildFlags.donateVersion || BuildFlags.betaVersion || BuildFlags.fullVersion)
                ? false : fabDefault;
        this.defaultWptAsk = PreferenceUtils.getInt(preferences, "def_wpt_ask", 0);
        defaultWptAsk2 = PreferenceUtils.getInt(preferences, "def_wpt_ask2", 0);
        routeMenu = PreferenceUtils.getInt(preferences, "rout_men", 0);
        // A missing value defaults to the current time.
        lastLoadCheck = preferences.getLong("__ld_ck", System.currentTimeMillis());
        altitudeGraphUp = preferences.getBoolean("up_gr_alt", false);
        // The controller reads the same profile preferences last, after the activity's own fields
        // are set.
        mapController.loadPreferences(preferences);
    }

    @Override
    public void onMapScale(float factor) {
        BottomSheetPanel tool = activeTool;
        if (tool instanceof InteractiveToolPanel && !((InteractiveToolPanel) tool).allowsScale()) {
            return;
        }
        mapController.scaleBy(factor);
    }

    public final void postAction102() {
        handleAction(102);
    }

    public final void toggleControls() {
        boolean wasVisible = controlsVisible;
        controlsVisible = !wasVisible;
        // Hiding the controls schedules message 1 after 10 s when auto-hide is on. Showing them
        // removes that pending message.
        if (wasVisible) {
            controlsPanel.setVisibility(8);
            updateDashboard(true);
            if (dashboardAutoHide) {
                Message message = handler.obtainMessage(1);
                handler.sendMessageDelayed(message, 10000L);
            }
        } else {
            // The dashboard animates in only when it was not already visible, which avoids
            // replaying the animation.
            if (dashboardView.getVisibility() != 0) {
                dashboardView.setVisibility(0);
                dashboardView.startAnimation(showAnimation);
                refreshDashboard();
            }
            controlsPanel.setVisibility(0);
            if (dashboardAutoHide) {
                handler.removeMessages(1);
            }
            // The list is raw, so this cast relies on holding only DashboardControl entries.
            for (DashboardControl control : (ArrayList<DashboardControl>) dashboardControls) {
                refreshControlView(control.getView());
            }
        }
    }

    public final void toggleWptAlarm() {
        AppPreferences prefs = aplicacion.prefs;
        // The alarm can only be toggled while following a track or route, or navigating to a
        // waypoint.
        if (!prefs.followingTrack && !prefs.followingRoute && !prefs.navigatingWaypoint) {
            safeToast(com.obdera.oruxmapsIGN.R.string.not_allowed_here, 3);
            return;
        }
        applyAction(prefs.wptAlarm ? MapAction.WPT_ALARM_OFF : MapAction.WPT_ALARM_ON);
    }
}
