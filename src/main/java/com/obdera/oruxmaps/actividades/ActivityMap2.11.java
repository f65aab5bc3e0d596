package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.LinearLayoutObservable;
import com.obdera.oruxmaps.misviews.MapViewContract;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.pintables.CursorGpsPintable;
import com.obdera.oruxmapsIGN.R;
import java.util.ArrayList;
import java.util.List;
import unnamed.ActionResolver;
import unnamed.ActivityNav;
import unnamed.AnimationEndListener;
import unnamed.BitmapSource;
import unnamed.BluetoothConnectionState;
import unnamed.BottomSheetPanel;
import unnamed.BuildFlags;
import unnamed.ChartLongPressMenu;
import unnamed.CompSelector;
import unnamed.CompassTracker;
import unnamed.CoordinateInputDialog;
import unnamed.DashboardManager;
import unnamed.DeferredTask;
import unnamed.DragLineOverlay;
import unnamed.DrawerMenu;
import unnamed.GridOverlay;
import unnamed.LicenseChecker;
import unnamed.MapEventHandler;
import unnamed.MapSelectionListener;
import unnamed.MapSource;
import unnamed.MapboxLayerController;
import unnamed.MediaCaptureUtils;
import unnamed.OverlayLayer;
import unnamed.RouteLabelOverlay2;
import unnamed.RouteTracker;
import unnamed.SensorSubscriber;
import unnamed.StatusBarView;
import unnamed.StoragePermissions;
import unnamed.Track;
import unnamed.TrackLogger;
import unnamed.TrackerService;
import unnamed.ViewUnbinder;
import unnamed.VoiceCommands;
import unnamed.WaypointTypeDialog;
import unnamed.WindowFlags;
import unnamed.bf4;

/**
 * Main map activity. Holds the map views, the drawer and the bottom bar, and reacts to the results
 * of the activities it starts.
 */
public class ActivityMap2 extends MiSherlockFragmentActivity implements
        CompassTracker.OrientationListener,
        ChartLongPressMenu.ChartSettingsListener,
        CompSelector.SelectionListener,
        CoordinateInputDialog.OnCoordinatesSetListener,
        MiSherlockFragmentActivity.UiThreadRunner, MapTouchHandler.MapTouchCallbacks, BottomSheetPanel.DismissListener, ShortcutManager.ActionListener, View.OnDragListener, WaypointTypeDialog.OnWaypointSelectedListener {

    public boolean centerOnFix;
    public FrameLayout mainMapFrame;
    public ImageView centerImage;
    public boolean busy;
    public RotatingView bearingView;
    public boolean needsRefresh;
    public RotatingViewView rotatingView;
    public CursorGpsPintable gpsCursor;
    public boolean mapCentered;
    public RouteLabelOverlay2 drawingCanvas;
    public DragLineOverlay drawingLayer;
    public GridOverlay cacheLoader;
    public TextView statusText;
    public View navIndicator2;
    public BitmapSource activeNavigator;
    public View dragHandle2;
    public boolean animating;
    public Toolbar toolbar;
    public ImageView compassIcon;
    public DrawerMenu drawerHelper;
    public TextView navMessage;
    public DrawerLayout drawerLayout;
    public TextView distanceLabel;
    public View mapView;
    public TextView bearingLabel;
    public boolean autoCenter;
    public View oldMapView;
    public TextView etaLabel;
    public MapController mapController;
    public View leftPanel;
    public DashboardManager dashboardLayout;
    public Animation fadeAnimation;
    public View leftDrawer;
    public Animation fadeInAnimation;
    public View bottomPanel;
    public Animation fadeInAnim;
    public LinearLayout bottomBar;
    public Animation fadeOutAnim;
    public ViewGroup container;
    public Animation fadeInAnimation2;
    public ImageView compassView;
    public Animation leftPanelSlideAnim;
    public View bottomPanel2;
    public Animation bounceAnim;
    public AppBarLayout appBar;
    public MapTouchHandler drawerTouchHelper;
    public double lastDistance;
    public StatusBarView mapDataStore;
    public int currentPage;
    public boolean freshStart;
    public ImageView altitudeIcon;
    public int attemptCount2;
    public ImageView bannerImage;
    /**
     * While false, results from started activities are not handled; onActivityResult stores the
     * last one in pendingIndex, lastKnownFix and pendingIntent instead.
     */
    public boolean backPressedOnce;
    public ViewGroup pagerContainer;
    public ViewGroup mapContainer;
    public ShortcutManager actionHelper;
    public ViewGroup overlayContainer;
    public int gpsMode;
    public ViewGroup primaryContainer;
    public MapSelectionListener selectionListener;
    public LinearLayout dashboardLayout2;
    public int layerIndex;
    public View altitudeChart;
    public View altitudeChartLegend;
    public View altitudeChartAxis;
    public float densityScale;
    public View altChartView;
    public boolean lavar;
    public TrackLogger routeManager;
    public RouteTracker routeManager2;
    public View recordButton2;
    public int cursorMode;
    public OverlayLayer routeManager3;
    public View shareButton2;
    public View contentView;
    public long endTime;
    public FloatingActionButton fab;
    public MediaCaptureUtils.CaptureRequest photoUri;
    public ActionResolver actionResolver;
    public ViewGroup dashboardSupLayout;
    public int pendingRequest;
    public Handler uiHandler;
    public int attemptCount;
    /**
     * Copy of the data Intent of a deferred result; it stays null when no deferred result carried
     * data.
     */
    public Intent pendingIntent;
    public TextView coordLabel;
    public TextView altitudeLabel;
    /**
     * When 0, the orientation is released to SCREEN_ORIENTATION_UNSPECIFIED after each handled
     * result.
     */
    public int autoRotation;
    public LinearLayout bottomBar2;
    public final SensorSubscriber mapState = new SensorSubscriber();
    public final int[] mapOffset = {0, 0};
    public boolean firstRun = true;
    public int currentMode2 = 1;
    /**
     * Request code of a deferred result; starts at -1. A later deferred result overwrites it, so
     * only the last one is kept.
     */
    public int pendingIndex = -1;
    /**
     * Result code of the deferred result whose request code is in pendingIndex; starts at -1.
     */
    public int lastKnownFix = -1;
    /**
     * Raw list. onConfigurationChanged casts every element to IntCallback, so anything else added
     * here throws ClassCastException.
     */
    public final List intCallbacks = new ArrayList<>();
    public final LinearLayoutObservable.SizeObserver layoutListener;
    public final MapEventHandler mapEventHandler;

    /**
     * Receives Configuration.orientation values from onConfigurationChanged.
     */
    public interface IntCallback {
        void onResult(int result);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only on Android 9 (API 28) and later. The attributes are a copy until written back with
        // setAttributes, so the flag has no effect without that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            WindowFlags.setFlag(lp, 1);
            getWindow().setAttributes(lp);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before backPressedOnce is set are stored and the method returns
        // early. That skips the orientation reset and the redraw at the end.
        if (backPressedOnce) {
            switch (requestCode) {
                case 0:
                    if (resultCode == RESULT_OK) {
                        loadPreferences();
                        refreshLayout();
                        refreshDashboard(true);
                        setupNavButtons();
                        applyCursorMode(cursorMode);
                    }
                    if (drawerLayout != null)
                        drawerHelper.updateUserImage();
                    break;
                case 1:
                    refreshAll();
                    refreshDashboard(true);
                    break;
                case 2:
                    // 99 is the result code this request expects, not RESULT_OK. refreshMapSource
                    // runs even when no map name came back.
                    if (data != null && resultCode == 99) {
                        String mapName = data.getStringExtra("mapaName");
                        if (mapName != null) {
                            // If the named map cannot be loaded at the current location, the
                            // default map is loaded so the view is never left without a map.
                            if (!mapController.loadMapById(mapName, -1, mapController.getLocation()))
                                mapController.loadDefaultMap();
                        }
                        refreshMapSource();
                    }
                    break;
                case 3:
                case 4:
                case 94:
                    if (data != null && resultCode == RESULT_OK) {
                        onFilesChosen(requestCode, data);
                    }
                    break;
                case 5:
                    // This and the other Bluetooth cases act only when BluetoothConnectionState.getAdapterState()
                    // reports 0. Any other state does nothing.
                    if (BluetoothConnectionState.getAdapterState() == 0)
                        startTpmsSensor();
                    break;
                case 6:
                    // The capture request is replaced by what onPhotoResult returns. The audio
                    // result in case 99 does the same.
                    photoUri = MediaCaptureUtils.onPhotoResult(photoUri, data, resultCode);
                    break;
                case 8:
                case 10:
                    if (data != null)
                        handleResult(resultCode, data);
                    // Runs even when no data came back.
                    routeManager.exportTrack(uiHandler);
                    break;
                case 9:
                    if (data != null)
                        openWaypointFromIntent(data);
                    break;
                case 11:
                    if (data != null) {
                        long wpId = data.getLongExtra("wpt_id", -1L);
                        // -1 is the default for a missing extra, so only ids of 0 and up are used.
                        // Case 18 uses the same rule.
                        if (wpId > -1L)
                            runTimedTaskInBackground(wpId);
                    }
                    break;
                case 12:
                    if (resultCode == RESULT_OK)
                        showMapInfo();
                    break;
                case 13:
                case 14:
                case 84:
                case 87:
                    if (resultCode == RESULT_OK) {
                        // Request code picks the tracker type: 84 gives CYCLE_POWER, 87 gives
                        // BARO_TEMP, 14 gives CADENCESPEED and 13 gives HEARTLOGGER.
                        aplicacion.tracker.setTrackerType(requestCode == 84 ? TrackerService.TrackerType.CYCLE_POWER
                                : requestCode == 87 ? TrackerService.TrackerType.BARO_TEMP
                                : requestCode == 14 ? TrackerService.TrackerType.CADENCESPEED
                                : TrackerService.TrackerType.HEARTLOGGER);
                        refreshDashboard(true);
                        refreshAll();
                    } else {
                        // Any result other than RESULT_OK is reported as a closed Bluetooth
                        // connection.
                        safeToast(R.string.bt_closed, 4);
                    }
                    break;
                case 15:
                    if (BluetoothConnectionState.getAdapterState() == 0)
                        configureTemperatureSensor();
                    break;
                case 16:
                    if (BluetoothConnectionState.getAdapterState() == 0)
                        showHeartDialog();
                    break;
                case 17:
                    if (BluetoothConnectionState.getAdapterState() == 0)
                        startTempeHumeSensor();
                    break;
                case 18:
                    if (data != null) {
                        long routId = data.getLongExtra("tk_id", -1L);
                        if (routId > -1L) {
                            // The same id is passed to all three route holders, so each one
                            // reflects the returned track.
                            routeManager2.loadRouteById(routId);
                            routeManager3.selectTrack(routId);
                            routeManager.reloadTrackIfCurrent(routId);
                        }
                    }
                    break;
                case 68:
                    if (drawerLayout != null)
                        drawerHelper.updateUserImage();
                    break;
                case 69:
                    // Finishing returns at once, so no orientation reset or redraw runs on a
                    // closing activity.
                    if (resultCode == 999) {
                        finish();
                        return;
                    }
                    ActivityNav.onReturn(this);
                    break;
                case 70:
                case 71:
                    processReturnedIntent(data);
                    break;
                case 76:
                    if (BluetoothConnectionState.getAdapterState() == 0)
                        configureCadenceSensor();
                    break;
                case 80:
                    if (BluetoothConnectionState.getAdapterState() == 0)
                        toggleAis();
                    break;
                case 86:
                    if (BluetoothConnectionState.getAdapterState() == 0)
                        connectPowerSensor();
                    break;
                case 88:
                    if (BluetoothConnectionState.getAdapterState() == 0)
                        connectBaroTempSensor();
                    break;
                case 92:
                    if (resultCode == RESULT_OK && data != null) {
                        // NaN defaults mark missing coordinates. The map is only centered when
                        // both are present.
                        double lat = data.getDoubleExtra("lat", Double.NaN);
                        double lon = data.getDoubleExtra("lon", Double.NaN);
                        // The overlay flag wins over any coordinates in the same result.
                        if (data.getBooleanExtra("as_overlay", false)) {
                            Track overlayTrack = (Track) aplicacion.getObject("tk_as_overlay");
                            if (overlayTrack != null) {
                                routeManager3.addTrack(overlayTrack, true, false, true);
                            }
                        } else if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                            Location target = new Location("");
                            target.setLatitude(lat);
                            target.setLongitude(lon);
                            centerOnLocation(target, zoomForLocation(lat, lon));
                        }
                    }
                    break;
                case 96:
                    reloadAfterReturn();
                    break;
                case 97: {
                    refreshDashboard(true);
                    refreshAll();
                    // The current location serves as the default, so a missing lat or lon keeps
                    // that axis of the center unchanged.
                    Location location = mapController.getLocation();
                    boolean overlayChanges = false;
                    if (data != null) {
                        double centerLat = data.getDoubleExtra("lat", location.getLatitude());
                        double centerLon = data.getDoubleExtra("lon", location.getLongitude());
                        overlayChanges = data.getBooleanExtra("overlay_changes", false);
                        mapController.centerOn(centerLat, centerLon);
                    }
                    MapSource activeMap = mapController.getActiveMap();
                    // The navigator is only refreshed when it is a MapboxLayerController, the
                    // caller reported overlay changes and a map is active.
                    if (activeNavigator instanceof MapboxLayerController && overlayChanges && activeMap != null) {
                        updateNavigation(activeMap, true);
                    }
                    break;
                }
                case 99:
                    photoUri = MediaCaptureUtils.onAudioResult(photoUri, data, resultCode);
                    break;
                case 676:
                    StoragePermissions.check(this);
                    break;
                case 808:
                    cacheLoader.setEnabled(false);
                    break;
                case 888: {
                    DeferredTask task = new DeferredTask();
                    // The lambda captures task, so the completion callback gets the same instance
                    // that was started.
                    task.start(this, () -> onDeferredTaskDone(task));
                    break;
                }
                case 956:
                    setupNavButtons();
                    break;
                case 8781:
                    if (resultCode == RESULT_OK && data != null) {
                        VoiceCommands.handleResults(this, data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Not ready yet: keep the result to handle it later
            if (data != null) {
                // new Intent(Intent) copies the extras, so later changes to the caller's Intent do
                // not reach the stored one.
                pendingIntent = new Intent(data);
            }
            pendingIndex = requestCode;
            lastKnownFix = resultCode;
            return;
        }

        if (autoRotation == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        redrawMap();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Callbacks run in insertion order with the new orientation. Adding to or removing from
        // intCallbacks inside a callback throws ConcurrentModificationException.
        for (Object o : intCallbacks)
            ((IntCallback) o).onResult(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared first so that results arriving during setup are deferred rather than handled
        // against views that do not exist yet.
        backPressedOnce = false;
        this.uiHandler = new MiSherlockFragmentActivity.ActivityHandler(this);
        // State is restored before super.onCreate and before the settings check below.
        restoreState(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (savedInstanceState == null) freshStart = true;
        // Without the application instance or its settings, a fallback theme is used.
        // super.onCreate must still run before finish(), or Android throws
        // SuperNotCalledException.
        if (Aplicacion.instance == null || Aplicacion.instance.settings == null) {
            super.onCreate(null, R.style.AppThemeR, R.style.MyThemeDialogCustomD);
            finish();
            return;
        }
        super.onCreate(null, Aplicacion.instance.settings.themeId);
        // Action bar height in pixels plus 8 scaled units, truncated. For example, 168 px with
        // uiScale 1.5 gives 168 + 12 = 180.
        this.pendingRequest = (int) (getResources().getDimension(R.dimen.act_bar_h) + 8 * Aplicacion.instance.settings.uiScale);
        // Truncated to int. uiScale 1.5 gives 18 and uiScale 1.25 gives 15.
        this.attemptCount = (int) (12 * Aplicacion.instance.settings.uiScale);
        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_drawer);
        actionHelper = new ShortcutManager(this);
        drawerTouchHelper = new MapTouchHandler(this);
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_show);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        fadeInAnimation2 = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.popup_show_l_nortl);
        leftPanelSlideAnim = AnimationUtils.loadAnimation(this, R.anim.popup_hide_l_nortl);
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.popup_show_r_nortl);
        bounceAnim = AnimationUtils.loadAnimation(this, R.anim.popup_hide_r_nortl);
        // Only the popup_show and popup_hide animations get an end listener; the side animations
        // have none.
        fadeAnimation.setAnimationListener(new AnimationEndListener(this));
        fadeInAnimation2.setAnimationListener(new AnimationEndListener(this));
        dashboardLayout = new DashboardManager();
        leftDrawer = findViewById(R.id.nav_view);
        bottomPanel = findViewById(R.id.nav_view2);
        pagerContainer = findViewById(R.id.main_mapa_fragment);
        mainMapFrame = findViewById(R.id.main_mapa_view);
        mapContainer = mainMapFrame.findViewById(R.id.mapViewHolder);
        mapView = mainMapFrame.findViewById(R.id.mapaview);
        oldMapView = mainMapFrame.findViewById(R.id.mapaview_old);
        centerImage = mainMapFrame.findViewById(R.id.centroview);
        rotatingView = mainMapFrame.findViewById(R.id.Rv_view);
        fab = mainMapFrame.findViewById(R.id.fb_nav);
        compassView = mainMapFrame.findViewById(R.id.compass);
        leftPanel = mainMapFrame.findViewById(R.id.main_view);
        toolbar = (Toolbar) leftPanel.findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        bottomBar = leftPanel.findViewById(R.id.Ll_statusbar);
        overlayContainer = leftPanel.findViewById(R.id.Ll_izq);
        primaryContainer = leftPanel.findViewById(R.id.Ll_der);
        altitudeChart = leftPanel.findViewById(R.id.ll_grafica_alt);
        altitudeChartLegend = leftPanel.findViewById(R.id.bt_rf);
        altitudeChartAxis = leftPanel.findViewById(R.id.bt_sh);
        navIndicator2 = leftPanel.findViewById(R.id.nav_ind);
        dragHandle2 = leftPanel.findViewById(R.id.iv_despl);
        dashboardSupLayout = leftPanel.findViewById(R.id.dashboard_sup);
        container = leftPanel.findViewById(R.id.down_cap);
        appBar = leftPanel.findViewById(R.id.appbarlayout);
        View clearButton = container.findViewById(R.id.bt_add_db);
        View confirmButton = container.findViewById(R.id.bt_ok_db);
        bottomPanel2 = container.findViewById(R.id.ll_trash_db);
        // This activity handles drags that reach this panel.
        bottomPanel2.setOnDragListener(this);
        bottomBar2 = container.findViewById(R.id.LinearLayoutScale);
        altitudeLabel = container.findViewById(R.id.TextViewScale);
        altitudeIcon = container.findViewById(R.id.scaleView);
        coordLabel = container.findViewById(R.id.map_website);
        statusText = container.findViewById(R.id.TextViewDistancia);
        altChartView = container.findViewById(R.id.ll_grafica_alt2);
        recordButton2 = container.findViewById(R.id.bt_rf2);
        shareButton2 = container.findViewById(R.id.bt_sh2);
        dashboardLayout2 = container.findViewById(R.id.dashboard);
        contentView = container.findViewById(R.id.SC_dashboard);
        distanceLabel = navIndicator2.findViewById(R.id.tv_dist);
        etaLabel = navIndicator2.findViewById(R.id.tv_ete);
        compassIcon = navIndicator2.findViewById(R.id.im_nav);
        bearingLabel = navIndicator2.findViewById(R.id.tv_rumb);
        navMessage = navIndicator2.findViewById(R.id.tv_msg);
        coordLabel.setOnClickListener(this::onCenterClick);
        altitudeChartLegend.setOnClickListener(this::resetChartViewport);
        altitudeChartAxis.setOnClickListener(this::showChart);
        shareButton2.setOnClickListener(this::showChartView);
        recordButton2.setOnClickListener(this::resetSecondChart);
        compassView.setOnClickListener(this::onRecenterClick2);
        clearButton.setOnClickListener(this::onClearClick);
        confirmButton.setOnClickListener(this::onCancelClick);
        ((LinearLayoutObservable) container).setObservador(this.layoutListener);
        navIndicator2.setOnClickListener(this::showSecondaryView);
        dragHandle2.setOnClickListener(this::showPrimaryView);
        actionResolver = new ActionResolver(fab);
        // Ternary binds looser than &&. When the bottom bar is hidden, customToolbar with style 2
        // compares toolbarColor to -1580318, and any other case uses darkToolbar.
        boolean centroRefValue =
                aplicacion.settings.showBottomBar
                        ||
                        (aplicacion.settings.customToolbar && aplicacion.settings.toolbarStyle == 2 ? aplicacion.settings.toolbarColor != -1580318 :
                                aplicacion.settings.darkToolbar);
        // Runs before StatusBarView wraps bottomBar, so the wrapper is built on the unbound bar.
        if (Aplicacion.instance.settings.customToolbar && !Aplicacion.instance.settings.showBottomBar && Aplicacion.instance.settings.toolbarStyle == 2)
            ViewUnbinder.unbind(bottomBar);
        mapDataStore = new StatusBarView(bottomBar, centroRefValue);
        bearingView = bottomBar.findViewById(R.id.Vc_Bearing);
        bottomBar.setOnLongClickListener(ActivityMap2.this::onMapLongPress);
        bottomBar.setOnClickListener(this::onRecenterClick);
        // Both map views must implement MapViewContract; the cast throws otherwise.
        mapController = new MapController(((MapViewContract) mapView), ((MapViewContract) oldMapView), false);
        mapController.setAngleListener(ActivityMap2.this::updateCompassArrow);
        gpsCursor = new CursorGpsPintable(this);
        drawingLayer = new DragLineOverlay(-257147073);
        drawingCanvas = new RouteLabelOverlay2(-1610612584);
        setupWindow();
        loadPreferences();
        setupDrawer(toolbar);
        // The license check runs only in licensed builds that are not trial builds.
        if (BuildFlags.licensedBuild && !BuildFlags.trialBuild) {
            LicenseChecker.checkLicense(this);
        }

        // Each callback forwards to a static helper, passing this activity explicitly.
        addMenuProvider(new bf4() {
            @Override
            public void b(Menu menu) {
                ActivityMap2.closeMenu(ActivityMap2.this, menu);
            }

            @Override
            public boolean c(MenuItem menuItem) {
                return ActivityMap2.handleMenuItem(ActivityMap2.this, menuItem);
            }

            @Override
            public void d(Menu menu, MenuInflater menuInflater) {
                ActivityMap2.createMenu(ActivityMap2.this, menu);
            }
        });
        // Started last, after the views, map controller, preferences and drawer are set up.
        startWaitingTask();
    }

}
