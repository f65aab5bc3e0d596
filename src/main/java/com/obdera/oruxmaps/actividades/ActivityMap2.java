package com.obdera.oruxmaps.actividades;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.common.OfflineSwitch;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.AllowChildInterceptTouchEventDrawerLayout;
import com.obdera.oruxmaps.misviews.LinearLayoutObservable;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.pintables.CursorGpsPintable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.SrtmDownloader;
import unnamed.AlarmMonitor;
import unnamed.TrackPath;
import unnamed.BaseLogger;
import unnamed.VoiceControl;
import unnamed.TrackableRoute;
import unnamed.RouteOverlay;
import unnamed.RouteMeasureControl;
import unnamed.MapCreatorController;
import unnamed.DrawingOverlay;
import unnamed.PathDrawer;
import unnamed.ShapeToolPanel;
import unnamed.MapTouchListener;
import unnamed.AlertEventListener;
import unnamed.AppSettings;
import unnamed.BottomSheetPanel;
import unnamed.ChartUtils;
import unnamed.CompSelector;
import unnamed.CompactDrawerMenu;
import unnamed.CompassTracker;
import unnamed.CoordinateInputDialog;
import unnamed.DashboardItem;
import unnamed.DashboardManager;
import unnamed.DeviceEventHandler;
import unnamed.DeviceEventListener;
import unnamed.DialogWrapper;
import unnamed.DownloadMonitor;
import unnamed.MenuLib;
import unnamed.ButtonBarHelper;
import unnamed.NavDrawer;
import unnamed.FileImporter;
import unnamed.FriendTracker;
import unnamed.MapEventListener;
import unnamed.NavigationEventListener;
import unnamed.PositionEventListener;
import unnamed.RouteEventListener;
import unnamed.TypedMessage;
import unnamed.ServiceEventListener;
import unnamed.StatusEventListener;
import unnamed.TileCache;
import unnamed.TileDownloader;
import unnamed.TrackEventListener;
import unnamed.TripComputerFragment;
import unnamed.TtsManager;
import unnamed.WaypointEventListener;
import unnamed.WaypointTypeDialog;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.misviews.MapViewContract;
import com.obdera.oruxmaps.misviews.RouteNavigationOptionsScrollView;
import com.obdera.oruxmaps.weather.ForecastWeatherController;
import com.obdera.oruxmaps.weather.pojos.ForecastWeather;
import com.obdera.oruxmapsIGN.R;
import group.pals.android.lib.ui.filechooser.io.IFile;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import unnamed.ActionResolver;
import unnamed.ActivityMapMenuHelper;
import unnamed.ActivityNav;
import unnamed.AlertDialogWrapper;
import unnamed.AnimationScheduler;
import unnamed.AntSensorLogger;
import unnamed.AppBarUtils;
import unnamed.AreaCalculator;
import unnamed.BRouterTask;
import unnamed.BatteryOptimizationUtil;
import unnamed.BitmapSource;
import unnamed.BitmapSourceFactory;
import unnamed.BluetoothConnectionState;
import unnamed.BuildFlags;
import unnamed.CacheCleanDialogs;
import unnamed.CachedProjection;
import unnamed.CancelableTask;
import unnamed.ChartHelper;
import unnamed.ChartLongPressMenu;
import unnamed.CheckListDialogs;
import androidx.core.content.ContextCompat;
import unnamed.CompassVarioFragment;
import unnamed.CompassFragment;
import unnamed.CompositeElevationProvider;
import unnamed.ConfirmDialog;
import unnamed.ContourDialogs;
import unnamed.ContourLayerRenderer;
import unnamed.CoordinateFormatter;
import unnamed.Datum;
import unnamed.DatumRegistry;
import unnamed.DeferredTask;
import unnamed.DemLegendDialog;
import unnamed.DialogFactory;
import unnamed.Dismissable;
import unnamed.DragLineOverlay;
import unnamed.EventLogger;
import unnamed.GeoMath;
import unnamed.GeoPhoto;
import unnamed.GeoPoint;
import unnamed.GroundOverlay;
import unnamed.GeocoderSearchDialog;
import unnamed.GpsToolsHelper;
import unnamed.GpsTracker;
import unnamed.GpxExporter;
import unnamed.GpxWriter;
import unnamed.GraphFragment;
import unnamed.GraphSettings;
import unnamed.GridOverlay;
import unnamed.MapboxLayerController;
import unnamed.IconLoader;
import unnamed.ImageOverlay;
import unnamed.ImageViewTintCompat;
import unnamed.InfoPanel;
import unnamed.InfoPanelFragment;
import unnamed.InitDialogFactory;
import unnamed.IntentHelper;
import unnamed.KeyedEvent;
import unnamed.LicenseChecker;
import unnamed.LightSensorMonitor;
import unnamed.ListDialogBuilder;
import unnamed.Listener;
import unnamed.LoadTask;
import unnamed.LocationEvent;
import unnamed.MapChangeListener;
import unnamed.MapDelegate;
import unnamed.MapEventHandler;
import unnamed.MapGeometry;
import unnamed.MapLayer;
import unnamed.MapLoader2;
import unnamed.MapObserver;
import unnamed.MapOverlay;
import unnamed.MapSource;
import unnamed.MapStyleManager;
import unnamed.LayeredTileProvider;
import unnamed.MapTileLoader;
import unnamed.MeasureOverlay;
import unnamed.MediaCaptureUtils;
import unnamed.MenuHelper;
import unnamed.MessageDialogFragment;
import unnamed.MockLocationProvider;
import unnamed.MultitrackTracker;
import unnamed.OnlineMapSource;
import unnamed.OverlayLayer;
import unnamed.PageTransition;
import unnamed.PoiSearchHelper;
import unnamed.PointVisitable;
import unnamed.PopupFactory;
import unnamed.ProfileUtils;
import unnamed.PreferenceUtils;
import unnamed.ProfileChangedEvent;
import unnamed.Providers;
import unnamed.QuickActionMenu;
import unnamed.KeyedEventListener;
import unnamed.ResultListener;
import unnamed.RouteCreatorLayer;
import unnamed.DistanceLineOverlay;
import unnamed.RouteLabelOverlay;
import unnamed.RoutePlannerActivityFragment;
import unnamed.RouteTracker;
import unnamed.ScaleBarHelper;
import unnamed.AndroidSchedulers;
import unnamed.ScreenshotUtils;
import unnamed.SensorSubscriber;
import unnamed.ShareMapDialog;
import unnamed.ShowcaseViews;
import unnamed.SlopeLegend;
import unnamed.SocketClient;
import unnamed.StatsDrawerPanel;
import unnamed.StatusBarView;
import unnamed.StatusItemView;
import unnamed.StoragePermissions;
import unnamed.SurfaceTypeDialogs;
import unnamed.TileInfo;
import unnamed.TileManager;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackExporter;
import unnamed.TrackImport;
import unnamed.TrackLogger;
import unnamed.TrackRepository;
import unnamed.TrackerService;
import unnamed.TrackingMenuHelper;
import unnamed.UpdateChecker;
import unnamed.UrlTemplate;
import unnamed.VibrationHelper;
import unnamed.ViewUnbinder;
import unnamed.ViewshedCalculator;
import unnamed.ViewshedTool;
import unnamed.VisitorNode;
import unnamed.Waypoint;
import unnamed.WeatherDialog;
import unnamed.WikimediaPhotoSearch;
import unnamed.WptFolders;
import unnamed.WptListFragment;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.obdera.oruxmaps.actividades.integracion.ActivityDownloadTracks;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import unnamed.GeocoderProvider;
import unnamed.IntentImporter;
import unnamed.IntentUris;
import unnamed.WaypointInfoBinder;
import unnamed.OverlayTweakFragment;
import unnamed.TweakDialogs;
import unnamed.TweakRoutesDialog;
import unnamed.WaypointIcon;
import unnamed.Disposable;
import unnamed.MapSidebar;
import unnamed.MapListener;
import unnamed.DisposableContainer;

/**
 * Main map screen. It implements many listener interfaces and also holds its own listener
 * instances as final fields.
 */
public class ActivityMap2 extends MiSherlockFragmentActivity implements CompassTracker.OrientationListener,
        FileImporter.Listener, CompSelector.SelectionListener, CoordinateInputDialog.OnCoordinatesSetListener,
        MiSherlockFragmentActivity.UiThreadRunner, MapTouchHandler.MapTouchCallbacks,
        BottomSheetPanel.VisibilityListener, MapSidebar.Callbacks, View.OnDragListener,
        WaypointTypeDialog.OnWaypointSelectedListener, ChartLongPressMenu.ChartSettingsListener,
        BottomSheetPanel.FragmentHost, ShortcutManager.ActionListener {
    /**
     * These flags are static, so they are shared by every instance of this activity for the life
     * of the process.
     */
    public static boolean pendingStartupCheck = true;
    public static boolean pendingPermissionCheck = true;
    public static boolean pendingLicenseCheck = true;
    public static boolean pendingWelcomeCheck = true;
    public boolean menuVisible;
    public boolean toolbarHidden;
    public boolean routeLoaded;
    public FrameLayout mapHolder;
    public int rotationLock;
    public boolean dashboardLocked;
    public boolean offlineMode;
    public ImageView centerButton;
    public boolean keepScreenOn;
    public boolean compassVisible;
    public boolean scaleVisible;
    public boolean nightMode;
    public boolean gridVisible;
    public int statusBarColor;
    public RotatingViewView rotatingViewView;
    public boolean zoomButtonsVisible;
    public boolean crosshairVisible;
    public int toolbarColor;
    public CursorGpsPintable gpsCursor;
    public boolean volumeZoom;
    public boolean splitScreen;
    public int splitOrientation;
    public boolean waitingForFix;
    public boolean restoring;
    public int buttonSize;
    public int panelHeight;
    public boolean firstFix;
    public boolean rightPanelDocked;
    public int panelWidth;
    public TileCache tileCache;
    public int dashboardRows;
    public BottomSheetPanel bottomSheetPanel;
    public boolean measuring;
    public boolean measureMode;
    public float textScale;
    public TextView coordinatesText;
    public boolean centerButtonPinned;
    public boolean showAccuracy;
    public String currentMapName;
    public View toolsBar;
    public boolean drawingMode;
    public boolean autoZoom;
    public View infoBar;
    public boolean navigating;
    public boolean animating;
    public Toolbar toolbar;
    public ImageView lockIcon;
    public boolean following;
    public boolean recordingPaused;
    public MenuLib drawerMenu;
    public TextView speedText;
    public int trackingDelay;
    public boolean lowBattery;
    public DrawerLayout drawerLayout;
    public TextView altitudeText;
    public boolean screenOff;
    public long lastUserInteraction;
    public View leftDrawerContent;
    public TextView distanceText;
    public boolean statusBarVisible;
    public long lastFixTime;
    public View rightDrawerContent;
    public TextView timeText;
    public long lastRefreshTime;
    public MapController mapController;
    public View mapFrame;
    public float storedAngle;
    public DashboardManager dashboardManager;
    public StatsDrawerPanel sideDrawerPanel;
    public float lastSpeed;
    public Animation slideInTop;
    public View leftDrawer;
    public Location lastGpsLocation;
    public Animation slideOutTop;
    public View rightDrawer;
    public long lastBackPress;
    public Animation slideInBottom;
    public LinearLayout statusBar;
    public boolean showWaypoints;
    public boolean pendingCenter;
    public Animation slideOutBottom;
    public ViewGroup overlayContainer;
    public boolean showTracks;
    public int satellitesInView;
    public Animation slideInLeft;
    public ImageView recordIcon;
    public int layoutMode;
    public boolean gpsFixed;
    public Animation slideOutLeft;
    public View dropTarget;
    public long startTime;
    public Animation fadeAnimation;
    public AppBarLayout appBar;
    public MapTouchHandler touchHandler;
    public double lastAltitude;
    public TtsManager voiceGuide;
    public PiracyChecker piracyChecker;
    public boolean pinchZooming;
    public int currentTool;
    public boolean scrolling;
    public ImageView zoomInButton;
    public boolean chartTouched;
    public ImageView zoomOutButton;
    public int pendingAction;
    public int dialogType;
    public ImageView layersButton;
    public boolean screenLockHeld;
    public Dialog activeDialog;
    public int screenWidth;
    public ViewGroup sidePanel;
    public MapSidebar mapSidebar;
    public boolean sidebarOpen;
    public ViewGroup bottomPanel;
    public boolean hasNotch;
    public ViewGroup leftPanel;
    public LinearLayout buttonsBar;
    public int insetTop;
    public View chartView;
    public double lastLatitude;
    public int batteryLevel;
    public int insetRight;
    public View chartContainer;
    public double lastLongitude;
    public int insetLeft;
    public View searchBar;
    public float lastAccuracy;
    public int insetBottom;
    public View progressView;
    public boolean searchOpen;
    public TileDownloader tileDownloader;
    public View legendView;
    public boolean legendVisible;
    public View scaleView;
    public long lastSaveTime;
    public int routeColor;
    public AlarmMonitor alarmMonitor;
    public long lastTapTime;
    public boolean doubleTapZoom;
    public FloatingActionButton actionButton;
    public boolean waypointPending;
    public TripComputerFragment tripComputer;
    public PowerManager.WakeLock wakeLock;
    public int serviceState;
    public boolean fullScreenActive;
    public CompassTracker compassTracker;
    public ViewGroup floatingContainer;
    public int trackState;
    public boolean serviceBound;
    public Handler handler;
    public Dialog waitDialog;
    public boolean tracksLoaded;
    public Intent startIntent;
    public PopupWindow popupWindow;
    public boolean permissionsRequested;
    public int gpsStatus;
    public Intent resultIntent;
    public TextView popupTitle;
    public boolean resumed;
    public boolean waitingLocation;
    public TextView popupText;
    public LinearLayout popupContainer;
    public final int[] screenPoint = {0, 0};
    public final double[] latLon = new double[2];
    public boolean followGps = true;
    public boolean resetOnNormalMode = true;
    public String lastMapId = "0";
    public long selectedTrackId = -1L;
    public int zoomFactor = 1;
    public int selectedWaypoint = -1;
    public int selectedRoute = -1;
    public ArrayList dashboardItems = new ArrayList<>();
    public final List pendingRequests = new ArrayList<>();
    public final LinearLayoutObservable.SizeObserver statusBarSizeListener;
    public final DownloadMonitor.Listener downloadListener;
    public final StatusEventListener statusListener;
    public final ServiceEventListener serviceListener;
    public final RouteEventListener routeListener;
    public final PositionEventListener positionListener;
    public final DeviceEventListener deviceListener;
    public final WaypointEventListener waypointListener;
    public final TrackEventListener trackListener;
    public final NavigationEventListener navigationListener;
    public final MapEventListener mapEventListener;
    public final Runnable trackingResumeRunnable;
    public final View.OnClickListener toolClickListener;
    public final View.OnLongClickListener toolLongClickListener;
    public final View.OnClickListener panelClickListener;
    public final View.OnClickListener panelButtonClickListener;
    public final AlertEventListener alertListener;
    public final FriendTracker.Listener friendListener;

    /**
     * Each listener is created once and kept in a final field, so the instance passed when
     * registering is the same one available when unregistering.
     */
    public ActivityMap2() {
        ActivityMap2 map = this;
        statusBarSizeListener = (width, height) -> map.onStatusBarResized(width, height);
        downloadListener = progress -> map.onDownloadProgress(progress);
        statusListener = event -> map.onStatusEvent(event);
        serviceListener = new ServiceEventListener() {
            public boolean dialogShowing;

            public static void onCancelAlarmClick(DialogInterface dialog, int which) {
                AlarmMonitor.getInstance().cancelAlarm();
            }

            public static void onCloseClick(DialogInterface dialog, int which) {
                AlarmMonitor.getInstance().dismissAlarm();
            }

            @Override
            public void onTypedMessage(TypedMessage event) {
                TypedMessage.MessageType type = event.kind;
                // Service and coordinate events are dropped while the activity is paused.
                if (type == TypedMessage.MessageType.SERVICIO) {
                    ActivityMap2 activityMap = ActivityMap2.this;
                    if (activityMap.paused) {
                        return;
                    }
                    // attachService runs before the service is marked ready. If attaching throws,
                    // the ready flag is not set and refreshService does not run.
                    try {
                        ActivityMap2.attachService(activityMap);
                        ActivityMap2.this.serviceBound = true;
                        ActivityMap2.this.refreshService();
                    } catch (Exception e) {}
                } else if (type == TypedMessage.MessageType.COORDENADAS) {
                    ActivityMap2 activityMap = ActivityMap2.this;
                    if (activityMap.paused) {
                        return;
                    }
                    ActivityMap2.getMapController(activityMap).updateCoordinateInfo();
                } else if (!dialogShowing) {
                    TypedMessage.MessageType exclusion = TypedMessage.MessageType.INEXCLUSION;
                    if (type == exclusion || type == TypedMessage.MessageType.OUTGEOFENCE) {
                        Context context = ActivityMap2.this;
                        String string = context.getString(com.obdera.oruxmapsIGN.R.string.warn_inout,
                                context.getString(type == exclusion ? com.obdera.oruxmapsIGN.R.string.excl_z
                                : com.obdera.oruxmapsIGN.R.string.geof_z));
                        // Set before the dialog is shown and cleared only by its dismiss listener,
                        // so exactly one warning dialog can be open at a time.
                        dialogShowing = true;
                        ServiceEventListener listener = this;
                        new DialogWrapper.DialogBuilder(ActivityMap2.this).setMessage(string)
                                .setPositiveButton(com.obdera.oruxmapsIGN.R.string.cancel_alarm,
                                        (dialog, which) -> onCancelAlarmClick(dialog, which))
                                .setNegativeButton(com.obdera.oruxmapsIGN.R.string.close_dialog,
                                        (dialog, which) -> onCloseClick(dialog, which))
                                .setOnDismissListener(dialog -> listener.onDialogDismissed(dialog))
                                .create().show();
                    }
                }
            }

            // Clears the flag so the next exclusion or geofence event can open a new warning.
            public final void onDialogDismissed(DialogInterface dialog) {
                dialogShowing = false;
            }
        };
        routeListener = event -> map.onRouteEvent(event);
        positionListener = event -> map.onPositionEvent(event);
        deviceListener = new DeviceEventHandler(this);
        waypointListener = event -> map.onWaypointEvent(event);
        trackListener = event -> map.onTrackEvent(event);
        navigationListener = event -> map.onNavigationEvent(event);
        mapEventListener = event -> map.onMapEvent(event);
        // Resumes following the GPS once the user has left the map alone for the tracking delay
        trackingResumeRunnable = new Runnable() {
            @Override
            public void run() {
                ActivityMap2 map = ActivityMap2.this;
                // Nothing happens once the activity is destroyed or finishing, because a reposted
                // runnable can still fire after that.
                if (!map.destroyed && !map.isFinishing()) {
                    long elapsed = System.currentTimeMillis() - ActivityMap2.getLastUserInteraction(ActivityMap2.this);
                    // While the user touched the map less than the tracking delay ago, this
                    // reposts itself for the remaining time instead of resuming. With a delay of
                    // 10000 ms and 3000 ms elapsed, it runs again in 7000 ms.
                    if (elapsed < ActivityMap2.getTrackingDelay(ActivityMap2.this)) {
                        ActivityMap2.getHandler(ActivityMap2.this)
                                .postDelayed(ActivityMap2.getTrackingResumeRunnable(ActivityMap2.this),
                                ActivityMap2.getTrackingDelay(ActivityMap2.this) - elapsed);
                        return;
                    }
                    // Following is switched back on even while paused. Only the toast and the
                    // recentering below need a resumed activity.
                    ActivityMap2.setFollowGps(ActivityMap2.this, true);
                    ActivityMap2 activityMap = ActivityMap2.this;
                    // Visibility 4 is View.INVISIBLE. The center button is hidden only when
                    // auto-centering is on and the user has not pinned the button.
                    if (activityMap.aplicacion.settings.autoCenterGps && !ActivityMap2.isCenterButtonPinned(activityMap)) {
                        ActivityMap2.getCenterButton(ActivityMap2.this).setVisibility(4);
                    }
                    ActivityMap2.updateTrackingState(ActivityMap2.this, false);
                    ActivityMap2.this.refreshAll();
                    MiSherlockFragmentActivity activity = ActivityMap2.this;
                    if (!activity.paused) {
                        if (activity.aplicacion.settings.autoCenterGps) {
                            activity.safeToast(com.obdera.oruxmapsIGN.R.string.gps_tracking, 4);
                        }
                        // With no GPS fix yet, the map recenters on its own current center, so the
                        // map still gets a centerAt call.
                        if (ActivityMap2.getLastGpsLocation(ActivityMap2.this) != null) {
                            ActivityMap2.getMapController(ActivityMap2.this)
                                    .centerOn(ActivityMap2.getLastGpsLocation(ActivityMap2.this).getLatitude(),
                                    ActivityMap2.getLastGpsLocation(ActivityMap2.this).getLongitude());
                        } else {
                            Location location = ActivityMap2.getMapController(ActivityMap2.this).getLocation();
                            ActivityMap2.getMapController(ActivityMap2.this)
                                    .centerOn(location.getLatitude(), location.getLongitude());
                        }
                        ActivityMap2.centerOnGps(ActivityMap2.this);
                    }
                }
            }
        };
        toolClickListener = view -> map.onToolClick(view);
        toolLongClickListener = view -> map.onToolLongClick(view);
        panelClickListener = view -> map.onMapViewClick(view);
        panelButtonClickListener = view -> map.onMapButtonClick2(view);
        alertListener = event -> map.onAlertEvent(event);
        friendListener = update -> map.onFriendUpdate(update);
        lightLevelListener = level -> map.onLightLevel(level);
        lightSensorListener = lightLevelListener;
        resultListener = event -> map.refreshAll();
        clickListener = view -> map.onMapViewClick(view);
        activityState = event -> map.onGpsEvent(event);
        delayTask = () -> {
            map.lastDelayedTime = System.currentTimeMillis();
            map.refreshDashboard(false);
            map.redrawMap();
        };
        mapObserver = () -> map.onMapMoved();
        mapDelegate = () -> map.redrawMap();
        onSlideClick = view -> map.onToolClick(view);
        onMenuClick = view -> map.onMapViewClick(view);
        infoListener = value -> map.updateNextPoiLabel(value);
        layoutListener = (width, height) -> map.updateCompassLayout();
        mapEventHandler = event -> map.onMapEvent(event);
        mapChangeListener = source -> map.updateLocation((PointVisitable) source);
        loadListener = event -> map.showProgressMessage(event);
    }

    public static void dispatchItemsPicked(ActivityMap2 map, int first, int second, List list) {
        map.loadWaypointList(list);
    }

    /**
     * The simple route path passes NaN as the value and false as the flag.
     */
    private void launchRouteAction() {
        if (aplicacion.settings.advancedRouteMode) {
            showSvSelector();
        } else {
            runRouteTask(Float.NaN, false);
        }
    }

    private void runRouteTask(float value, boolean flag) {
        // Without a loaded map, this returns silently with no toast and no background work.
        if (mapController.getProvider() == null) {
            return;
        }
        safeToast(com.obdera.oruxmapsIGN.R.string.proceso_largo, 4);
        ActivityMap2 map = this;
        // The route task runs on the application executor, off the UI thread.
        aplicacion.getWorkerPool().execute(() -> map.computeViewshed(value, flag));
    }

    private void enterImmersiveMode() {
        Window window = getWindow();
        // Window flag 1024 is FLAG_FULLSCREEN and 2048 is FLAG_FORCE_NOT_FULLSCREEN; one is added
        // and the other cleared so the two never conflict.
        window.addFlags(1024);
        window.clearFlags(2048);
        // Sets the platform SYSTEM_UI flags for sticky immersive mode (5894 = IMMERSIVE_STICKY
        // 4096 + LAYOUT_FULLSCREEN 1024 + LAYOUT_HIDE_NAVIGATION 512 + LAYOUT_STABLE 256 +
        // FULLSCREEN 4 + HIDE_NAVIGATION 2), so both the status bar and the navigation bar are
        // hidden.
        window.getDecorView().setSystemUiVisibility(5894);
    }

    public static String[] newStringArray(int size) {
        return new String[size];
    }

    private void openTrackAsync(long trackId) {
        // The progress dialog is shown before the background load starts, so it is already visible
        // when the load begins.
        displayProgressDialog(getString(com.obdera.oruxmapsIGN.R.string.proceso_largo), null, false);
        ActivityMap2 map = this;
        aplicacion.getWorkerPool().execute(() -> map.loadTrackInBackground(trackId));
    }

    private void applyWindowMode() {
        Window window = getWindow();
        if (aplicacion.settings.appNoStatusBar) {
            window.addFlags(1024);
            window.clearFlags(2048);
        } else {
            window.addFlags(2048);
            window.clearFlags(1024);
        }
        // Orientation 1 is portrait. Portrait uses 1792 (LAYOUT_FULLSCREEN |
        // LAYOUT_HIDE_NAVIGATION | LAYOUT_STABLE), so content is laid out behind both bars.
        // Landscape uses 1280 (LAYOUT_FULLSCREEN | LAYOUT_STABLE), so content goes behind the
        // status bar only.
        if (getResources().getConfiguration().orientation == 1) {
            window.getDecorView().setSystemUiVisibility(1792);
        } else {
            window.getDecorView().setSystemUiVisibility(1280);
        }
    }

    public static void ignorePanelDismiss(BottomSheetPanel panel, boolean dismissed) {}

    private void animatePan(float dx, float dy, boolean redraw) {
        // During the 300 ms pan, touch input and rendering are suspended. Both come back only in
        // onAnimationEnd, so anything that cancels the animator before it ends leaves them off.
        animating = true;
        mapController.setTouchEnabled(false);
        mapController.pause();
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(300L);
        ActivityMap2 map = this;
        animator.addUpdateListener(animation -> map.onPanAnimationUpdate(animator, dx, dy, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The map is invalidated only when the caller asked for a redraw.
                if (redraw) {
                    ActivityMap2.getMapController(ActivityMap2.this).invalidateMapView();
                }
                ActivityMap2.getMapController(ActivityMap2.this).setTouchEnabled(true);
                ActivityMap2.getMapController(ActivityMap2.this).resume();
                // The offset is reset to zero after rendering resumes, so the pan offset exists
                // only while the animation runs.
                ActivityMap2.getMapController(ActivityMap2.this).endMove();
                ActivityMap2.setAnimating(ActivityMap2.this, false);
            }
        });
        animator.start();
    }

    public static void dispatchSearchError(ActivityMap2 map, Throwable error) {
        map.onErrorReceived(error);
    }

    public static void ignoreDismiss(DialogInterface dialog) {}

    public static String[] createStringArray(int size) {
        return new String[size];
    }

    /**
     * A null bundle means a fresh start and leaves the intent untouched. On recreation, the
     * pending photo is restored and the intent is replaced with a plain MAIN intent, so the launch
     * intent is not acted on again.
     */
    private void restoreState(Bundle bundle) {
        if (bundle != null) {
            photoUri = (MediaCaptureUtils.CaptureRequest) bundle.getSerializable("photoUriS");
            setIntent(new Intent("android.intent.action.MAIN"));
        }
    }

    public static void dispatchLoadError(ActivityMap2 map, Throwable error) {
        map.onErrorReceived(error);
    }

    public static void dispatchSearchResults(ActivityMap2 map, LinkedHashMap results) {
        map.showLoadedMaps(results);
    }

    public static float getStoredAngle(ActivityMap2 map) {
        return map.storedAngle;
    }

    public static boolean isCenterButtonPinned(ActivityMap2 map) {
        return map.centerButtonPinned;
    }

    /**
     * A scrim color of 0 means an open drawer does not dim the map behind it.
     */
    private void setupDrawer(Toolbar toolbar) {
        (drawerLayout = (DrawerLayout) findViewById(com.obdera.oruxmapsIGN.R.id.drawer_layout)).setScrimColor(0);
        AppSettings prefs = aplicacion.settings;
        MenuLib menu;
        // The compact menu is used when either the compact or the tablet preference is set. The
        // standard menu is used only when both are off.
        if (!prefs.compactMenu && !prefs.tabletMenu) {
            menu = new NavDrawer();
        } else {
            menu = new CompactDrawerMenu();
        }
        drawerMenu = drawerHelper = menu;
        menu.setup(toolbar, drawerLayout, this, new MenuLib.MenuCallback() {
            @Override
            public void onClose() {
                if (ActivityMap2.getSideDrawerPanel(ActivityMap2.this) != null) {
                    ActivityMap2.getSideDrawerPanel(ActivityMap2.this)
                            .onDrawerHidden((AllowChildInterceptTouchEventDrawerLayout) ActivityMap2.getDrawerLayout(ActivityMap2.this));
                }
            }

            @Override
            public void onOpen() {
                // The side panel is created and inflated lazily, on the first time the drawer
                // opens. onDrawerClosed must therefore tolerate a null panel.
                if (ActivityMap2.getSideDrawerPanel(ActivityMap2.this) == null) {
                    ActivityMap2 map = ActivityMap2.this;
                    ActivityMap2.setSideDrawerPanel(map, new StatsDrawerPanel(map));
                    ActivityMap2.getSideDrawerPanel(ActivityMap2.this)
                            .inflateView(ActivityMap2.this.getLayoutInflater(),
                            (ViewGroup) ActivityMap2.this.findViewById(com.obdera.oruxmapsIGN.R.id.drawer_list_container2));
                }
                ActivityMap2.getSideDrawerPanel(ActivityMap2.this)
                        .onDrawerShown((AllowChildInterceptTouchEventDrawerLayout) ActivityMap2.getDrawerLayout(ActivityMap2.this));
            }
        });
    }

    public static Location getLastGpsLocation(ActivityMap2 map) {
        return map.lastGpsLocation;
    }

    public static int getCurrentTool(ActivityMap2 map) {
        return map.currentTool;
    }


    public static ArrayList getDashboardItems(ActivityMap2 map) {
        return map.dashboardItems;
    }

    public static int getTrackingDelay(ActivityMap2 map) {
        return map.trackingDelay;
    }

    public static DrawerLayout getDrawerLayout(ActivityMap2 map) {
        return map.drawerLayout;
    }

    public static Handler getHandler(ActivityMap2 map) {
        return map.handler;
    }

    public static AlarmMonitor getAlarmMonitor(ActivityMap2 map) {
        return map.alarmMonitor;
    }

    public static MapController getMapController(ActivityMap2 map) {
        return map.mapController;
    }

    public static BottomSheetPanel getBottomSheetPanel(ActivityMap2 map) {
        return map.bottomSheetPanel;
    }

    public static StatsDrawerPanel getSideDrawerPanel(ActivityMap2 map) {
        return map.sideDrawerPanel;
    }

    private void applyInsets() {
        // When the right panel is docked it takes the right inset as its own margin. In that case
        // the map frame gets no right padding, so the inset is never applied twice.
        mapFrame.setPadding(this.insetLeft, insetTop, rightPanelDocked ? 0 : this.insetRight, insetBottom);
        if (rightPanelDocked) {
            setMargins(sidePanel, 0, insetTop, this.insetRight, insetBottom);
        }
        ViewGroup.MarginLayoutParams layoutParams = (DrawerLayout.LayoutParams) leftDrawer.getLayoutParams();
        layoutParams.setMargins(0, insetTop, 0, insetBottom);
        // Drawer width is 320 dp plus the left inset, and the inset goes back in as padding so the
        // content stays clear of it. At density 2 with a 48 px inset, the width is 688 px.
        float leftWidth = aplicacion.settings.density * 320.0F;
        int left = this.insetLeft;
        layoutParams.width = (int) (leftWidth + left);
        leftDrawer.setPadding(left, 0, 0, 0);
        leftDrawer.setLayoutParams(layoutParams);
        ViewGroup.MarginLayoutParams layoutParams1 = (DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
        layoutParams1.setMargins(0, insetTop, 0, insetBottom);
        // The right drawer follows the same rule with 280 dp and the right inset. At density 2
        // with a 48 px inset, the width is 608 px.
        float rightWidth = aplicacion.settings.density * 280.0F;
        int right = this.insetRight;
        layoutParams1.width = (int) (rightWidth + right);
        rightDrawer.setPadding(0, 0, right, 0);
        rightDrawer.setLayoutParams(layoutParams1);
        // Runs after both drawers are resized, so controls are laid out against the new sizes.
        updateCompassLayout();
    }

    public static Runnable getTrackingResumeRunnable(ActivityMap2 map) {
        return map.trackingResumeRunnable;
    }

    /**
     * Modes 1–3 each get their own setup. Mode 0 undoes rotation only when resetOnNormalMode is
     * true. Any other value is stored and passed on unchanged.
     */
    private void setViewMode(int mode) {
        viewMode = mode;
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    if (mode == 3) {
                        enableMapCentered();
                    }
                } else {
                    enableBearingFollow();
                }
            } else {
                enterTrackingMode();
            }
        } else if (resetOnNormalMode) {
            mapController.setRelativeAngle(0.0F);
        }
        // Runs for every mode, including unknown ones, after the mode-specific setup.
        mapController.setFollowMode(mode);
    }

    public static TileDownloader getTileDownloader(ActivityMap2 map) {
        return map.tileDownloader;
    }

    /**
     * Flips the Mapbox stack between connected and offline, based on its current state.
     */
    private void toggleMapboxOffline() {
        OfflineSwitch.getInstance().setMapboxStackConnected(!OfflineSwitch.getInstance().isMapboxStackConnected());
    }

    public static long getLastUserInteraction(ActivityMap2 map) {
        return map.lastUserInteraction;
    }

    public static ImageView getCenterButton(ActivityMap2 map) {
        return map.centerButton;
    }

    private void handleDashboardDrop(View dragged, View target) {
        StatusItemView source = null;
        StatusItemView destination = null;
        // The dragged and target views are matched against the dashboard items by view identity. A
        // swap happens once both ends are found, and only the first swap is applied, because of
        // the break.
        for (StatusItemView item : (ArrayList<StatusItemView>) dashboardItems) {
            if (item.getView() == dragged) {
                source = item;
            } else if (item.getView() == target) {
                destination = item;
            }
            if (source != null && target.getId() == com.obdera.oruxmapsIGN.R.id.ll_trash_db) {
                removeDashboardItem(source);
                continue;
            }
            if (source != null && destination != null) {
                // Items are swapped by id in the manager, and the dashboard is then rebuilt so the
                // views match the new order.
                DashboardManager.swapItems(source.item, destination.item);
                refreshDashboard(true);
                break;
            }
        }
    }

    public static CursorGpsPintable getGpsCursor(ActivityMap2 map) {
        return map.gpsCursor;
    }

    public static void dispatchItemsLoaded(ActivityMap2 map, List list) {
        map.loadWaypointList(list);
    }

    public static int getLayoutMode(ActivityMap2 map) {
        return map.layoutMode;
    }

    public static void dispatchError(Throwable error) {
        logError(error);
    }

    public static void setCurrentTool(ActivityMap2 map, int tool) {
        map.currentTool = tool;
    }

    private void onChartButtonClick(View view) {
        showElevationProfile();
    }

    public static void setFollowGps(ActivityMap2 map, boolean follow) {
        map.followGps = follow;
    }

    public static void doNothing() {}

    /**
     * Timers are stopped first, before the views and controller they may touch are released.
     */
    private void releaseResources() {
        stopTimers();
        StatsDrawerPanel panel = sideDrawerPanel;
        if (panel != null) {
            panel.onPause();
        }
        mapController.destroy();
        dismissDialogs();
        gpsCursor.setDrawing(false);
        // The application-wide screen lock is released only if this activity recorded that it
        // holds it.
        if (screenLockHeld) {
            aplicacion.alarmWakeLock.release();
        }
        releaseSensors();
        hideOverlayPanel();
        dashboardItems.clear();
        DownloadMonitor.getInstance().release();
    }

    public static void setScreenLockHeld(ActivityMap2 map, boolean held) {
        map.screenLockHeld = held;
    }

    /**
     * The dragged view is passed as local state so the drop handler can identify it. It is made
     * INVISIBLE, not GONE, so its space in the layout is kept during the drag.
     */
    public static boolean startDragging(View view) {
        view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), view, 0);
        view.setVisibility(4);
        // Returns true to report the long click as consumed.
        return true;
    }

    private void onChartClick(View view) {
        // Records that the chart was touched before refreshing the chart.
        chartTouched = true;
        chartView.invalidate();
    }

    public static void setAnimating(ActivityMap2 map, boolean value) {
        map.animating = value;
    }

    /**
     * Static, so it lasts for the process and is shared by every instance of this activity.
     */
    public static boolean firstTimeHint = true;
    public boolean newDashboard;
    public boolean routeHasWaypoints;
    public boolean routingRefresh;
    public int dashboardAvailableWidth;
    public int dashboardMaxHeight;
    public boolean gfAttended;
    public MenuLib drawerHelper;
    public boolean autoscroll;
    public DashboardManager dashboardLayout;
    public StatsDrawerPanel drawerHelper2;
    public long lastAlarmTime;
    public LinearLayout bottomBar;
    public boolean immersive;
    public long lastTimestamp;
    public Dismissable pendingDialog;
    public int dashboardSize;
    public ImageView gpsButton;
    public int autoScrollMs;
    public ShortcutManager actionHelper;
    public boolean dashboardDash2;
    public Waypoint currentWaypoint;
    public LinearLayout dashboardLayout2;
    public double latitude;
    public int leftPadding;
    public View contentView;
    public long endTime;
    public FloatingActionButton fab;
    public ViewGroup dashboardSupLayout;
    public Dialog dialog2;
    public boolean autoRotate;
    public boolean canRoute;
    public boolean auto;
    public final SensorSubscriber mapState = new SensorSubscriber();
    /**
     * Holds the feature mask of the last built dashboard. The initial -1 lets the first refresh
     * build.
     */
    public long lastDashboardTime = -1L;
    public final LightSensorMonitor.LevelCallback lightLevelListener;
    public final ResultListener resultListener;
    public final View.OnClickListener clickListener;

    /**
     * Does nothing, not even the superclass call, until backPressedOnce is set. The menu is
     * updated only when it already has items.
     */
    private void prepareMenu(Menu menu) {
        if (!this.backPressedOnce) {
            return;
        }
        if (menu.size() > 0) {
            if (Aplicacion.instance.settings.gpsMenuEnabled) {
                MenuHelper.updateGpsMenu(menu, this.mapController);
            } else if (Aplicacion.instance.settings.trackingMenuEnabled) {
                TrackingMenuHelper.updateMenu(menu, this.mapController);
                // The static flag keeps this to one check per process, and the stored "ft_ex_lit"
                // value keeps it to one showing across runs.
                if (firstTimeHint && ProfileUtils.getDefaultPrefs().getBoolean("ft_ex_lit", true)) {
                    firstTimeHint = false;
                    ProfileUtils.getDefaultEditor().putBoolean("ft_ex_lit", false).apply();
                    aplicacion.postToMainThread(() -> showTutorial());
                }
            } else {
                ActivityMapMenuHelper.updateMapMenu(menu, this);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Jumps without the page-change animation.
     */
    public static void setPageWithoutAnimation(ViewPager2 pager, int position) {
        pager.setCurrentItem(position, false);
    }

    /**
     * The wake lock is taken only when the cursor is drawn and keep-awake is on. Map state and the
     * stats panel resume only after initialisation.
     */
    private void onStartActions() {
        if (aplicacion.settings.drawCursor) {
            this.gpsCursor.setDrawing(true);
            if (aplicacion.settings.keepScreenOn) {
                acquireWakeLock();
            }
        }
        if (this.backPressedOnce) {
            refreshMapState();
            if (this.drawerHelper2 != null) {
                this.drawerHelper2.onResume();
            }
        }
        // one week
        if (BuildFlags.expiringBuild && System.currentTimeMillis() - this.lastAlarmTime > 604800000L) {
            openGamePlay();
        }
        AnimationScheduler.getInstance().restartIntervals();
        if (this.mapController != null) {
            this.mapController.refreshAll();
        }
        CompassTracker.getInstance().setMode(getSurfaceRotation());
        if (aplicacion.settings.autoNightMode) {
            LightSensorMonitor.getInstance().start(this.lightLevelListener);
        }
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * A negative id marks a waypoint that has not been stored.
     */
    public static boolean isStoredWaypoint(Waypoint waypoint) {
        return waypoint.id >= 0L;
    }

    public static void runOnClick(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
    }

    public static void ignoreError(Throwable error) {}

    public static void noOp() {}

    /**
     * Rebuilds only when the feature mask differs from the last built one or when purge is set,
     * and only once a positive width is known. While not paused, the item sensors are unregistered
     * before the rebuild and registered again on the new item list afterwards.
     */
    private void refreshDashboard(boolean purge) {
        if (purge || !this.paused) {
            if (!this.paused) {
                this.mapState.unregisterSensors(this.dashboardItems);
            }
            long flag = DashboardManager.buildFeatureMask();
            if (!(flag == this.lastDashboardTime && !purge) && this.dashboardAvailableWidth > 0) {
                ArrayList<View> arrayList = new ArrayList<>();
                DashboardManager.updateItems(this.dashboardItems);
                DashboardManager dashboardManager = this.dashboardLayout;
                // The space left for items, for example 1080 - 40 - 60 = 980 px.
                int width = this.dashboardAvailableWidth - this.leftPadding - this.gpsStatus;
                DashboardManager.LayoutMode layoutMode = this.newDashboard ? DashboardManager.LayoutMode.NUEVO : DashboardManager.LayoutMode.ANTIGUO;
                this.dashboardItems = dashboardManager.createDashboardViews(this, arrayList, width, flag, layoutMode, view -> onStatusItemClick(view));
                this.dashboardLayout.addFixedViews(this, this.dashboardItems, this.dashboardSupLayout, this.dashboardAvailableWidth - this.leftPadding - this.gpsStatus, flag, this.newDashboard ? DashboardManager.LayoutMode.NUEVO : DashboardManager.LayoutMode.ANTIGUO);
                this.dashboardLayout2.removeAllViews();
                int nViews = arrayList.size();
                // Views are added in reverse order of creation, so the last created view becomes
                // the first child.
                for (int i = nViews - 1; i >= 0; i--) {
                    this.dashboardLayout2.addView(arrayList.get(i));
                }
                float height = this.newDashboard ? getResources().getDimension(R.dimen.dash_new_alto) : getResources().getDimension(R.dimen.dash_alto);
                // The total height is item count times row height, for example 6 x 48 = 288 px.
                int dashboardHeight2 = (int) (((float) nViews) * height);
                View view = this.contentView;
                int i2 = this.dashboardMaxHeight;
                // -2 is WRAP_CONTENT. The height is capped at half of dashboardMaxHeight: with a
                // maximum of 400, a 288 px dashboard is set to 200.
                view.setLayoutParams(new LinearLayout.LayoutParams(-2, dashboardHeight2 > i2 / 2 ? i2 / 2 : -2));
                clearDashboardItems();
                // Records the mask just built, so the next call with the same mask and no purge
                // skips the rebuild.
                this.lastDashboardTime = flag;
            }
            if (!this.paused) {
                this.mapState.registerSensors(this.dashboardItems);
            }
            if (this.mapController != null) {
                this.mapController.onPositionChanged();
            }
            if (this.immersive) {
                Iterator it = this.dashboardItems.iterator();
                while (it.hasNext()) {
                    bindViewClicks(((StatusItemView) it.next()).createView());
                }
            }
        }
    }

    /**
     * Steps are shown in the order they are added. Optional drawer entries are added only when
     * they exist and are visible, and the top bar is shown first so toolbar targets can be found.
     */
    private void showTutorial() {
        setDashboardMode(13);
        showToolbar();
        this.uiHandler.removeMessages(12);
        this.uiHandler.removeMessages(11);
        this.uiHandler.removeMessages(1);
        uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this);
        sequence.setConfig(ShowcaseViews.createDefaultConfig(this));
        String mainText = getString(R.string.exit2);
        String subText = getString(R.string.next);
        if (aplicacion.settings.trackingMenuEnabled || aplicacion.settings.gpsMenuEnabled) {
            sequence.addSequenceItem(drawerHelper.findNavigationButton(toolbar), getString(R.string.h_navd), subText, mainText);
            if (!aplicacion.settings.gpsButtonEnabled) {
                sequence.addSequenceItem(findViewById(R.id.nav_start_gps2), getString(R.string.h_gps), subText, mainText);
            }
            sequence.addSequenceItem(findViewById(R.id.nav_start_rec2), getString(R.string.h_rec), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.nav_new_wpt), getString(R.string.h_wpts2), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.nav_new_photo), getString(R.string.h_photo), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.action_more), getString(R.string.h_navd2), subText, mainText);
        } else {
            sequence.addSequenceItem(findViewById(R.id.action_tracks), getString(R.string.h_tracks), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.action_wpts), getString(R.string.h_wpts), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.action_routes), getString(R.string.h_routes), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.action_maps), getString(R.string.h_maps), subText, mainText);
            sequence.addSequenceItem(findViewById(R.id.action_more), getString(R.string.h_more), subText, mainText);
            sequence.addSequenceItem(ShowcaseViews.showForView(this, this.gpsButton, getString(R.string.h_botones)));
            sequence.addSequenceItem(drawerHelper.findNavigationButton(toolbar), getString(R.string.h_nav_drawer), subText, mainText);
        }
        if (canRoute) {
            sequence.addSequenceItem(fab, getString(R.string.fab_help), subText, mainText);
        }
        sequence.addSequenceItem(ShowcaseViews.showForView(this, contentView, getString(R.string.h_dashboard)));
        MaterialShowcaseView e = sequence.getLastItem();
        boolean navigationMode = aplicacion.settings.trackingMenuEnabled || aplicacion.settings.gpsMenuEnabled;
        if (!navigationMode) {
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_edit), getString(R.string.h_edit_drawer), subText, mainText);
        }
        View mails = leftDrawer.findViewById(R.id.nav_mails);
        if (mails != null && mails.getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(mails, getString(R.string.h_mails), subText, mainText);
        }
        sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_conf), getString(R.string.textos_botones19), subText, mainText);
        View user = leftDrawer.findViewById(R.id.nav_user);
        if (user != null && user.getVisibility() == View.VISIBLE) {
            sequence.addSequenceItem(user, getString(R.string.manage_account), subText, mainText);
        }
        if (aplicacion.settings.trackingMenuEnabled) {
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.nav_traks), getString(R.string.h_your_routes)));
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.nav_wpts), getString(R.string.h_your_wpts)));
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.button_radar), getString(R.string.tc_view)));
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.nav_weather), getString(R.string.h_weather)));
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.button_search), getString(R.string.h_geocoding)));
            sequence.addSequenceItem(ShowcaseViews.showForView(this, leftDrawer.findViewById(R.id.nav_tresde_new), getString(R.string.h_mapbox)));
        } else if (aplicacion.settings.gpsMenuEnabled) {
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.button_radar), getString(R.string.textos_botones21), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_weather), getString(R.string.h_weather), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.button_mapas_curr), getString(R.string.textos_botones13), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_search_route), getString(R.string.textos_botones47), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_map_share), getString(R.string.textos_botones29), subText, mainText);
            if (drawerHelper.getContentView() instanceof RecyclerView) {
                sequence.addSequenceItem(ShowcaseViews.showForRecyclerView(getString(R.string.h_dr_action), this, (RecyclerView) drawerHelper.getContentView()));
            }
        } else {
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.button_radar), getString(R.string.textos_botones21), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_start_gps3), getString(R.string.h_gps), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_start_rec3), getString(R.string.h_rec), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_new_wpt), getString(R.string.textos_botones6), subText, mainText);
            sequence.addSequenceItem(leftDrawer.findViewById(R.id.nav_new_photo), getString(R.string.textos_botones33), subText, mainText);
            if (drawerHelper.getContentView() instanceof ListView) {
                sequence.addSequenceItem(ShowcaseViews.showForListView(getString(R.string.h_dr_action), this, (ListView) drawerHelper.getContentView()));
            }
        }
        sequence.addSequenceItem(ShowcaseViews.showForViewAlternate(this, bottomBar, getString(R.string.h_website)));
        // e is taken from the sequence before the drawer steps below are added, and is passed to
        // every change callback.
        sequence.setOnItemShownListener((shownView, index) -> onShowcaseChanged(e, shownView, index));
        sequence.setOnCompleteListener(() -> onTutorialFinished());
        sequence.start();
    }

    /**
     * The reference is cleared even when there was nothing to dismiss.
     */
    private void releaseDialogHelper() {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
        pendingDialog = null;
    }

    /**
     * True only for an online source with at least one tile URL.
     */
    public static boolean isRouteTrack(MapSource ms) {
        return ((ms instanceof OnlineMapSource) && ((OnlineMapSource) ms).getUrlSource() != null && ((OnlineMapSource) ms).getUrlSource().getUrls().size() > 0);
    }

    /**
     * Unchecked cast. Callers must first check with isRouteTrack, or a ClassCastException is
     * thrown for other sources.
     */
    public static OnlineMapSource asRouteTrack(MapSource ms) {
        return ((OnlineMapSource) ms);
    }

    /**
     * Exceptions from dismiss are ignored, and both references are cleared whether or not anything
     * was showing.
     */
    private void dismissDialogs() {
        if (dialog2 != null && dialog2.isShowing()) {
            try {
                dialog2.dismiss();
            } catch (Exception ignored) {
            }
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            try {
                popupWindow.dismiss();
            } catch (Exception ignored) {
            }
        }
        popupWindow = null;
        dialog2 = null;
    }

    public static OnlineMapSource[] newOnlineMapSourceArray(int size) {
        return new OnlineMapSource[size];
    }

    private void clearDashboardItems() {
        for (StatusItemView item : (ArrayList<StatusItemView>) dashboardItems) {
            item.setItem(null);
        }
    }

    /**
     * Registering the same callback twice has no effect. Equality is by equals.
     */
    public void addIntCallback(IntCallback intCallback) {
        if (!intCallbacks.contains(intCallback)) {
            intCallbacks.add(intCallback);
        }
    }

    /**
     * Flips the flag and saves it under "dpl_lps" in the current profile before refreshing.
     */
    public final void toggleTouchDisabled() {
        autoRotate = !autoRotate;
        ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putBoolean("dpl_lps", autoRotate).apply();
        safeToast(autoRotate ? R.string.touch_disabled : R.string.touch_enabled, 4);
        refreshAll();
    }

    public final void onResumeTasks() {
        onRefreshTasks();
    }

    /**
     * All modes are stopped before the geocache target is set, and the switch to navigation comes
     * last.
     */
    public final void switchToNavMode(Waypoint wpt) {
        applyModeAction(MapAction.STOP_ALL_MODES);
        routeManager2.startGeocaching(wpt);
        if (!aplicacion.settings.drawCursor) {
            enableGpsTrackingOnly();
        }
        applyModeAction(MapAction.SWITCH_GEO_NAV_CURRENT);
    }

    public final void onProfileChanged(ProfileChangedEvent event) {
        Aplicacion.instance.runOnMainThread(() -> onPostTask());
    }

    /**
     * A "--" choice is stored as "*". Nothing is stored and no reprocessing runs when no map is
     * loaded.
     */
    public final void saveChoiceSetting(String[] values, String GUIconfkey, DialogInterface dialog, int which) {
        if (mapController.getProvider() != null) {
            String value = values[which];
            value = "--".equals(value) ? "*" : value;
            ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName).putString(GUIconfkey, value).apply();
            processLongTask();
        }
    }

    /**
     * The checkbox state is read when OK is pressed, not when the dialog opens. When DEM is off,
     * the coverage page opens instead.
     */
    public final void showDemPanoramaDialog() {
        if (aplicacion.settings.demEnabled) {
            final Location loc = mapController.getLocation();
            View view = View.inflate(this, R.layout.one_use, null);
            ((TextView) view.findViewById(R.id.tv)).setText(R.string.sp_dem2);
            final CheckBox cb = view.findViewById(R.id.cb);
            cb.setText(R.string.overwrite);
            DialogFactory.Builder builder = new DialogFactory.Builder(ActivityMap2.this).setCustomView(view).setConfirmButtonRes(R.string.ok, (dialog, which) -> confirmDemOverwrite(loc, cb, dialog, which)).setCancelButtonRes(R.string.cancel, null);
            builder.create().show();
        } else {
            Intent intent = new Intent(this, ActivityMapsforgeDown.class);
            intent.putExtra("url", "http://viewfinderpanoramas.org/Coverage%20map%20viewfinderpanoramas_org3.htm");
            startActivity(intent);
        }
    }

    public final void processLongTask() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // The worker task holds only a weak reference, so a pending long task does not keep this
        // activity alive.
        WeakReference<ActivityMap2> reference = new WeakReference<>(this);
        aplicacion.getWorkerPool().submit(StartupTasks.wrapInActivity(this,
                () -> onLongTaskDone(reference)));
    }

    /**
     * If the application has not finished starting, the wait runs off the UI thread. The map is
     * initialised later only if the task was not cancelled and the activity is neither destroyed
     * nor finishing, since either can happen during the wait.
     */
    public final void startWaitingTask() {
        if (!aplicacion.isStarted()) {
            CancelableTask cancelableTask = new CancelableTask() {
                private void onFinished() {
                    dismissBusy();
                    if (!destroyed && !cancelled) {
                        if (!isFinishing()) {
                            setGpsFlag(ActivityMap2.this, true);
                            initMap();
                        }
                    }
                }

                @Override
                public synchronized void run() {
                    aplicacion.awaitPendingInit();
                    if (!cancelled) {
                        runOnUiThread(() -> onFinished());
                    }
                }
            };
            showInfoDialog(dialog -> closeAfterDialog(cancelableTask, dialog));
            cancelableTask.start();
            return;
        }
        // On this immediate path the flag is set before initMap, which lets prepareMenu and
        // onStartActions do their work.
        backPressedOnce = true;
        initMap();
    }

    public boolean dashboardViewer;
    public boolean showLastDistance;
    public int viewerLine;
    public boolean trackballEnabled;
    public boolean gpsStartPending;
    public boolean menuCreated;
    public boolean moveCursorWithDashboard;
    public boolean mapModeOneActive;
    public boolean secondDashboard;
    public int pendingGpsMode;
    public RotatingViewView compassView;
    public boolean mapModeTwoActive;
    public boolean alwaysCompass;
    public boolean mapModeThreeActive;
    public boolean autoWaypoint;
    public boolean gpsWasActive;
    public int mapMode;
    public BottomSheetPanel activeTool;
    public boolean pinchZoomEnd;
    public boolean centerModeOne;
    public boolean showAltitudeGraph;
    public boolean centerModeTwo;
    public boolean restoreAltitudeGraph;
    public boolean fragmentsMap;
    public boolean animatingMap;
    public boolean dashboardScale;
    public boolean followLocked;
    public int autoScrollDelay;
    public boolean uiJd;
    public boolean dashboardAutoHide;
    public long lastScrollTime;
    public boolean dashboardAutoHideUp;
    public boolean dashboardAutoHideLateral;
    public float compassHeading;
    public Animation showAnimation;
    public long lastLoadCheck;
    public boolean volumeZoomEnabled;
    public boolean altitudeGraphUp;
    public boolean volumeVoice;
    public int zoomKeysStep;
    public boolean controlsVisible;
    public View controlsPanel;
    public long lastClickTime;
    public boolean startGpsOnInit;
    public boolean firstLayout;
    public int statusBarHeight;
    public int defaultWptAsk;
    public boolean mapReady;
    public int defaultWptAsk2;
    public int routeMenu;
    public boolean clipboardDb;
    public int volumeZoomStep;
    public boolean mapRotationSwipe;
    public TrackLogger trackLogger;
    public RouteTracker routeTracker;
    public long lastGpsTime;
    public int cursorMode;
    public View dashboardView;
    public long lastUpdateTime;
    public boolean uiLps;
    public boolean uiSps;
    public boolean uiPps;
    public int edgeMargin;
    public boolean uiTwos;
    public boolean dplLps;
    public boolean fabEnabled;
    public int centerIcon;
    public TextView coordLabel;
    public boolean precisionCircle;
    public boolean scrollStopsFollow = true;
    public boolean zoomRotate = true;
    public String trackKeep = "0";
    public int zoomStep = 1;
    public ArrayList dashboardControls = new ArrayList<>();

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
                .newWakeLock(aplicacion.settings.wakeLockLevel, toString())).acquire();
    }

    public final void openMultitrack() {
        // Any one of the three build flags unlocks the feature. Registration is checked after
        // that.
        if (!BuildFlags.donateVersion && !BuildFlags.fullVersion && !BuildFlags.multitrackUnlocked) {
            aplicacion.showMessage(getString(com.obdera.oruxmapsIGN.R.string.only_donate2), 1);
            return;
        }
        if (Aplicacion.instance.hasCredentials()) {
            startActivity(new Intent(this, ActivityMultitrack.class));
        } else {
            aplicacion.showToastResource(com.obdera.oruxmapsIGN.R.string.no_registrado, 1, 2);
        }
    }

    public final void openEndDrawer() {
        // 8388613 is the value of Gravity.END.
        drawerLayout.openDrawer(8388613);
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
            Location center = mapController.getLocation();
            double elevation = CompositeElevationProvider.getDefault().getElevation(center.getLatitude(), center.getLongitude());
            float rotation = mapController.getAngle();
            String url = UrlTemplate.format(template, center, mapController.getZoomLevel(), mapController.getProvider().getCode(), rotation, elevation);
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
            aplicacion.getWorkerPool().execute(() -> loadTrack(waypointId));
        }
    }

    @Override
    public void onMapScroll(float dx, float dy, boolean byUser) {
        BottomSheetPanel tool = activeTool;
        // An active interactive tool can veto map scrolling. The scale handler applies the same
        // rule.
        if (tool instanceof MapTouchListener && ((MapTouchListener) tool).interceptsScroll()) {
            return;
        }
        // A user scroll turns auto-centering off only when GPS is active and follow is not locked.
        // The cursor must also be shown and the map currently auto-centered.
        if (byUser && aplicacion.settings.gpsActive && this.scrollStopsFollow && !followLocked && gpsCursor.isDrawable() && isAutoCentered()) {
            setAutoCenter(false);
        }
        lastScrollTime = System.currentTimeMillis();
        mapController.panBy(dx, dy);
        onMapMoved();
    }

    public final void animateScale(float from, float to, float nextFrom, float nextTo) {
        animatingMap = true;
        // Updates stay disabled and the gesture stays open until onAnimationEnd re-enables and
        // ends them. Every path through the end listener does both.
        mapController.setFilteringEnabled(false);
        mapController.beginMove();
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(300L);
        animator.addUpdateListener(update -> onScaleAnimationUpdate(animator, from, to, update));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator finished) {
                ActivityMap2.getMapController(ActivityMap2.this).setFilteringEnabled(true);
                ActivityMap2.getMapController(ActivityMap2.this).endMove();
                // Equal next values mean no further step is queued. Only on the final step are the
                // cursor arrows recomputed, relative to the current map rotation.
                if (nextFrom != nextTo && !ActivityMap2.this.paused) {
                    // chain the next scale step
                    ActivityMap2.this.animateScaleSnap(nextFrom, nextTo, false);
                } else {
                    if (ActivityMap2.this.lastLocation != null) {
                        // The cursor direction is the map rotation minus the GPS bearing. For
                        // example, a rotation of 30 and a bearing of 90 give -60.
                        ActivityMap2.getGpsCursor(ActivityMap2.this)
                                .setDirection(ActivityMap2.getMapController(ActivityMap2.this).getAngle()
                                - ActivityMap2.this.lastLocation.getBearing());
                        ActivityMap2.getGpsCursor(ActivityMap2.this)
                                .setViewAngle(ActivityMap2.getMapController(ActivityMap2.this).getAngle()
                                - ActivityMap2.this.compassHeading);
                    }
                    ActivityMap2.this.redrawMap();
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
        if (aplicacion.settings.recording) {
            safeToast(com.obdera.oruxmapsIGN.R.string.disable_logging_, 3);
        } else if (hideMapPanels()) {
            centerImage.setVisibility(0);
            (activeTool = new ShapeToolPanel(this, mapController, new PathDrawer())).show(container, 0, 0);
        }
    }

    public final void toggleAprs() {
        toggleSource(TrackerService.TrackerType.APRS, false, aplicacion.settings.aprsActive, com.obdera.oruxmapsIGN.R.string.qa_aprs, 0);
        supportInvalidateOptionsMenu();
        redrawMap();
    }

    public final void openQuickPanel() {
        openDrawer();
    }

    public final boolean startGps(int mode, boolean checkPermission) {
        // The pending flag and mode are set before any check, so a permission flow that interrupts
        // can still see what was requested. The flag is cleared only once every check has passed.
        gpsStartPending = true;
        pendingGpsMode = mode;
        if (this.aplicacion.settings.gpsActive) {
            gpsWasActive = true;
        } else {
            gpsWasActive = false;
            // The provider is checked only when GPS is not already active. A false return here, or
            // any return false below, means logging did not start yet.
            if (!checkGpsProvider(false, false)) {
                return false;
            }
        }
        if (checkPermission && !hasLocationPermission(true)) {
            // Without permission, start is deferred until permission is granted, and this call
            // reports failure.
            runWhenPermitted(() -> startGps(mode, false));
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
            // mode 0 saves the current track before a new one starts
            Track track = trackLogger.getCurrentTrack();
            if (this.aplicacion.settings.saveTrackInBackground) {
                this.aplicacion.getWorkerPool().execute(() -> saveTrackAsync(track));
            } else {
                TrackDbOps.saveOrInsertTrack(track);
            }
        }
        trackLogger.beginTracking(this.aplicacion.settings.logInterval, mode);
        refreshAll();
        refreshDashboard(false);
        redrawMap();
        return true;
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
            loadTracksById(intent.getLongArrayExtra("trackId"), false, false);
        } else if (intent.getBooleanExtra("cargaPuntos", false)) {
            long[] waypointIds = intent.getLongArrayExtra("wpts");
            if (intent.getBooleanExtra("verenmapa", false)) {
                loadWaypointsByIds(waypointIds, false, false);
            } else {
                loadWaypointsByIds(waypointIds, intent.getBooleanExtra("cargarcomoruta", false), false);
            }
        } else {
            Track track = TrackImport.trackFromIntent(intent);
            if (track != null) {
                applyModeAction(MapAction.STOP_ALL_MODES);
                routeTracker.addRoutes(Collections.singletonList(track));
                int navigateIndex = intent.getIntExtra("navigatetoindex", -1);
                List waypoints = track.getWaypoints();
                // The index must lie in 0..size-1. Anything else, including the default -1, falls
                // back to the track's start.
                if (navigateIndex > -1 && navigateIndex < waypoints.size()) {
                    navigateToWaypoint(track, (Waypoint) waypoints.get(navigateIndex), true);
                } else {
                    // The first track point is preferred, then the first route point. If the track
                    // has neither, the returned location stays null.
                    GeoPoint start = track.getFirstPoint();
                    if (start == null) {
                        start = track.getFirstWaypoint();
                    }
                    if (start != null) {
                        // A Location is returned only for an imported track opened without a valid
                        // waypoint index. It carries just latitude and longitude.
                        location = new Location("");
                        location.setLatitude(start.latitude);
                        location.setLongitude(start.longitude);
                    }
                    if (!paused) {
                        dispatchCommand(114);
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
        mapController.setRelativeAngle(0.0F);
        if (!zoomRotate) {
            mapController.setRotationEnabled(false);
        }
        gpsCursor.setDirection(0.0F);
        // Rotation was just set to 0, so the compass direction here equals -compassHeading.
        gpsCursor.setViewAngle(mapController.getAngle() - compassHeading);
        compassView.setDireccion(0.0F);
        gpsCursor.invalidate();
        compassView.invalidate();
    }

    @Override
    public boolean onMapTap(float x, float y) {
        MapController controller = mapController;
        boolean handled = true;
        controller.setFilteringEnabled(true);
        mapController.endMove();
        if (dplLps && uiPps) {
            onTapAction();
            return true;
        }
        if (aplicacion.settings.ignoreEdgeTaps) {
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
        mapController.setFilteringEnabled(false);
        mapController.beginMove();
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
                controller.setFilteringEnabled(true);
                ActivityMap2.getMapController(ActivityMap2.this).endMove();
                // Snapping starts a further scale animation, which then ends in this same handler.
                // A paused activity or a cancelled run falls through to a plain refresh instead.
                if (snapAfter && !ActivityMap2.this.paused && !state.active) {
                    // settle on the nearest scale; that step lands on a scale and snaps no further
                    float scale = ActivityMap2.getMapController(ActivityMap2.this).getZoom();
                    float nearest = ActivityMap2.getMapController(ActivityMap2.this).getNearestScale(scale);
                    ActivityMap2.this.animateScaleSnap(scale, nearest, false);
                } else {
                    ActivityMap2.this.redrawMap();
                }
                ActivityMap2.setAnimating(ActivityMap2.this, false);
            }
        });
        animator.start();
    }

    public final void openMeasureTool() {
        if (hideMapPanels()) {
            (activeTool = new RouteMeasureControl(this, mapController, new MeasureOverlay())).show(container, 0, 0);
        }
    }

    public final void toggleAis() {
        TrackerService.TrackerType source = TrackerService.TrackerType.AIS;
        AppSettings prefs = aplicacion.settings;
        toggleSource(source, prefs.nmeaIp, prefs.aisEnabled, com.obdera.oruxmapsIGN.R.string.ais_, 15);
        supportInvalidateOptionsMenu();
        redrawMap();
    }

    public final void openWaymarkedTrails() {
        startActivityForResult(new Intent(this, ActivityMapWayMarkedTrails.class), 6868);
    }

    public final void onStartGpsNewTrack(DialogInterface dialog, int which) {
        if (!startGps(0, true)) {
            safeToast(com.obdera.oruxmapsIGN.R.string.error_gps_no_enabled, 3);
        }
    }

    public final void loadPreferences() {
        // All settings here come from the active profile's preferences, not the global ones.
        SharedPreferences preferences = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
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
        gpsPaintEnabled = precisionCircle = preferences.getBoolean("dashboard_precision_circle", true);
        showLastDistance = preferences.getBoolean("dashboard_show_dist_ult", true);
        autoWaypoint = preferences.getBoolean("app_wpt_auto", false);
        trackballEnabled = preferences.getBoolean("app_trackball", true);
        alwaysCompass = preferences.getBoolean("app_alw_compass", false);
        moveCursorWithDashboard = !aplicacion.settings.liteUi && preferences.getBoolean("dashboard_mueve_cursor", false);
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
        AppSettings prefs = aplicacion.settings;
        if (prefs.keepScreenOn && prefs.gpsActive) {
            acquireWakeLock();
        }
        this.startGpsOnInit = aplicacion.settings.autoStartGps || preferences.getBoolean("startgpsinit", false);
        trackKeep = preferences.getString("track_keep", "0");
        // The stored value is an int from 0 up, turned into a float friction: the default 3 gives
        // 3 / 99 + 0.02 ≈ 0.050, and 99 gives 1.02. Dividing by a float literal keeps this from
        // becoming integer division.
        float friction = PreferenceUtils.getInt(preferences, "ui_frict", 3) / 99.0F + 0.02F;
        touchHandler.setScale(friction);
        AppSettings currentPrefs = aplicacion.settings;
        // The FAB is off only when lite mode is off, forceFab is off and "ui_fab" is false. In
        // every other case it takes fabDefault, which is always true. Donate, beta and full builds
        // default "ui_fab" to true.
        fabEnabled = !currentPrefs.liteUi && !currentPrefs.forceFab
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
        mapController.applyPreferences(preferences);
    }

    @Override
    public void onMapScale(float factor) {
        BottomSheetPanel tool = activeTool;
        if (tool instanceof MapTouchListener && ((MapTouchListener) tool).interceptsZoom()) {
            return;
        }
        mapController.zoomByFactor(factor);
    }

    public final void postAction102() {
        dispatchCommand(102);
    }

    public final void toggleControls() {
        boolean wasVisible = controlsVisible;
        controlsVisible = !wasVisible;
        // Hiding the controls schedules message 1 after 10 s when auto-hide is on. Showing them
        // removes that pending message.
        if (wasVisible) {
            controlsPanel.setVisibility(8);
            refreshDashboard(true);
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
                refreshDashboard(false);
            }
            controlsPanel.setVisibility(0);
            if (dashboardAutoHide) {
                handler.removeMessages(1);
            }
            // The list is raw, so this cast relies on holding only control views.
            for (View control : (ArrayList<View>) dashboardControls) {
                refreshControlView(control);
            }
        }
    }

    public final void toggleWptAlarm() {
        AppSettings prefs = aplicacion.settings;
        // The alarm can only be toggled while following a track or route, or navigating to a
        // waypoint.
        if (!prefs.followingRoute && !prefs.followingRoute && !prefs.navigatingWaypoints) {
            safeToast(com.obdera.oruxmapsIGN.R.string.not_allowed_here, 3);
            return;
        }
        applyModeAction(prefs.wptAlertActive ? MapAction.WPT_ALARM_OFF : MapAction.WPT_ALARM_ON);
    }


    /**
     * Chooser type that starts a mock track from the first chosen file instead of loading the
     * files.
     */
    private final static int LOAD_SIMULATION = 94;

    public boolean autoScrolling;
    public boolean gpsPermissionRequested;
    public boolean navigationActive;
    public boolean autoCenterActive;
    public int lastPreference;
    public boolean autoCenter;
    public boolean gpsActive;
    public DragLineOverlay drawingLayer;
    public GridOverlay cacheLoader;
    public boolean playButton;
    public String currentTrackName;
    public BitmapSource activeNavigator;
    public ImageView compassIcon;
    public TextView navMessage;
    public double lastDistance;
    public StatusBarView mapDataStore;
    public boolean mapCentered;
    public ImageView altitudeIcon;
    public int gpsButtonMode;
    public ImageView bannerImage;
    public boolean centered;
    public ViewGroup mapContainer;
    public boolean accuracyMode;
    public int page;
    public boolean wasInTrackingMode;
    public Waypoint currentWaypoint2;
    public int attemptCount;
    public double lastSpeedMs;
    public float densityScale;
    public boolean mapToggle;
    public CompassTracker listAdapter;
    public boolean gpsPaintEnabled;
    /**
     * Scratch output for pixel-to-coordinate conversions; each call overwrites both entries.
     */
    public final double[] doubleBuffer = new double[2];
    public boolean firstRun = true;
    public int currentMode = 1;
    public final Listener activityState;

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
                if (aplicacion.settings.keepScreenOn) acquireWakeLock();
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
                    if (ContextCompat.checkSelfPermission(Aplicacion.instance,
                            "android.permission.BLUETOOTH_SCAN") != 0
                            || ContextCompat.checkSelfPermission(Aplicacion.instance,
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
        ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putString("mtt_status", aplicacion.settings.mttStatus).apply();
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
    }

    public final void refreshAll() {
        mapDataStore.refreshIcons(autoFollow, autoCenterActive || navigationActive, cacheLoader.gridIsEnabled(), cacheLoader.utmGridIsEnabled(), autoRotate);

        // With themed buttons in theme mode 2, the dark or light button color is picked by
        // comparing themeBackground with a fixed value; otherwise the plain button color applies.
        int mode_color = (aplicacion.settings.themedButtons && aplicacion.settings.themeId == 2) ?
                (aplicacion.settings.themeBackground != -1580318 ? aplicacion.settings.darkButtonColor : aplicacion.settings.lightButtonColor) :
                aplicacion.settings.buttonColor;

        if (gpsButton != null) {
            gpsButton.setImageResource(aplicacion.settings.gpsActive ? R.drawable.botones_gps_on : R.drawable.botones_gps_off);
            ImageViewTintCompat.setTintList(gpsButton, ColorStateList.valueOf(mode_color));
        }
        if (bannerImage != null) {
            if (Aplicacion.instance.settings.recording) {
                bannerImage.setImageResource(R.drawable.botones_tracklogging_stop);
                ImageViewTintCompat.setTintList(bannerImage, ColorStateList.valueOf(mode_color));
            } else {
                // The record icon variant follows the resolved color. The tint is cleared so the
                // drawable shows its own colors.
                bannerImage.setImageResource(mode_color == aplicacion.settings.darkButtonColor ? R.drawable.rec_d : R.drawable.rec_l);
                ImageViewTintCompat.setTintList(bannerImage, null);
            }
        }
        gpsCursor.setDrawing(aplicacion.settings.gpsActive);
        supportInvalidateOptionsMenu();
        updateAltitudeChart();
        updateNavigationPanel();
    }

    @Override
    public void clearPendingDrag() {

        // The selection change is forwarded to every attached fragment that implements the
        // listener.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof CompSelector.SelectionListener)
                ((CompSelector.SelectionListener) f).clearPendingDrag();
        }
    }

    @Override
    public void onComponentSelected(InfoPanel.DashboardField field) {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof CompSelector.SelectionListener)
                ((CompSelector.SelectionListener) f).onComponentSelected(field);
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
        if (aplicacion.settings.recording) {
            safeToast(R.string.error_gps_is_logging, 3);
        } else if (aplicacion.settings.gpsActive) {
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
        if (!aplicacion.settings.navigatingWaypoints && (ruta_actual == null || ruta_actual.getLastWaypoint() == null))
            safeToast(R.string.not_allowed_here, 3);
        else if (aplicacion.settings.navigatingWaypoints) {
            applyModeAction(MapAction.STOP_ALL_MODES);
        } else if (ruta_actual != null) {
            final Waypoint pfinal = ruta_actual.getLastWaypoint();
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
        if (track && !aplicacion.settings.gpsActive) enableGpsTrackingOnly();
        applyModeAction(MapAction.SWITCH_WPT_NAV_CURRENT);
    }

    public final void disableLocationUpdates() {
        toggleRecording(false);
    }

    public final void updateSelectedWaypoint(VisitorNode selectedObject) {
        final Waypoint wp = selectedObject.owner;
        if (aplicacion.settings.navigatingWaypoints || aplicacion.settings.followingRoute) drawingLayer.setPoint(wp);
        if (aplicacion.settings.showTargetInfo) {
            if (wp.bitmap == null) wp.createIcon(false);
            compassIcon.setImageBitmap(wp.bitmap);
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
                final IFile file = filesDir.get(0).parentFile();
                // The last directory is remembered under dir_gpx for chooser type 3 and under
                // dir_gpx_o otherwise, and only when the nested file exists.
                if (file != null && file.parentFile() != null && file.parentFile().exists()) {
                    ProfileUtils.getDefaultEditor().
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
        DialogFactory.Builder builder = new DialogFactory.Builder(this).setTitleRes(R.string.opts_route_load)
                .setCustomMessage(getString(R.string.init_nav, getString(isRoute ? R.string.load_route : R.string.load_wpts)))
                .setConfirmButton(getString(R.string.yes), (d, w) -> startRouteNavigation(isRoute, d, w));
        // The More button appears only when it is not hidden in settings; No has no listener and
        // only dismisses.
        if (!aplicacion.settings.hideRouteMoreOptions)
            builder.setNeutralButton(getString(R.string.more), (d, w) -> showMoreRouteOptions(d, w));

        builder.setCancelButton(getString(R.string.no), null).create().show();
    }

    public final void centerOnCurrentLocation() {
        showNearbyMaps(mapController.getLocation());
    }


    public final void toggleGpsGateTracking() {
        if (aplicacion.settings.gpsGateTracking) {
            aplicacion.tracker.stopService(TrackerService.TrackerType.GPSGATETRACKING);
            safeToast(R.string.stop_gpsgatelivetracking, 4);
        } else {
            // gpsOn is read again right after resetNavigation, because that call may change it.
            // Gate tracking starts only if GPS is on afterwards.
            if (!aplicacion.settings.gpsActive) enableGpsTrackingOnly();
            if (aplicacion.settings.gpsActive) {
                aplicacion.tracker.startService(TrackerService.TrackerType.GPSGATETRACKING);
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
        final MapGeometry metrics = mapController.getOverlayManager();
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
                    Waypoint wp = !ruta.getWaypoints().isEmpty() ? ruta.getWaypoints().get(0) : null;
                    if (wp != null) {
                        ((RoutePlannerActivityFragment) getMapHolder(ActivityMap2.this)).onPointSelected(wp, wp.latitude, wp.longitude, wp.altitude, new int[]{0, 0});
                        getMapController(ActivityMap2.this).centerOn(wp.latitude, wp.longitude);
                    }
                } else if (asOverlay) {
                    // The overlay is added only when the loaded track has an end point to center
                    // on.
                    GeoPoint wp = ruta.getLastPoint();
                    if (wp != null) {
                        getTrackingService(ActivityMap2.this).addTrack(ruta, true, true, true);
                        ActivityMap2.this.redrawMap();
                        ActivityMap2.this.redrawMap();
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
                        if (!aplicacion.settings.followingRoute && !aplicacion.settings.navigatingWaypoints) {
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
                    ActivityMap2.this.getHandler().post(() -> onLoaded(track, asOverlay, isRoute));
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


        setAutoCenter(false);
        mapController.centerOn(coordinates[0], coordinates[1]);
        onMapMoved();
    }

    /**
     * Elevation values at or below -9999 take the command 110 path instead of opening the height
     * map.
     */
    public final void checkLocationAvailable() {
        final CompositeElevationProvider mhp = CompositeElevationProvider.getDefault();
        final Location loc = mapController.getLocation();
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
        if (aplicacion.settings.liveTrackingActive) {
            aplicacion.tracker.stopService(TrackerService.TrackerType.LIVETRACKING);
            safeToast(R.string.stop_livetracking, 4);
        } else {
            // Same re-check as for gate tracking: live tracking is dispatched only if GPS is on
            // after resetNavigation.
            if (!aplicacion.settings.gpsActive) enableGpsTrackingOnly();
            if (aplicacion.settings.gpsActive) {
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
                    (forecastWeather, errorMessage) -> onWeatherLoaded(forecastWeather, errorMessage));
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
                Waypoint pfinal = ruta_actual.getLastWaypoint();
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
            if (aplicacion.settings.recording) handleGpsButton(true);
            startGps(0, true);
        } else if (options.isRadioOption2Checked()) {
            if (!aplicacion.settings.gpsActive) enableGpsTrackingOnly();
        } else if (options.isRadioOption1Checked()) {
            if (aplicacion.settings.recording) handleGpsButton(true);
            handleGpsButton(true);
        }
    }


    public boolean mapLocked;
    public boolean fullscreen;
    public int screenSizePx;
    public boolean busy;
    public boolean geoSearchOn;
    public boolean locationFollowing;
    public boolean locationLocked;
    public boolean busy2;
    public Location lastLocation;
    public ViewGroup container;
    public boolean lastEnabled;
    // 0: ask, 1: map centre, other: GPS position
    public int askWptMode;
    public boolean usePolar2;
    public int currentMapZoom;
    public int bottomInset;
    public double currentMapDegrees;
    public int topInset;
    public int rightInset;
    public OverlayLayer routeManager3;
    public RouteLabelOverlay drawTool;
    public boolean pinOff;
    public String defaultValue = "0";
    public int activeMapMode = 1;
    public final DisposableContainer subscriptions = new DisposableContainer();

    public final void loadTracksById(long[] trackIds, boolean share, boolean create) {
        runWithProgress(new LoadTask() {
            public final void onLoaded(final ArrayList tracks, boolean share, boolean create) {
                if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                ActivityMap2.this.dismissProgressDialog();
                ActivityMap2.this.onRouteLoaded(tracks, share, create);
            }

            @Override
            public void run() {
                final ArrayList<Track> tracks = new ArrayList<Track>();
                for (long id : trackIds) {
                    Track tt = TrackDbOps.loadTrack(id, true, true, create);
                    // Ids that load as null are skipped silently. The list may end up shorter than
                    // trackIds, or empty.
                    if (tt != null) tracks.add(tt);
                    // Leaves without posting anything. A cancelled or abandoned load never calls
                    // onLoaded, so the progress dialog is not dismissed from here.
                    if (cancelled) return;
                    if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                }
                ActivityMap2.this.getHandler().post(() -> onLoaded(tracks, share, create));
            }
        });
    }

    public final void startRouteNavigation(boolean layer, int pt) {
        // Without a route this only shows the error toast; nothing is redrawn.
        if (routeManager2.getCurrentRoute() != null) {
            if (layer) {
                // A pt of -1 centres on the selected waypoint instead of selecting one by index.
                if (pt == -1) centerOnSelectedWaypoint();
                else centerOnTrackPoint(pt);
            }
            refreshDashboard(true);
            redrawMap();
            refreshAll();
        } else {
            safeToast(com.obdera.oruxmapsIGN.R.string.msg_ruta_ko, 3);
        }
    }

    @Override
    public void onPlaceholder() {

    }

    public final void toggleDrawingLine() {
        // Switching off ignores the draw type. Pressing this while point drawing is active stops
        // drawing instead of switching to lines.
        if (drawTool.isDrawing()) {
            drawTool.setDrawing(false);
            mapController.hideItem(drawTool);
        } else {
            drawTool.mode = 1;
            drawTool.setDrawing(true);
            mapController.showItem(drawTool);
        }
        redrawMap();
    }

    public final void openMapSelector() {
        startActivityForResult(new Intent(this, ActivityMapSelector3.class), 2);
    }

    public final void toggleMultitracking() {

        if (aplicacion.settings.multitrackActive) {
            aplicacion.tracker.stopService(TrackerService.TrackerType.MULTITRACKING);
        } else {
            EventLogger.showOnce(getString(com.obdera.oruxmapsIGN.R.string.wrn_multitrack), "__wrn_mtt", this, null);
            // The warning is shown only once under its key. Multitracking is still started
            // straight after it, and the start result picks the toast.
            if (aplicacion.tracker.startService(TrackerService.TrackerType.MULTITRACKING)) {
                safeToast(com.obdera.oruxmapsIGN.R.string.started_multitracking, 4);
            } else {
                safeToast(com.obdera.oruxmapsIGN.R.string.error_config_multitracking2, 3);
            }
        }
        refreshAll();
    }

    public final void chooseLocationTarget() {
        final Location centre = mapController.getLocation();
        final float centreAlt = getAltitudeAt(centre.getLatitude(), centre.getLongitude());

        final Location gpsLocation;
        if (aplicacion.settings.gpsActive) {
            gpsLocation = routeManager.getCurrentLocation();
        } else gpsLocation = null;
        if (gpsLocation == null) {
            createWaypointAt(centre, centreAlt);
        } else if (centre.getLatitude() == gpsLocation.getLatitude() && centre.getLongitude() == gpsLocation.getLongitude()) {
            createWaypointAt(gpsLocation, (float) gpsLocation.getAltitude());
        } else {
            // Reached only with GPS on, a fix available and the centre elsewhere. Both lambdas
            // capture the values computed above, so the dialog acts on the positions from the
            // moment it opened.
            switch (askWptMode) {
                case 0:
                    MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithButtons(getString(com.obdera.oruxmapsIGN.R.string.options),
                            getString(com.obdera.oruxmapsIGN.R.string.where_wpt), true,
                            com.obdera.oruxmapsIGN.R.string.map_centre, com.obdera.oruxmapsIGN.R.string.gps_pos);
                    dialog.setAcceptListener(() -> setLocationWithAccuracy(centre, centreAlt));
                    dialog.setCancelListener(() -> setLocationWithAltitude(gpsLocation));
                    dialog.showDialog(getSupportFragmentManager(), "c_w", true);
                    break;
                case 1:
                    createWaypointAt(centre, centreAlt);
                    break;
                default:
                    createWaypointAt(gpsLocation, (float) gpsLocation.getAltitude());
                    break;
            }

        }
    }

    public final void stopAndDeleteModes() {
        // Stops all modes before deleting, in that order.
        applyModeAction(MapAction.STOP_ALL_MODES);
        applyModeAction(MapAction.DELETE);
    }

    public final void onToolClick(View b) {
        // Runs before every tool action, whichever button was pressed.
        releaseDialogHelper();
        int id = b.getId();
        if (id == com.obdera.oruxmapsIGN.R.id.tv_maps) {
            Location loc = new Location("");
            loc.setLatitude(doubleBuffer[0]);
            loc.setLongitude(doubleBuffer[1]);
            showNearbyMaps(loc);
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_geocoder) {
            // Prefers the provider's selected source and falls back to the map controller's
            // source. Only online sources take the searchAddress path; any other source, or none,
            // uses the default search.
            MapSource q = mapController.getProvider();
            if (q instanceof OnlineMapSource) {
                OnlineMapSource sources = ((OnlineMapSource) q);
                searchAddress(sources, doubleBuffer[0], doubleBuffer[1], true);
            } else {
                searchAddressDefault(null, doubleBuffer[0], doubleBuffer[1]);
            }

        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_wpt) {
            Location loc = new Location("");
            loc.setLatitude(doubleBuffer[0]);
            loc.setLongitude(doubleBuffer[1]);
            createWaypointAt(loc, getAltitudeAt(doubleBuffer[0], doubleBuffer[1]));
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_near_wpts) {
            Intent intent = new Intent(this, aplicacion.settings.useWaypointsV2 ? ActivityWaypoints2.class : ActivityWaypoints.class);
            intent.putExtra("lat", doubleBuffer[0]);
            intent.putExtra("lon", doubleBuffer[1]);
            // The search radius scales lastDistance by screenSizePx.
            intent.putExtra("dist", lastDistance * screenSizePx);
            startActivityForResult(intent, 8);
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_nav) {
            // Passes doubleBuffer[1] before doubleBuffer[0], the reverse of every other use here.
            // Keep this order in step with the Waypoint constructor's parameters.
            Waypoint wpt = new Waypoint(null, 0, 0, doubleBuffer[1], doubleBuffer[0], 0.0F, new Date(), 0, "", "", "");
            dispatchCommand(134, wpt);
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_wiki) {
            // Both intervals are Long.MAX_VALUE and the view never refreshes, so the photo search
            // is centred once on the chosen point.
            routeManager3.addTrack(new WikimediaPhotoSearch(null, null, TrackableRoute.RefreshTrigger.never,
                    TrackableRoute.RefreshPolicy.onInterval, null, Long.MAX_VALUE, Long.MAX_VALUE, doubleBuffer[0], doubleBuffer[1]),
                    true, true, true);
            safeToast(com.obdera.oruxmapsIGN.R.string.fetching_pic, 4);
            redrawMap();
            refreshAll();
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_share) {
            shareLocation(doubleBuffer[0], doubleBuffer[1]);
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_what_near) {
            File map = mapController.getPoiFile();
            // Does nothing when the current map has no file.
            if (map != null) {
                final String mapPath = map.getAbsolutePath();
                Disposable disposable = PoiSearchHelper.searchAsync(mapPath, null, 20, doubleBuffer[0], doubleBuffer[1], 1000,
                        (row) -> onSearchResults(new ArrayList((List) row)), (throwable) -> onErrorReceived((Throwable) throwable));
                subscriptions.canSplit(disposable);
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.tv_om) {
            openLocationInApp(doubleBuffer[0], doubleBuffer[1]);
        }
    }

    public final void startLiveTracking(Spinner vis, Spinner type, DialogInterface dialog, int which) {
        // Any spinner position above 0 means public; only position 0 is private.
        String visibility = vis.getSelectedItemPosition() > 0 ? "public" : "private";

        aplicacion.tracker.startService(TrackerService.TrackerType.LIVETRACKING, visibility, type.getSelectedItem().toString());
        safeToast(com.obdera.oruxmapsIGN.R.string.start_livetracking, 4);
        refreshAll();
    }

    public void loadUrisAsync(Uri[] uris, String[] urisNames, boolean share) {
        runWithProgress(new LoadTask() {
            public final void onLoaded(final ArrayList tracks, boolean create) {
                // Checked again on the UI thread, because the activity can finish between the post
                // and its run.
                if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                ActivityMap2.this.dismissProgressDialog();
                if (tracks.isEmpty()) {
                    ActivityMap2.this.safeToast(com.obdera.oruxmapsIGN.R.string.unknown_file_tipe, 3);
                } else if (!create && TrackImport.isAllKmlOrShape(tracks)) {
                    ActivityMap2.this.onRouteLoaded(tracks, false, true);
                } else {
                    ActivityMap2.this.onRouteLoaded(tracks, false, create);
                }
            }

            @Override
            public void run() {
                final ArrayList<Track> tracks = new ArrayList<>();
                Track tm = new Track();
                int i = 0;
                for (Uri uri : uris) {
                    // urisNames is read in step with uris, so it must hold at least as many
                    // entries as uris. One Track instance, tm, is handed to every import call.
                    // Tracks that are equal to one already collected are dropped, so duplicates
                    // across files appear once.
                    for (Track tt : TrackImport.importTrackFromUri(uri, urisNames[i++], false, tm, false)) {
                        if (!tracks.contains(tt)) tracks.add(tt);
                    }
                    if (cancelled) return;
                    if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                }
                // The second value fills onLoaded's create parameter. Results reach the UI thread
                // only if the loop finished without cancellation and the activity is still alive.
                ActivityMap2.this.getHandler().post(() -> onLoaded(tracks, share));
            }
        });
    }

    public final void startNavigation(Track track, boolean instructions) {
        AppSettings settings = aplicacion.settings;
        // Refuses in clean mode or while any kind of navigation is already active. Otherwise it
        // proceeds only when hideMapPanels reports true.
        if (settings.cleanMode) {
            safeToast(com.obdera.oruxmapsIGN.R.string.error_clean, 3);
        } else if (settings.navigatingRoute || settings.navigatingTrack || settings.navigatingWaypoints) {
            safeToast(com.obdera.oruxmapsIGN.R.string.error_stop_nav, 3);
        } else {
            if (hideMapPanels()) {
                centerImage.setVisibility(View.VISIBLE);
                // Following the fix is turned off before the panel opens.
                if (centerOnFix) setFollowGps(this, false);
                BottomSheetPanel panel;
                if (instructions) {
                    // track may be null; startNavigationHere passes null.
                    panel = new RouteCreatorLayer(this, track, mapController, (tool, show) -> onVisibilityChanged(tool, show), 1);
                } else {
                    panel = new RouteCreatorLayer(this, track, mapController, (tool, show) -> onVisibilityChanged(tool, show), 2);
                }
                activeTool = panel;
                panel.show(container, 0, 0);
                refreshAll();
            }
        }
    }

    public final void openUsefulLinks() {
        openUrl2("https://www.mapsapp.example/cs/en/more/useful-links");
    }

    public final void openMapDownloader() {
        final Intent intent1 = new Intent(this, ActivityMapDownloader.class);
        intent1.putExtra("continuar", true);
        startActivity(intent1);
    }

    public final void toggleOkMapTracking() {
        if (aplicacion.settings.okMapTrackingActive) {
            aplicacion.tracker.stopService(TrackerService.TrackerType.OKMAPTRACKING);
            safeToast(com.obdera.oruxmapsIGN.R.string.stop_oklivetracking, 4);
        } else {
            // Tries to switch GPS on first, then checks gpsOn again, because toggleGps may leave
            // it off.
            if (!aplicacion.settings.gpsActive) handleGpsTrackingButton();
            if (aplicacion.settings.gpsActive) {
                aplicacion.tracker.startService(TrackerService.TrackerType.OKMAPTRACKING);
                safeToast(com.obdera.oruxmapsIGN.R.string.start_oklivetracking, 4);
                refreshAll();
            } else {
                safeToast(com.obdera.oruxmapsIGN.R.string.busca_cache_err, 2);
            }
        }
    }

    public final void openCaches() {
        Location loc = mapController.getLocation();
        Intent intent = new Intent(this, ActivityCaches.class);
        intent.putExtra("lat", loc.getLatitude());
        intent.putExtra("lon", loc.getLongitude());
        startActivityForResult(intent, 8);
    }

    public final void applyZoomLevel(boolean direction) {
        float zoom = mapController.getZoom();
        // The target zoom is the next level in or out from the current, possibly fractional, zoom.
        animateScaleSnap(zoom, direction ? mapController.snapUpZoom(zoom) : mapController.snapDownZoom(zoom), zoomLevel < 2);
    }

    public final void startDeleteMode() {
        applyModeAction(MapAction.DELETE);
    }

    public final boolean onMapButtonClick(View v) {
        // Every click is reported as handled while the map is not ready, so no other handler
        // receives it. lastTapTime is left unchanged in that case.
        if (!mapController.hasMap()) {
            safeToast(com.obdera.oruxmapsIGN.R.string.loading, 4);
            return true;
        }

        final int id = v.getId();

        lastTapTime = System.currentTimeMillis();

        if (id == com.obdera.oruxmapsIGN.R.id.zoom_mas_button) {
            mapController.stepZoomIn(zoomLevel);
            redrawMap();
            return true;
        }

        if (id == com.obdera.oruxmapsIGN.R.id.zoom_menos_button) {
            mapController.stepZoomOut(zoomLevel);
            redrawMap();
            return true;
        }

        if (id == com.obdera.oruxmapsIGN.R.id.button_goto) {
            if (lastLocation != null) {
                mapController.centerOn(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
            return true;
        }

        if (id == com.obdera.oruxmapsIGN.R.id.enable_gps_button) {
            if (!aplicacion.settings.gpsActive) {
                enableGpsTrackingOnly();
            } else {
                handleGpsTrackingButton();
            }

            return true;
        }

        if (id == com.obdera.oruxmapsIGN.R.id.waypoint_button) {
            chooseLocationTarget();
            return true;
        }
        // False only for ids not listed above, so the caller can pass the click on.
        return false;

    }

    public final void resetRoutePoints() {
        routeManager.clearOverlay();
        redrawMap();
        refreshAll();
    }

    public final void loadPathsAsync(String[] paths, boolean share, boolean create) {
        runWithProgress(new LoadTask() {
            public final void onLoaded(boolean create, final ArrayList trackInfoArrayList, boolean share, String[] paths) {
                if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                ActivityMap2.this.dismissProgressDialog();
                if (!create && TrackImport.isAllKmlOrShape(trackInfoArrayList)) {
                    ActivityMap2.this.onRouteLoaded(trackInfoArrayList, share, true);
                } else {
                    ActivityMap2.this.onRouteLoaded(trackInfoArrayList, share, create);

                    // nothing could be read from the local companion service
                    if (trackInfoArrayList.isEmpty() && paths.length > 0 && paths[0].contains("localhost:17777"))
                        ActivityMap2.this.dispatchCommand(116);
                }
            }

            @Override
            public void run() {
                final ArrayList<Track> trackInfoArrayList = new ArrayList<Track>();
                Track tm = new Track();
                for (String uri : paths) {
                    for (Track tt : TrackImport.loadTrackFile(uri, tm)) {
                        if (!trackInfoArrayList.contains(tt)) trackInfoArrayList.add(tt);
                    }
                    if (cancelled) return;
                    if (ActivityMap2.this.destroyed || ActivityMap2.this.isFinishing()) return;
                }
                ActivityMap2.this.getHandler().post(() -> onLoaded(create, trackInfoArrayList, share, paths));
            }
        });
    }

    public final void startRouteBuilder(Track route) {
        if (hideMapPanels()) {
            centerImage.setVisibility(View.VISIBLE);
            if (centerOnFix) setFollowGps(this, false);

            BottomSheetPanel.VisibilityListener vis = (tool, show) -> onVisibilityChanged(tool, show);

            activeTool = new RoutePlannerActivityFragment(this, mapController, new RouteOverlay(), vis, route);

            activeTool.show(container, com.obdera.oruxmapsIGN.R.layout.route_builder, 0);
        }
    }

    public final void toggleDrawingPoint() {
        // Same toggle as the line tool, with draw type 0. Either tool stops whatever drawing is
        // active.
        if (drawTool.isDrawing()) {
            drawTool.setDrawing(false);
            mapController.hideItem(drawTool);
        } else {
            drawTool.mode = 0;
            drawTool.setDrawing(true);
            mapController.showItem(drawTool);
        }
        redrawMap();
    }

    /**
     * The add button of the two-finger measure panel: measuring goes on along a line of tapped
     * points.
     */
    public final void onAddMeasure() {
        startNavigation(null, false);
    }

    public final void startMeasureTool() {
        if (!hideMapPanels()) {
            return;
        }
        RouteMeasureControl control = new RouteMeasureControl(this, mapController, new MeasureOverlay());
        activeTool = control;
        control.show(container, 0, 0);
    }

    public final void configureBarometer() {
        connectBluetoothDevice(TrackerService.TrackerType.BARO_TEMP, Aplicacion.instance.settings.barteLe,
                aplicacion.settings.barteLeEnabled, com.obdera.oruxmapsIGN.R.string.dc_barometro_bt, 88, 87);
    }

    public final void enableDisplayMode() {
        onDashboardModeChanged(1);
    }

    public final float getAltitudeAt(double lat, double lon) {
        float alt = 0;
        // Uses the last fix's own altitude only when the point matches it exactly, with plain
        // double equality. A point even slightly off goes to the elevation provider.
        if (lastLocation != null && lastLocation.getLatitude() == lat && lon == lastLocation.getLongitude()) {
            alt = (float) lastLocation.getAltitude();
        } else {
            alt = CompositeElevationProvider.getDefault().getElevation(lat, lon);
            // The negated comparison also catches NaN. Both NaN and every negative elevation
            // become 0, so places below sea level come back as 0.
            if (!(alt >= 0)) alt = 0;
        }
        return alt;
    }

    public final void navigateToItem(Waypoint item) {
        showSegments(item.track.getSegments(), true, false);
    }

    public final void applyLayerFlags(boolean[] flagsA, String[] flagsB, boolean[] layers) {
        // Only the first seven entries of flagsA are read, so it must hold at least seven. flagsB
        // and layers are ignored.
        connectAnt(flagsA[0], flagsA[1], flagsA[2], flagsA[3], flagsA[4], flagsA[5], flagsA[6]);
    }

    public final void onRouteLoaded(ArrayList<Track> routes, boolean preguntar, boolean particular) {
        // An empty list only shows the error toast and changes nothing.
        if (routes.isEmpty()) safeToast(com.obdera.oruxmapsIGN.R.string.msg_ruta_ko, 3);
        else {
            // The labelled block stops at the first KmlNetworkLink. Any network link in the list
            // sends the whole list to the overlay layer, whatever particular was passed in.
            outer:
            {
                for (Track route : routes) {
                    if (route instanceof TrackableRoute) {
                        particular = true;
                        break outer;
                    }
                }
            }

            final int mensaje;
            if (particular) {
                routeManager3.addTracks(routes, true);
                centerOnOverlay(routes.get(0));
                redrawMap();
                refreshAll();
                if (ProfileUtils.getDefaultPrefs().getBoolean("ov_dial_sh", true)) showOverlayDialog();

                mensaje = com.obdera.oruxmapsIGN.R.string.msg_ovelay_ok;
            } else {
                routeManager2.addRoutes(routes);
                startRouteNavigation(true, -1);
                // These mode actions run in this order, after the routes are set and navigation
                // has started.
                if (preguntar) {
                    applyModeAction(MapAction.STOP_ALL_MODES);
                    applyModeAction(MapAction.REVERSE_ROUTE);
                    applyModeAction(MapAction.SWITCH_ROUTING);
                    if (!aplicacion.settings.cleanMode) {
                        handleGpsButton(true);
                    }
                } else if (!(aplicacion.settings.navigatingRoute || aplicacion.settings.navigatingTrack
                        || aplicacion.settings.navigatingWaypoints))
                    dispatchCommand(114);

                mensaje = com.obdera.oruxmapsIGN.R.string.msg_ruta_ok;
            }

            safeToast(mensaje, 1);

        }
    }

    /**
     * The map moves to a loaded overlay: its first point, else its first waypoint, or the middle of
     * its first image (a ground overlay, whose corners are lat, lon pairs).
     */
    public final void centerOnOverlay(Track overlay) {
        GeoPoint point = overlay.getFirstPoint();
        Waypoint wpt = overlay.getFirstWaypoint();
        if (point == null && wpt == null) return;
        setFollowGps(this, false);
        if (point != null) mapController.centerOn(point.latitude, point.longitude);
        else if (wpt instanceof GroundOverlay) {
            GroundOverlay image = (GroundOverlay) wpt;
            mapController.centerOn((image.pointA[0] + image.pointD[0]) / 2, (image.pointA[1] + image.pointB[1]) / 2);
        } else mapController.centerOn(wpt.latitude, wpt.longitude);
    }

    /**
     * A place named by an incoming link: a "geo:" uri with coordinates ("geo:lat,lon" or
     * "geo:0,0?q=lat,lon") centres the map there; any other text is looked up with the geocoder
     * screen, whose answer comes back with request 70.
     */
    public final void openMapByName(String query, boolean limitBbox, boolean show, boolean single) {
        String text = query;
        if (text.startsWith("geo:")) {
            text = text.substring(4);
            int q = text.indexOf("q=");
            if (q >= 0) text = Uri.decode(text.substring(q + 2));
            else if (text.indexOf('?') >= 0) text = text.substring(0, text.indexOf('?'));
        }
        String[] parts = text.split("[,(]");
        if (parts.length >= 2) {
            try {
                double lat = Double.parseDouble(parts[0].trim());
                double lon = Double.parseDouble(parts[1].trim());
                setAutoCenter(false);
                mapController.centerOn(lat, lon);
                redrawMap();
                return;
            } catch (NumberFormatException ignored) {
                // not coordinates: a place name
            }
        }
        Location loc = mapController.getLocation();
        Intent i = new Intent(this, ActivitySearch.class);
        i.putExtra("lat", loc.getLatitude());
        i.putExtra("lon", loc.getLongitude());
        i.putExtra("bbox", mapController.getViewBounds());
        i.putExtra("limit_bbox", limitBbox);
        i.putExtra("show", show);
        i.putExtra("single", single);
        i.putExtra("cadena", text);
        startActivityForResult(i, 70);
    }

    public void openPlaceSearch(boolean asFrom) {
        Location loc = mapController.getLocation();
        if (BuildFlags.useSystemSearch) {
            onSearchRequested();
        } else {
            GeocoderSearchDialog.showSearchDialog(this, mapController.getViewBounds(), loc.getLatitude(), loc.getLongitude(), asFrom);
        }
    }

    @Override
    public void onZoomRequested(boolean zoomIn) {
        if (geoSearchOn) applyZoomLevel(zoomIn);
        else mapController.zoomIn();
    }

    public final void startNavigationHere() {
        startNavigation(null, true);
    }

    public final void openDrawer() {
        AppSettings settings = Aplicacion.instance.settings;
        // Opens the end-side drawer only when one of the two drawers is enabled; otherwise the
        // call does nothing.
        if (settings.rightDrawerEnabled || settings.extraDrawerEnabled) {
            // 8388613: Gravity.END
            drawerLayout.openDrawer(8388613);
        }
    }

    public final void configureCadenceSensor() {
        connectBluetoothDevice(TrackerService.TrackerType.CADENCESPEED, Aplicacion.instance.settings.cscLe,
                aplicacion.settings.cscLeEnabled, com.obdera.oruxmapsIGN.R.string.pref_cscle_mac, 17, 14);
    }

    public final void disableDisplayMode() {
        onDashboardModeChanged(0);
    }

    /**
     * Each tile is density × 160 px wide, and a third of dashboardAvailableWidth is split into as
     * many whole tiles as fit. Integer division truncates at each step, and the count is never
     * below 1. For example, density 2.0 gives 320 px tiles; a width of 2000 gives 2000/3 = 666,
     * then 666/320 = 2, so it returns {2, 640}. A width of 900 gives 300/320 = 0, which is raised
     * to 1, so it returns {1, 320} even though that is wider than the space.
     */
    public final int[] computeTileGrid() {
        int spanSize = (int) (Aplicacion.instance.settings.density * 160.0F);
        int spanCount = dashboardAvailableWidth / 3 / spanSize;
        if (spanCount == 0) spanCount = 1;
        return new int[]{spanCount, spanSize * spanCount};
    }

    public final void showPlaceAtCurrentLocation(OnlineMapSource result) {
        Location loc = mapController.getLocation();
        searchAddress(result, loc.getLatitude(), loc.getLongitude(), false);
    }

    public final void onRouteMenuChoice(Waypoint wp, DialogInterface dia, int which) {
        // 0 opens the route builder and 1 follows the track. Any other index opens route creation
        // for the waypoint's track.
        if (which == 0) {
            startRouteBuilder(wp.track);
        } else if (which == 1) {
            startNavigation(wp.track, false);
        } else {
            Intent i = new Intent(this, ActivityRouteCreation.class);
            i.putExtra("track_id", wp.track.dbId);
            startActivityForResult(i, 18);
        }
    }

    public final void onOptionSelected(DialogInterface dia, int which) {
        // Acts only when the chosen index differs from the current logger mode, so picking the
        // same option does nothing.
        if (aplicacion.settings.trackLoggerMode != which) {
            routeManager.applyGpsMode(which);
            refreshAll();
        }
    }

    public final void sendListCommand(ArrayList paths, int value, String path, float zoom) {
        dispatchCommand(122, paths, value, path, zoom);
    }

    @Override
    public void onZoomReleased() {
        mapController.endMove();
    }

    public final void onMenuAction() {
        // The precedence is external sensors first, then ANT, then the command fallback.
        final AppSettings v = aplicacion.settings;
        if (v.externalSensorsEnabled) {
            disconnectSensors();
        } else if (v.antEnabled) {
            AntSensorLogger ant = AntSensorLogger.getInstance();
            connectAnt(ant.hasHeartRate(), ant.hasPodometer(), ant.hasBikeCadence(), ant.hasBikePower(),
                    ant.hasBikeVelocity(), ant.hasTemperature(), ant.hasBikeCadVelo());
        } else dispatchCommand(111);
    }


    // ======== View references ========
    public ImageView centerImage;
    public RotatingViewView rotatingView;
    public FrameLayout mainMapFrame;

    // ======== Compass state ========
    public int currentMode2 = 1;
    public int centerIconMode;

    public int gpsMode;

    // ======== Dashboard ========
    public boolean dashboardLong;

    public int pendingRequest;

    public Handler uiHandler;

    // ======== Map settings ========
    public int mapLayerIndex;
    public float mapScale;
    public boolean bearingFollowMode;
    public int layerIndex;
    public boolean framesMap;
    public float scaleFactor;

    public MediaCaptureUtils.CaptureRequest photoUri;

    // ======== Track state ========
    public TrackLogger routeManager;

    // ======== Screen metrics ========
    public int screenHeight;
    public int leftInset;
    public int chartHeight;
    public boolean ignoreGpsLocation;
    public boolean upGraphAlt;

    public int trackedObject;


    public final void showMttStatusDialog() {
        View dialogView = View.inflate(this, R.layout.et_name, null);
        TextInputLayout inputLayout = dialogView.findViewById(R.id.ti);
        inputLayout.setHint(R.string.mtt_status);
        new DialogFactory.Builder(this)
                .setCustomView(dialogView)
                .setTitleRes(R.string.qa_live)
                .setConfirmButtonRes(R.string.ok, (dialog, which) -> saveMttStatusFromDialog(dialogView, dialog, which))
                .setCancelButtonRes(R.string.cancel, null)
                .create()
                .show();
    }

    public final void connectCyclePowerSensor() {

        String deviceAddress = Aplicacion.instance.settings.cycleLe;
        boolean secondPreference = aplicacion.settings.cycleLeEnabled;
        connectBluetoothDevice(TrackerService.TrackerType.CYCLE_POWER, deviceAddress, secondPreference, R.string.pref_ant_bikpowerid, 86, 84);
    }


    public final void closePlaceSearch() {
        openPlaceSearch(false);
    }

    public final double[] getCurrentLatLon() {
        Location loc = mapController.getLocation();
        return new double[]{loc.getLatitude(), loc.getLongitude()};
    }

    public final void clearMockTrack() {
        routeManager.startMockTrack(-1L, null);
    }

    public final void deleteWaypointConfirmed(Waypoint waypoint, DialogInterface dialog, int which) {
        routeManager.deleteWaypoint(waypoint);
        redrawMap();
        refreshAll();
    }

    public final boolean enableGpsTrackingOnly() {
        return enableGpsTracking(false, true);
    }

    /**
     * Loads a stored track in the background and shows it on the map.
     */
    public final void loadTrackById(long trackId) {
        runWithProgress(new LoadTask() {
            public final void onLoaded(Track loadedTrack) {
                // Checked again on the UI side because the activity can finish between the post
                // and the moment this runs.
                if (destroyed || isFinishing()) return;
                dismissProgressDialog();
                if (loadedTrack == null) {
                    safeToast(R.string.msg_trck_ko, 3);
                } else {
                    ActivityMap2.this.routeManager.setTrack(loadedTrack);
                    // A null last point means the loaded track has no points, so there is nothing
                    // to center on and the map is only redrawn.
                    GeoPoint lastPoint = ActivityMap2.this.routeManager.getCurrentTrack().getLastPoint();
                    if (lastPoint != null) {
                        setAutoCenter(false);
                        ActivityMap2.getMapController(ActivityMap2.this).centerOn(lastPoint.latitude, lastPoint.longitude);
                        ActivityMap2.this.redrawMap();
                    } else {
                        redrawMap();
                    }
                    ActivityMap2.this.refreshAll();
                }
            }

            @Override
            public void run() {
                Track track = TrackDbOps.loadTrack(trackId, true, true, false);
                // A result that arrives after cancel or after the activity closed is dropped, and
                // nothing is posted to the UI.
                if (cancelled || destroyed || isFinishing()) return;

                // The track is handed to onLoaded through uiHandler, so dismissing the dialog and
                // touching views happen on the handler's thread and not in run().
                ActivityMap2.this.getHandler().post(() -> onLoaded(track));

            }
        });
    }

    public final void updateCompassMode(int iconResId) {
        gpsCursor.setCompassMode(iconResId);
        centerImage.setImageBitmap(IconLoader.loadIconBitmap(centerIconMode));
    }

    public final void showAreaDialog() {
        StringBuilder sb = new StringBuilder();
        Track track = routeManager.getCurrentTrack();
        if (track.getFirstPoint() != null) {
            sb.append(getString(R.string.calcula_area_track)).append("\n");
            sb.append(AreaCalculator.describeArea(track, false)).append("\n\n");
        }
        Track route = routeManager2.getCurrentRoute();
        if (route != null && route.getFirstPoint() != null) {
            sb.append(getString(R.string.calcula_area_route)).append("\n");
            sb.append(AreaCalculator.describeArea(route, false)).append("\n\n");
        }
        // An empty builder means neither the track nor the route has a first point.
        if (sb.length() > 0) {
            dispatchCommand(123, sb);
        } else {
            safeToast(R.string.no_tracks_area, 3);
        }
    }

    public final void toggleNetworkMonitoring() {
        if (aplicacion.settings.netSaving) {
            routeManager.stopConnectivityMonitoring();
        } else {
            routeManager.startNetworkMonitoring();
        }
        refreshAll();
    }

    public final void handleGpsTrackingButton() {
        AppSettings settings = aplicacion.settings;
        if (settings.gpsActive) {
            if (settings.recording) {
                safeToast(R.string.error_gps_is_logging, 3);
            } else {
                safeToast(R.string.gps_destracking, 4);
                stopTracking();
            }
        } else {
            enableGpsTracking(false, true);
        }
    }

    public final void startSearch() {
        busy2 = true;
        onSearchRequested();
    }

    public MapController getController() {
        return mapController;
    }

    public final void captureMapScreenshot(View mapView, View addFiles, String[] dialogTitles, String[] urls) {
        ScreenshotUtils.captureMap(activeNavigator, mapView, addFiles, mapController.getProvider().getCode(), dialogTitles[2], urls[2]);
    }

    public final void removeWaypointConfirmed(Waypoint waypoint, DialogInterface dialog, int which) {
        // When the route tracker does not hold the waypoint, a photo waypoint is removed from the
        // photo overlay instead.
        if (!routeManager2.removeWaypoint(waypoint)) {
            if (waypoint instanceof GeoPhoto) {
                routeManager3.removeWaypoint((GeoPhoto) waypoint);
            }
        }
        redrawMap();
        refreshAll();
    }

    public final void onDatumSelected(Datum[] datums, DialogInterface dialog, int which) {
        MapSource.applyDatum(datums[which]);
        MapSource currentSource = mapController.getProvider();
        // The datum is applied even with no map source. The tile and bound updates, the saved
        // prefs and the refresh need a source.
        if (currentSource == null) return;
        currentSource.setAllTilesEnabled(true);
        currentSource.updateLayerBounds();
        DatumRegistry.saveDatumPrefs(aplicacion.settings.profileName);
        mapController.refresh();
    }

    public void openWaypointList(boolean useV2, boolean useV3) {
        // A locked map blocks the list unless useV2 is set.
        if (mapLocked && !useV2) return;
        Location location = mapController.getLocation();
        Intent intent = new Intent(this, aplicacion.settings.useWaypointsV2 ? ActivityWaypoints2.class : ActivityWaypoints.class);
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lon", location.getLongitude());
        intent.putExtra("single", useV3);
        startActivityForResult(intent, 8);
    }

    /**
     * Sizes the rotating view and moves the cursor down a quarter of the map height when centered on a fix.
     */
    public final void layoutDashboard(boolean show) {
        // The cursor is only shifted when the caller asks for it and the controller has a fix.
        // Otherwise it stays in the middle.
        boolean centered = show && mapController.hasMap();

        // The rotating view is made square at 1.5 times the frame's longer side so it still covers
        // the frame when turned. For example, a 1080x1920 frame gives a 2880x2880 view, larger
        // than the frame's diagonal of about 2203 px.
        int gpsCursorSize = Math.max(mainMapFrame.getWidth(), mainMapFrame.getHeight()) * 3 / 2;
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams gpsParams = new FrameLayout.LayoutParams(gpsCursorSize, gpsCursorSize);
        gpsParams.gravity = Gravity.CENTER;
        rotatingView.setLayoutParams(gpsParams);
        // dashboardMaxHeight holds the map view's height (see updateScreenMetrics), so the cursor
        // drops by a quarter of it. For example, a 1600 px map moves it 400 px.
        rotatingView.setCursorDownTo(centered ? (dashboardMaxHeight / 4) : 0);

        containerParams.gravity = Gravity.CENTER;
        // The center image gets the same top margin as the cursor offset so the two stay aligned.
        containerParams.setMargins(0, centered ? (dashboardMaxHeight / 4) : 0, 0, 0);
        centerImage.setLayoutParams(containerParams);

        // 0.75 matches the quarter-height shift: 0.5 is the middle, and 0.5 plus 0.25 puts the
        // cursor three quarters of the way down.
        mapController.setCursorRelativePosition(centered ? 0.75f : 0.5f);
        // Posted with no delay, so resetMapOffset runs on a later handler turn, after the new
        // layout params are set, and not inline.
        uiHandler.postDelayed(() -> resetMapOffset(), 0L);
    }

    public final void openMapHelp() {
        dispatchCommand(106);
    }

    /**
     * Creates a new track segment
     */
    public final void createNewSegment() {
        if (aplicacion.settings.recording) {
            routeManager.stopTracking(true, true);
            safeToast(R.string.new_segment_created, 4);
        } else {
            safeToast(R.string.no_logging, 2);
        }
    }

    public final void handleGpsButton(boolean logging) {
        if (mapLocked) return;
        // While logging, the button only toggles location logging. The cursor stops drawing if GPS
        // is off.
        if (aplicacion.settings.recording) {
            setLocationLogging(routeManager.loggingPaused);
            if (!aplicacion.settings.gpsActive) {
                gpsCursor.setDrawing(false);
            }
        } else {
            // The battery-optimization check only applies when the caller passes logging=true. If
            // the app is optimized, that prompt takes the place of starting the GPS.
            if (logging && BatteryOptimizationUtil.isBatteryOptimized((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE), getPackageName())) {
                dispatchCommand(128);
                return;
            }
            // A track that already has points goes through command 1 and does not switch the GPS
            // mode directly.
            if (routeManager.getCurrentTrack().hasAnyPoint()) {
                dispatchCommand(1);
            } else {
                startGps(0, true);
            }
        }
    }


    /**
     * Opens the POI database for the current map area
     */
    public void openPoiDatabase(boolean checkAndRun) {
        if (mapController.getProvider() != null) {
            File poiFile = mapController.getPoiFile();
            if (poiFile != null) {
                double[] viewBounds = mapController.getViewBounds();
                openAreaMap(poiFile.getAbsolutePath(), viewBounds[0], viewBounds[2], viewBounds[1], viewBounds[3], checkAndRun);
                return;
            }
        }
        new DialogWrapper.DialogBuilder(this)
                .setTheme(1)
                .setMessage(R.string.err_no_poidb)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    public MapStyleManager.MapStyle getCurrentMapStyle() {
        BitmapSource navigator = activeNavigator;
        // Only a Mapsforge navigator has its own style. For any other navigator, the controller's
        // Mapsforge database is used.
        return mapController.getMapsforgeDatabase();
    }

    public final void startTripComputerDefault() {
        startTripComputer(false);
    }

    public final void exportWaypointTrack(Waypoint waypoint, DialogInterface dialog, int which) {
        TrackExporter.showExportDialog(this, waypoint.track, Aplicacion.instance.settings.exportDir, false, true, false, true);
    }

    public final void onQuickActionSelected(DialogInterface dialog, int action) {
        switch (action) {
            case 0:
                dispatchCommand(8);
                break;
            case 1:
                centerOnSelectedWaypoint();
                break;
            case 2:
                GeoPoint firstPoint = routeManager.getCurrentTrack().getFirstPoint();
                if (firstPoint != null) {
                    setAutoCenter(false);
                    mapController.centerOn(firstPoint.latitude, firstPoint.longitude);
                    onMapMoved();
                }
                break;
            case 3:
                setAutoCenter(false);
                mapController.centerOnCurrent();
                onMapMoved();
                break;
            case 4:
                if (lastLocation != null) {
                    mapController.centerOn(lastLocation.getLatitude(), lastLocation.getLongitude());
                    onMapMoved();
                }
                break;
        }
        // Runs after every action, including the cases that did nothing because there was no point
        // or no last location.
        setAutoCenter(false);
    }

    public final void enableBearingFollow() {
        bearingFollowMode = true;
        mapController.setRotationEnabled(true);
        mapController.setRelativeAngle(routeManager.getHeading());
        gpsCursor.setDirection(0.0F);
        gpsCursor.setViewAngle(mapController.getAngle() - mapScale);
    }

    public final void updateScreenMetrics() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mapLayerIndex = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // newHeight holds the view's width and newWidth its height. dashboardAvailableWidth and
        // dashboardMaxHeight are assigned to match that.
        int newHeight = mapController.getView().getWidth();
        int newWidth = mapController.getView().getHeight();
        // The layout is reworked only when the map view's size changed, so repeated calls with the
        // same size cost nothing.
        if (newHeight != dashboardAvailableWidth || newWidth != dashboardMaxHeight) {
            dashboardMaxHeight = newWidth;
            dashboardAvailableWidth = newHeight;
            // On tablets this is 0. Otherwise it is 15% of the view width, e.g. 1080 px gives 162.
            scaleFactor = BuildFlags.isTablet ? 0f : newHeight * 0.15f;
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Refresh tasks run in two cases: in landscape when the map is framed and not
            // fullscreen, and in portrait when it is fullscreen.
            if ((framesMap && !fullscreen && isLandscape) || (fullscreen && !isLandscape)) {
                onRefreshTasks();
            }
            layoutDashboard(centerOnFix);
            refreshDashboard(true);
            BitmapSource navigator = activeNavigator;
            if (navigator != null) {
                // The navigator's panel height is a quarter of the map view's height, e.g. 1600 px
                // gives 400.0.
                navigator.setPanelHeight(newWidth / 4.0);
            }
        }
    }

    public final void toggleCircleCenter() {
        AppSettings settings = aplicacion.settings;
        settings.circleCenter = !settings.circleCenter;
        // The toggle is kept in memory and also stored in the current profile's preferences, so it
        // persists.
        ProfileUtils.getProfilePrefs(settings.profileName).edit().putBoolean("circle_center", aplicacion.settings.circleCenter).apply();
        redrawMap();
    }

    public final void goToNextWaypoint() {
        applyModeAction(MapAction.NEXT_WPT);
    }

    /**
     * Stops the mock track, or starts mock locations when the build allows it.
     */
    public final void onMockLocationClick() {
        Aplicacion aplicacion = this.aplicacion;
        if (aplicacion.settings.routeActive) {
            routeManager.stopMockTrack();
            refreshDashboard(false);
            refreshAll();
            redrawMap();
        } else if (BuildFlags.isSideloaded || BuildFlags.isPremium || BuildFlags.isBetaChannel) {
            if (!MockLocationProvider.isMockLocationEnabled(this)) {
                safeToast(R.string.enable_mock, 2);
                MockLocationProvider.showDeveloperPrompt(this);
            } else if (this.aplicacion.settings.extMockEnabled) {
                MessageDialogFragment dialog = MessageDialogFragment.createWithOptions(null, getString(R.string.ext_mock), true, true, 3);
                dialog.setAcceptListener(() -> clearMockTrack());
                dialog.showDialog(getSupportFragmentManager(), "ext_m", true);
            } else {
                startLocationMode(false, true);
            }
        } else {
            aplicacion.showToastResourceOnMain(R.string.soon, 1, 4);
        }
    }

    public final void startVoiceNote() {
        // The GPS fix is used only when GPS is on and not ignored. When there is no fix, the map's
        // current location is used instead.
        Location voiceLocation = aplicacion.settings.gpsActive && !ignoreGpsLocation ? routeManager.getCurrentLocation() : null;
        if (voiceLocation == null) voiceLocation = mapController.getLocation();
        float altitude = getAltitudeAt(voiceLocation.getLatitude(), voiceLocation.getLongitude());
        photoUri = MediaCaptureUtils.startVoiceRecorder(this, 99, voiceLocation.getLongitude(), voiceLocation.getLatitude(), altitude);
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public final void forceRouteRefresh() {
        aplicacion.settings.forceRedraw = true;
        toggleRoute(true);
    }

    public final void saveTrackFromWaypoint(Waypoint waypoint, DialogInterface dialog, int which) {
        TrackDbOps.saveOrInsertTrackInBackground(waypoint.track);
        safeToast(R.string.done, 4);
    }

    public final void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        try {
            // The system may have no activity for this intent. Any exception is swallowed, and the
            // button then does nothing.
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public final void enableMapCentered() {
        mapCentered = true;
        mapController.setRotationEnabled(true);
        mapController.setRelativeAngle(0.0F);
        gpsCursor.setDirection(0.0F);
        gpsCursor.setViewAngle(mapController.getAngle() - mapScale);
    }

    /**
     * Places the compass above the bottom panels, clear of the side buttons.
     */
    public final void updateCompassLayout() {
        // The compass sits above the bottom inset, the container and the chart, less leftPadding.
        // The chart is left out when upGraphAlt is set.
        float availableHeight = bottomInset + container.getHeight() - leftPadding + (upGraphAlt ? 0 : chartHeight);
        float density = aplicacion.settings.density;
        // A 16-unit gap scaled by the UI scale, e.g. 32 px at scale 2.
        float availableWidth = 16.0f * density;
        int verticalMargin = (int) (availableHeight + availableWidth);
        // Width of a side button column: 68 units on a long dashboard, otherwise 54. At scale 2
        // that is 136 or 108 px, added to each side's inset.
        int buttonSize = (int) ((dashboardLong ? 68 : 54) * density);
        // The action resolver gets the same margins as the compass so both stay clear of the side
        // buttons.
        actionResolver.applyMargins(verticalMargin, leftInset + buttonSize, rightInset + buttonSize);
        FrameLayout.LayoutParams cursorParams = (FrameLayout.LayoutParams) compassView.getLayoutParams();
        cursorParams.bottomMargin = verticalMargin;
        cursorParams.leftMargin = leftInset + buttonSize;
        cursorParams.rightMargin = buttonSize + rightInset;
        compassView.setLayoutParams(cursorParams);
    }

    /**
     * Style settings of the Mapsforge theme on screen: the style of its style menu and the layers
     * switched on, saved where the map's theme loader reads them.
     */
    public final void openMapStyleSettings() {
        TileManager provider = mapController.getTileProvider();
        org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu menu = provider instanceof MapTileLoader ? ((MapTileLoader) provider).getStyleGroup()
                : provider instanceof LayeredTileProvider ? ((LayeredTileProvider) provider).findLayerSource() : null;
        Intent intent = new Intent(this, MapsforgeThemeSettings.class);
        intent.putExtra("renderthememenu", menu);
        intent.putExtra("map_theme", getCurrentMapStyle());
        startActivityForResult(intent, 31);
    }

    public final void showLanguageDialog() {
        TileManager provider = mapController.getTileProvider();
        if (mapController.getProvider() == null || !(provider instanceof MapTileLoader))
            return;
        String[] entries = ((MapTileLoader) provider).getEntryNames();
        if (entries == null || entries.length == 0) {
            safeToast(R.string.no_mf_lang, 2);
            return;
        }
        // "--" is put in front as an extra first choice, so language entries start at index 1. For
        // example, 3 languages give 4 items.
        Object[] items = new Object[entries.length + 1];
        items[0] = "--";
        System.arraycopy(entries, 0, items, 1, entries.length);
        dispatchCommand(127, items);
    }

    public final void setReversedDirection(boolean reversed) {
        AppSettings options = Aplicacion.instance.settings;
        // Trackers are reset and the route toggled only on a real change, not when the same value
        // is set again.
        if (reversed != options.reversedDirection) {
            // currentMode2 holds the direction as a sign: -1 when reversed, 1 otherwise.
            currentMode2 = reversed ? -1 : 1;
            options.reversedDirection = reversed;
            mapController.resetTrackers();
            toggleRoute(false);
        }
    }

    public final void onSosClick() {
        AppSettings settings = aplicacion.settings;
        if (settings.sosAvailable) {
            if (settings.sosRunning) {
                routeManager.stopSosAlarm();
            } else {
                routeManager.startSosAlarm();
            }
            refreshAll();
        } else {
            safeToast(R.string.err_sos3, 3);
        }
    }

    public final void startCameraCapture() {
        Location photoLocation = aplicacion.settings.gpsActive && !ignoreGpsLocation ? routeManager.getCurrentLocation() : null;
        if (photoLocation == null) photoLocation = mapController.getLocation();
        float altitude = getAltitudeAt(photoLocation.getLatitude(), photoLocation.getLongitude());
        photoUri = MediaCaptureUtils.startCamera(this, 6, photoLocation.getLongitude(), photoLocation.getLatitude(), altitude);
    }

    public final void openMapsforgeDownloads() {
        Intent intent = new Intent(this, ActivityMapsforgeDown.class);
        intent.putExtra("url", "http://centrodedescargas.cnig.es/CentroDescargas/indice-rutas");
        startActivity(intent);
    }

    public final void onRefreshComplete() {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        toggleRoute(true);
    }

    public boolean trackingRotation;
    public boolean fullScreen;
    public boolean gpsRequested;
    public int screenOrientation;
    public boolean initialized;
    public TextView statusText;
    public boolean compassEnabled;
    public boolean overlayOpen;
    public boolean rebuilt;
    public boolean touching;
    public float mapBearing;
    public boolean exiting;
    public int displayMode;
    public int followMode;
    public boolean ready;
    public View altitudeChart;
    public View altitudeChartLegend;
    public double totalDistance;
    public View altitudeChartAxis;
    public float offModeHeight;
    public View altChartView;
    public boolean pageScrollAllowed;
    public TrackLogger manager;
    public View recordButton2;
    public boolean polylineUpdateOnly;
    public RouteTracker rutaController;
    public View shareButton2;
    public OverlayLayer overlayLayer;
    public boolean needsGsRefresh;
    public int layoutMarginPx;
    public boolean firstTimeCenter = true;
    public int viewMode = 1;
    public final LightSensorMonitor.LevelCallback lightSensorListener;

    public final void onMapButtonClick2(View view) {
        Waypoint info = (Waypoint) view.getTag();
        if (info == null) return;
        int id = view.getId();
        if (id == com.obdera.oruxmapsIGN.R.id.bt_load_tk) {
            loadTracksById(new long[]{info.trackId}, false, false);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonGE) {
            Track track = info.track;
            if (track != null || info.trackId >= 0) {
                GpxExporter.exportTrack(track, info.trackId, 2, true);
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonMapCreator) {
            shareRoute(info.track);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonWpts) {
            if (!info.track.getWaypoints().isEmpty()) {
                aplicacion.postToMainThread(() -> navigateToItem(info));
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonEdit2) {
            String[] editOptions = null;
            Track track = info.track;
            // && binds tighter than ||, so this reads as (track != null && track.id > -1) ||
            // info.trackId > -1. Either a stored track object or a stored track id qualifies.
            if (track != null && track.dbId > -1 || info.trackId > -1) {
                // Active route tracks get a three-option menu. Other stored tracks go straight to
                // the route editor (request code 18) and leave editOptions null, so no menu is
                // shown.
                if (track != null && rutaController.containsRoute(track)) {
                    editOptions = new String[]{getString(com.obdera.oruxmapsIGN.R.string.add_search), getString(com.obdera.oruxmapsIGN.R.string.add_create), getString(com.obdera.oruxmapsIGN.R.string.edit_prop)};
                } else {
                    Intent intent = new Intent(ActivityMap2.this, ActivityRouteCreation.class);
                    Track t2 = info.track;
                    // Prefer the id of the loaded track object and fall back to the stored id when
                    // no object is attached.
                    intent.putExtra("track_id", t2 != null ? t2.dbId : info.trackId);
                    startActivityForResult(intent, 18);
                }
            } else {
                // Tracks that are not stored only get the search and create options.
                editOptions = new String[]{getString(com.obdera.oruxmapsIGN.R.string.add_search), getString(com.obdera.oruxmapsIGN.R.string.add_create)};
            }
            if (editOptions != null) {
                new ListDialogBuilder().show(this, (di, which) -> onRouteMenuChoice(info, di, which), editOptions, getString(com.obdera.oruxmapsIGN.R.string.edit_options));
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonEdit) {
            final Intent intent = new Intent(ActivityMap2.this, ActivityWptCreation.class);
            intent.putExtra("poi_id", info.id);
            startActivityForResult(intent, 9);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonDelete) {
            Waypoint.OVERLAY overlay = info.markerType;
            if (overlay == Waypoint.OVERLAY.EDITABLE) {
                new DialogWrapper.DialogBuilder(this).setMessage(com.obdera.oruxmapsIGN.R.string.confirma_borrado).setPositiveButton(com.obdera.oruxmapsIGN.R.string.yes, (di, which) -> onDeleteConfirmed(info, di, which)).setNegativeButton(com.obdera.oruxmapsIGN.R.string.no, null).create().show();
            } else if (overlay == Waypoint.OVERLAY.TRACK || overlay == Waypoint.OVERLAY.POLYGON) {
                // Short-circuit order: removal as the active route is tried first, and overlay
                // removal only when that fails. If neither removes the track, both error toasts
                // are shown.
                if (info.track != null && (rutaController.removeRoute(info.track) || overlayLayer.removeTracks(Collections.singletonList(info.track)))) {
                    // Once no route remains, the DELETE mode action runs before the redraw.
                    if (!rutaController.hasCurrentRoute())
                        applyModeAction(MapAction.DELETE);
                    redrawMap();
                    refreshAll();
                } else {
                    safeToast(com.obdera.oruxmapsIGN.R.string.error_active, 3);
                    safeToast(com.obdera.oruxmapsIGN.R.string.error_active_dis, 3);
                }
            } else {
                new DialogWrapper.DialogBuilder(this).setMessage(com.obdera.oruxmapsIGN.R.string.remove_wpt).setPositiveButton(com.obdera.oruxmapsIGN.R.string.yes, (di, which) -> onRemoveConfirmed(info, di, which)).setNegativeButton(com.obdera.oruxmapsIGN.R.string.no, null).create().show();
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonIrA) {
            mapController.centerOn(info.latitude, info.longitude);
            safeToast(com.obdera.oruxmapsIGN.R.string.map_centre_to, 4);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonShare) {
            // This early return, like the one on a missing tag, skips the resetView at the end.
            if (mapController == null || mapController.getMapSource() == null) return;
            Location l = new Location("");
            l.setLatitude(info.latitude);
            l.setLongitude(info.longitude);
            double[] bounds = mapController.getViewBounds();
            new ShareMapDialog().showDialog(this, info.getName(), info.getDescription(), l, null, bounds, mapController.getMapSource().tileId);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonHidde) {
            info.setVisible(!info.isVisible());
            overlayLayer.refresh();
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonIrAGoogleNav) {
            currentWaypoint = info;
            dispatchCommand(103);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonGeocache) {
            // Navigation needs a route to exist, so an empty one is created before switching to
            // navigation mode.
            if (rutaController.getCurrentRoute() == null) {
                Track newRoute = new Track();
                rutaController.setCurrentRoute(newRoute);
            }
            switchToNavMode(info);
            startRouteNavigation(false, -1);
            safeToast(com.obdera.oruxmapsIGN.R.string.geocaching_on, 4);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonNavto) {
            dispatchCommand(134, info);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonDist) {
            Location l = manager.getCurrentLocation();
            if (l != null) {
                aplicacion.getWorkerPool().submit(StartupTasks.wrapShowDistance(info.latitude, info.longitude, l.getLatitude(), l.getLongitude()));
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonAddMap) {
            // A negative poiId means the waypoint is not stored yet. It is given a folder and
            // persisted asynchronously before it is added to the route.
            if (info.id < 0) {
                info.folder = WptFolders.validFolder("--&");
                TrackRepository.persistAsync(info);
            }
            rutaController.addWaypoint(info);
            safeToast(com.obdera.oruxmapsIGN.R.string.wpt_added, 4);
            mapController.centerOn(info.latitude, info.longitude);
            refreshAll();
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonActiva) {
            // Only tracks with segments become the active route, but the map is redrawn either
            // way.
            if (!(info.track == null || info.track.getSegments() == null)) {
                applyModeAction(MapAction.STOP_ALL_MODES);
                rutaController.setCurrentRoute(info.track);
                showLoadRouteDialog(true);
            }
            redrawMap();
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonExport) {
            if (info.track == null) {
                safeToast(com.obdera.oruxmapsIGN.R.string.err_notrack, 3);
            } else {
                // An unnamed track gets the add_route text plus "_" and its start time as
                // "yyyy-MM-dd kk:mm:ss", where kk is the hour from 1 to 24.
                if (info.getName().isEmpty())
                    info.track.setName(Aplicacion.instance.getString(com.obdera.oruxmapsIGN.R.string.add_route) + "_" + DateFormat.format("yyyy-MM-dd kk:mm:ss", info.track
                            .getDate()));
                // Stored tracks go straight to the export dialog. Unsaved ones first ask whether
                // to export to a file or to the database.
                if (info.track.dbId > -1) {
                    TrackExporter.showExportDialog(this, info.track, Aplicacion.instance.settings.exportDir, false, true, false, true);
                } else {
                    new DialogWrapper.DialogBuilder(this).setMessage(com.obdera.oruxmapsIGN.R.string.msg_exp).setPositiveButton(com.obdera.oruxmapsIGN.R.string.to_file, (di, which) -> onExportToFile(info, di, which)).setNegativeButton(com.obdera.oruxmapsIGN.R.string.to_db, (di, which) -> onExportToDb(info, di, which)).create().show();
                }
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonStats) {
            if (info.track == null && info.trackId < 0)
                safeToast(com.obdera.oruxmapsIGN.R.string.err_notrack, 3);
            else {
                Intent intent = new Intent(this, ActivityStats.class);
                // A loaded track object is handed over through the application's extras; a
                // stored-only track is passed by its id in the intent.
                if (info.track != null)
                    aplicacion.putExtra("track_seg_stats", info.track);
                else
                    intent.putExtra("track", info.trackId);
                startActivity(intent);
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonDeff || id == com.obdera.oruxmapsIGN.R.id.ButtonPend || id == com.obdera.oruxmapsIGN.R.id.ButtonNetw || id == com.obdera.oruxmapsIGN.R.id.ButtonState) {
            if (info.track == null)
                safeToast(com.obdera.oruxmapsIGN.R.string.err_notrack, 3);
            else {
                // coloring: 0 default, 1 slope, 2 network, 3 surface
                info.track.colorMode = (id == com.obdera.oruxmapsIGN.R.id.ButtonPend) ? 1 : 0;
                // Each line keeps the value from the line before unless its own button matches, so
                // exactly one of 0..3 survives. ButtonDeff matches none of them and stays at 0.
                info.track.colorMode = (id == com.obdera.oruxmapsIGN.R.id.ButtonNetw) ? 2 : info.track.colorMode;
                info.track.colorMode = (id == com.obdera.oruxmapsIGN.R.id.ButtonState) ? 3 : info.track.colorMode;
                // Slope values are computed only for slope coloring; the other modes do not need
                // them.
                if (info.track.colorMode == 1) info.track.computeSlopes();
                safeToast((id == com.obdera.oruxmapsIGN.R.id.ButtonPend) ? com.obdera.oruxmapsIGN.R.string.as_slop : (id == com.obdera.oruxmapsIGN.R.id.ButtonNetw) ? com.obdera.oruxmapsIGN.R.string.as_netw : (id == com.obdera.oruxmapsIGN.R.id.ButtonState) ? com.obdera.oruxmapsIGN.R.string.as_surf : com.obdera.oruxmapsIGN.R.string.as_deff, 4);
                // The track being recorded is redrawn through the logger's manager. Any other
                // track is refreshed in the route controller first, then redrawn through the route
                // manager.
                if (info.track == manager.getCurrentTrack()) {
                    ((BaseLogger) manager).getOverlay().loadItems(mapController.getProvider(), mapController.getZoomLevel());
                } else {
                    rutaController.notifyRouteChanged(info.track);
                    if (rutaController.getOverlay() != null) rutaController.getOverlay().loadItems(mapController.getProvider(), mapController.getZoomLevel());
                }
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonLegend) {
            SlopeLegend.show(this);
        }
        // Runs after every branch, including ones that did nothing.
        releaseDialogHelper();
    }

    public final void openStatsFromDialog(DialogInterface di, int which) {
        Intent intent = new Intent(this, ActivityStats.class);
        // Choice 0 opens stats for the main track; any other choice opens them for the main route.
        intent.putExtra(which == 0 ? "mainTrack" : "mainRoute", true);
        startActivity(intent);
    }

    public final void enterTrackingMode() {
        // Without feature access, nothing changes.
        if (!hasFeatureAccess()) return;
        // the map follows the compass (updateBearing) until stopFollowing
        trackingRotation = autoScrolling = true;
        mapController.setRotationEnabled(true);
        refreshAll();
        updateCompassView();
        updateBearing(mapBearing, true);
    }

    public final void setupViewPager() {
        int[] layout = computeTileGrid();
        // The second value of the tile grid sets the pager container width.
        pagerContainer.setLayoutParams(new LinearLayout.LayoutParams(layout[1], ViewGroup.LayoutParams.MATCH_PARENT));
        ViewPager2 vp = (ViewPager2) pagerContainer.findViewById(com.obdera.oruxmapsIGN.R.id.viewpager);
        vp.setOffscreenPageLimit(1);
        ActivityMap2.MapPagerAdapter adapter = new ActivityMap2.MapPagerAdapter();
        // Clearing the adapter first means a repeated call always starts from a fresh adapter.
        vp.setAdapter(null);
        vp.setAdapter(adapter);
        vp.setPageTransformer(new PageTransition(1));
        int preselected = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).getInt("__lt_sd", 0);
        vp.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                ActivityMap2.this.currentPage = position;
                // Swiping is disabled while page 1 is selected and enabled on every other page.
                vp.setUserInputEnabled(ActivityMap2.this.currentPage != 1);
                // The selected page is saved per profile under "__lt_sd" so it can be restored on
                // the next setup.
                ProfileUtils.getProfileEditor(ActivityMap2.this.aplicacion.settings.profileName).putInt("__lt_sd", position).apply();
            }
        });
        // Posted so the restore runs after the pager has taken the new adapter. It falls back to
        // page 0 when nothing was saved.
        vp.post(() -> setPageWithoutAnimation(vp, preselected));
    }

    public final void finishDialogAction(MapStyleManager.MapStyle ad) {
        ad.saveSelection();
        processLongTask();
    }

    public final void toggleNgMode() {
        aplicacion.settings.autoNightMode = !aplicacion.settings.autoNightMode;
        // The toggled value is saved per profile under "at_ng_mod".
        ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putBoolean("at_ng_mod", aplicacion.settings.autoNightMode).apply();
        // The light sensor listens only while automatic night mode is on.
        if (aplicacion.settings.autoNightMode) {
            LightSensorMonitor.getInstance().start(lightSensorListener);
        } else {
            LightSensorMonitor.getInstance().stop();
        }
        refreshAll();
    }

    public final void startTempeHumeSensor() {
        showConnectionResult(TrackerService.TrackerType.TEMPE_HUME, true, aplicacion.settings.tempeSensorOn, com.obdera.oruxmapsIGN.R.string.sensor_beacons, 80);
    }

    public final void openWunderLinqApp() {
        GpsToolsHelper.openOrInstallApp(this, "com.blackboxembedded.WunderLINQ");
    }

    public final void hideActionBar() {
        getSupportActionBar().hide();
    }

    public final void refreshMapAsync() {
        mapController.reloadTiles();
        // runOnUiThread runs the refresh at once on the UI thread and queues it from any other
        // thread.
        runOnUiThread(() -> onRefreshComplete());
    }

    public final void onMapViewClick(View v) {
        // Taps are ignored, with a loading toast, until the map is ready.
        if (!mapController.hasMap()) {
            safeToast(com.obdera.oruxmapsIGN.R.string.loading, 4);
            return;
        }
        lastTapTime = System.currentTimeMillis();
        if (aplicacion.settings.appVibra) VibrationHelper.vibrateTick();
        onAction(v.getId(), null);
    }

    public final void openMarketDonate() {
        openUrl2("market://details?id=com.obdera.oruxmapsDonate");
    }

    public final void showNearbyMaps(Location loc) {
        MapSource currentSource = mapController.getProvider();
        if (currentSource == null) return;
        // findMapsAt takes longitude before latitude.
        ArrayList out = aplicacion.logger.findMapsAt(new ArrayList<>(), loc.getLongitude(), loc.getLatitude(), currentSource);
        int count1 = out.size();
        if (count1 == 0) {
            safeToast(com.obdera.oruxmapsIGN.R.string.no_mapas, 3);
        } else {
            // The path of the current layer and the current zoom go along with the matches.
            sendListCommand(out, count1, currentSource.getPath(), mapController.getZoom());
        }
    }

    public final void setChartVisibility(LineChart chart, int visibility) {
        // Hiding with GONE also drops the chart data; INVISIBLE keeps it.
        if (visibility == View.GONE) chart.setData(null);
        chart.setVisibility(visibility);
        if (chart == altitudeChart) {
            altitudeChartLegend.setVisibility(visibility);
            altitudeChartAxis.setVisibility(visibility);
        }
        if (chart == altChartView) {
            recordButton2.setVisibility(visibility);
            shareButton2.setVisibility(visibility);
        }
        chart.getAxisRight().setEnabled(false);
        chart.setBackgroundColor(Aplicacion.instance.settings.backgroundColor);
        chart.getDescription().setText("");
        // Chart height is 120 dp in pixels, for example 240 px at density 2.0. It is 0 only for
        // GONE, so an INVISIBLE chart still takes up its space.
        chartHeight = (visibility == View.GONE) ? 0 : (int) (Aplicacion.instance.settings.density * 120.0F);
        updateCompassLayout();
    }

    public final void loadProfile(final Object target) {
        String profile = (String) target;
        // Reloading the current profile is a no-op.
        if (ProfileUtils.isDifferentProfile(profile)) {
            ProfileUtils.setProfile(profile);
            safeToast(com.obdera.oruxmapsIGN.R.string.perfil_cargado, 4);
            displayProgressDialog(getString(com.obdera.oruxmapsIGN.R.string.proceso_largo), null, false);
            // A weak reference keeps the pending restart from holding the activity alive.
            WeakReference<ActivityMap2> ref = new WeakReference<>(this);
            Runnable restart = () -> restartApp(ref);
            aplicacion.getWorkerPool().submit(StartupTasks.wrapInActivityAfterLoad(this, restart));
        }
    }

    public final void toggleRecording(boolean forceEnable) {
        // With a scheduled start pending, this cancels it by setting 0 instead of starting a
        // recording.
        if (aplicacion.settings.scheduledStart) {
            aplicacion.settings.scheduledStart = false;
            refreshAll();
            refreshDashboard(false);
            redrawMap();
        } else {
            // Checks run in order, and the first failure stops the method: already recording, then
            // location permission when forced, then background location (Android 10+), then
            // notifications (Android 13+).
            if (aplicacion.settings.recording) {
                aplicacion.showToastResourceOnMain(com.obdera.oruxmapsIGN.R.string.err_stop_rec, 0, 3);
                return;
            } else if (forceEnable && !hasLocationPermission(true)) {
                showBackgroundWarning(() -> onBackgroundWarningAccepted());
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ActivityNav.checkPermission(this, false, "android.permission.ACCESS_BACKGROUND_LOCATION", com.obdera.oruxmapsIGN.R.string.perm_gps_bk,
                    18)) {
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ActivityNav.checkPermission(this, false, "android.permission.POST_NOTIFICATIONS", com.obdera.oruxmapsIGN.R
                    .string.permiss_notif,
            22)) {
                return;
            }
            // Reached only when every check passes.
            showOnePosDialog();
        }
    }

    public final void startTpmsSensor() {
        showConnectionResult(TrackerService.TrackerType.TPMS, true, aplicacion.settings.tpmsActive, com.obdera.oruxmapsIGN.R.string.pref_tire_press, 76);
    }

    public final void zoomIn(int velocity) {
        // Zoom requests are dropped while an animation runs, so steps do not stack.
        if (animating) return;
        float currentZoom = mapController.getZoom();
        float targetZoom = mapController.snapUpZoom(currentZoom);
        // A velocity below 2 passes true.
        animateScaleSnap(currentZoom, targetZoom, (velocity < 2));
    }

    public final void stopFollowing() {
        autoScrolling = false;
        // The bearing resets to north only when neither tracking rotation nor busy is set. The
        // compass view is updated in every case.
        if (!trackingRotation && !busy) {
            mapBearing = 0.0F;
            resetMapRotation();
            refreshAll();
        }
        updateCompassView();
    }

    public final void resetScroll() {
        // Skipped while the activity is paused.
        if (!paused) mapController.panBy(0.0F, 0.0F);
    }

    public final void showProgressMessage(final KeyedEvent ev) {
        if (activeDialog != null) {
            // Only dialogs that contain a view with id tv get the message.
            TextView tv = (TextView) activeDialog.findViewById(com.obdera.oruxmapsIGN.R.id.tv);
            if (tv != null) tv.setText(ev.value);
        }
    }

    public final void openBatterySettings() {
        // Devices without a handler for this settings screen throw, and the failure is ignored.
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public final void handleIncomingIntent(Intent intent){
        // Both extras are taken out before the null check, so they are consumed even when no
        // intent arrives.
        Object inPoisData = aplicacion.removeExtra("pois_data");
        Object inPoiData = aplicacion.removeExtra("poi_data");
        if(intent==null) return;
        if(inPoisData instanceof GeoPhoto[]){
            // Photos are handled as waypoints.
            ArrayList<Waypoint> aMap = new ArrayList<>(Arrays.asList((GeoPhoto[]) inPoisData));
            if(!aMap.isEmpty()) {
                // With "in_route" the points join the active route; otherwise they become a new
                // overlay track.
                if (intent.getBooleanExtra("in_route", false)) {
                    rutaController.addWaypoints(aMap);
                    if (rutaController.getOverlay() != null) rutaController.getOverlay().loadItems(null, -1);
                } else {
                    OverlayLayer layer = OverlayLayer.getInstance();
                    Track t = new Track();
                    t.setWaypoints(aMap);
                    layer.addTrack(t, true, true, true);
                }
                // The map is centered only when exactly one point arrived.
                if (aMap.size() == 1) {
                    Waypoint wpt = aMap.get(0);
                    mapController.centerOn(wpt.latitude, wpt.longitude);
                }
                redrawMap();
                refreshAll();
            }
        } else if(inPoiData instanceof Waypoint){
            // An open route planner takes the point first. Otherwise the flags are checked in the
            // order directto, show, create, and the first one set wins.
            if(activeTool instanceof RoutePlannerActivityFragment){
                RoutePlannerActivityFragment planner = (RoutePlannerActivityFragment)activeTool;
                Waypoint psel = (Waypoint)inPoiData;
                planner.onPointSelected(psel, psel.latitude, psel.longitude, psel.altitude, new int[2]);
            } else if(intent.getBooleanExtra("wpt_directto", false)){
                selectWaypoint((Waypoint)inPoiData, false, false);
            } else if(intent.getBooleanExtra("wpt_show", false)){
                setAutoCenter(false);
                ((Waypoint) inPoiData).markerType = Waypoint.OVERLAY.NORMAL;
                rutaController.addWaypoint((Waypoint)inPoiData);
            } else if(intent.getBooleanExtra("wpt_create", false)){
                manager.saveWaypoint((Waypoint)inPoiData, false);
                refreshAll();
            }
            // Track tasks and centering run for every single waypoint, even when no flag matched.
            onMapMoved();
            Waypoint wpt = (Waypoint)inPoiData;
            mapController.centerOn(wpt.latitude, wpt.longitude);
        }
    }

    public final boolean checkNotSupported() {
        // True tells the caller to stop, after a toast.
        if (mapLocked) {
            safeToast(com.obdera.oruxmapsIGN.R.string.not_poss, 3);
            return true;
        } else {
            return false;
        }
    }

    public final void openLegendsAdmin() {
        startActivity(new Intent(this, ActivityMapsforgeLegendsAdmin.class));
    }

    public final void startVarioSensor() {
        showConnectionResult(TrackerService.TrackerType.VARIO, false, aplicacion.settings.varioRunning, com.obdera.oruxmapsIGN.R.string.qa_vario, 0);
    }

    public final void zoomOut(int velocity) {
        if (animating) return;
        float currentZoom = mapController.getZoom();
        float targetZoom = mapController.snapDownZoom(currentZoom);
        animateScaleSnap(currentZoom, targetZoom, (velocity < 2));
    }

    public final void hideOverlayPanel() {
        drawingCanvas.setDrawing(false);
        drawingCanvas.setFlags(false, false, false, false);
        centered = false;
        statusText.setVisibility(View.GONE);
    }

    public final void showLoadedMaps(final LinkedHashMap maps) {
        dismissProgressDialog();
        // Closing the cache dialog triggers a scroll reset.
        new CacheCleanDialogs().showCleanCacheDialog(this, maps, () -> resetScroll());
    }

    /**
     * This is static, so it is shared by all instances and the hint is offered once per process.
     * showOnce also keys it by name.
     */
    public static boolean firstTapHint = true;
    public int rotatingViewState;
    public RotatingView bearingView;
    public int maxScrollX;
    public DistanceLineOverlay routeLabel;
    public boolean showRouteLabel;
    public int maxScrollY;
    public boolean routeLabelLocked;
    public GridOverlay gridOverlay;
    public float minMoveDistance;
    public View navIndicator;
    public boolean menuOpen;
    public View dragHandle;
    public boolean userMovedMap;
    public TextView distanceLabel;
    public long lastDelayedTime;
    public TextView bearingLabel;
    public boolean refreshPending;
    public long lastOrientationTime;
    public float currentAzimuth;
    public StatsDrawerPanel statsPanel;
    public float lastAzimuth;
    public Animation fadeInAnimation;
    public Animation leftPanelSlideAnim;
    public Animation rightPanelSlideAnim;
    public double metersPerPixel;
    public ImageView scaleBarImage;
    public TextView etaLabel;
    public int mapFlag;
    public int defWptAskTwo;
    public boolean canRotate;
    public int defWptNight;
    public ViewGroup rightPanel;
    public Waypoint lastWpt;
    public boolean pauseMode;
    public long lastUpdateMillis;
    public boolean chartSuppressed;
    public boolean diffAltitudeMode;
    public TextView attributionText;
    public TextView scaleBarText;
    public LinearLayout bottomBar2;
    public boolean autoFollow = true;
    public ArrayList statusItems = new ArrayList<>();
    public final Runnable delayTask;

    public static class DragState {
        public boolean active;
        public float startX;
        public float startY;
        public float endX;
        public float endY;
    }

    public final void updateNextPoiLabel(InfoPanel.DashboardValue value) {
        // Only these three value types update a label. All others are ignored.
        switch (value.field) {
            case ETE_NEXTPOI:
                etaLabel.setText(value.toString());
                break;
            case DISTANCIA_NEXTPOI:
                distanceLabel.setText(value.toString());
                break;
            case RUMBO_NEXTPOINORTEVERDADERO:
                bearingLabel.setText(value.toString());
                break;
            default:
                break;
        }
    }

    public final void closePanel() {
        setPanelOpen(false);
    }

    public final void centerOnCurrentTrack() {
        Track track = routeManager2.getCurrentRoute();
        if (track != null) {
            // Prefers the track start and falls back to its end. Coordinates are refreshed even
            // when neither exists.
            GeoPoint point = track.getFirstPoint();
            if (point != null) {
                setFollowGps(this, false);
                mapController.centerOn(point.latitude, point.longitude);
            } else {
                GeoPoint end = track.getLastPoint();
                if (end != null) {
                    setFollowGps(this, false);
                    mapController.centerOn(end.latitude, end.longitude);
                }
            }
            updateCoordinates();
        }
    }

    public final void toggleWaypointClustering() {
        AppSettings settings = aplicacion.settings;
        // Toggles the flag. The new value is saved to the profile and both overlays reload so they
        // pick it up.
        settings.clusterWaypoints ^= true;
        ProfileUtils.getProfileEditor(settings.profileName).putBoolean("wp_clus", Aplicacion.instance.settings.clusterWaypoints).apply();
        routeManager3.refreshAll();
        routeManager2.onUpdate(null);
        safeToast(Aplicacion.instance.settings.clusterWaypoints ? com.obdera.oruxmapsIGN.R.string.clustered_wpts
                : com.obdera.oruxmapsIGN.R.string.unclustered_wpts, 4);
    }

    public final void onMapSourceSelected(Object source) {
        if (source instanceof MapSource) {
            MapController controller = mapController;
            // Switching source keeps the current centre, scale and zoom level. The new source
            // picks its own layer for that zoom.
            if (controller != null && controller.hasMap() && mapController.getProvider() != null) {
                Location location = mapController.getLocation();
                int zoom = mapController.getMapSource().tileId;
                float scale = mapController.getZoom();
                MapController controller2 = mapController;
                MapSource mapSource = (MapSource) source;
                controller2.loadMapAt(mapSource, mapSource.getNearestTileIndex(zoom), scale, true, false, location);
                refreshMapSource();
            }
        }
    }

    public final void showSurfaceTypeDialog() {
        SurfaceTypeDialogs.showSurfaceTypeDialog(this);
    }

    public final void updateBearing(float azimuth, boolean force) {
        long currentTimeMillis = System.currentTimeMillis();
        // The raw heading is stored even when throttled, so the next accepted update uses the
        // latest value.
        currentAzimuth = azimuth;
        // At most every 100 ms, and only for changes of 0.9 degrees or more unless forced
        if (!paused && currentTimeMillis - lastOrientationTime >= 100L && (force || !(Math.abs(lastAzimuth - azimuth) < 0.9F))) {
            // lastAzimuth changes only when an update is accepted. The 0.9 degree threshold is
            // therefore measured from the last applied heading, not the last reading, so slow
            // drift still gets applied once it adds up.
            float newAzimuth = lastAzimuth = currentAzimuth;
            lastOrientationTime = currentTimeMillis;
            if (autoScrolling) {
                mapController.setRelativeAngle(newAzimuth);
            }
            if (busy) {
                // The dial shows the compass heading relative to the rotated map, so it reads zero
                // when the map already faces the compass direction.
                rotatingView.setDireccion(mapController.getAngle() - currentAzimuth);
                rotatingView.invalidate();
            }
            if (lastLocation != null) {
                // The cursor arrow uses the GPS bearing, while its view cone uses the compass.
                // Both are relative to the map rotation.
                gpsCursor.setDirection(mapController.getAngle() - lastLocation.getBearing());
                gpsCursor.setViewAngle(mapController.getAngle() - currentAzimuth);
                redrawMap();
            }
            if (navigationActive || autoScrolling) {
                bearingView.setDireccion(currentAzimuth);
                bearingView.invalidate();
            }
        }
    }

    public final void hidePanel(int panel) {
        resetPanelTimer();
        // Panel 0 is the left panel and 1 is the right. Other values only reset the timer.
        if (panel == 0) {
            hidePanelAnimated(leftPanel, leftPanelSlideAnim);
        } else if (panel == 1) {
            hidePanelAnimated(rightPanel, rightPanelSlideAnim);
        }
    }

    public final void onDeleteError(Throwable error) {
        Aplicacion.instance.showToastResource(com.obdera.oruxmapsIGN.R.string.nothing_to_delete, 0, 4);
        dismissProgressDialog();
    }

    public final void onMapLoaderReady(MapLoader2 loader) {
        Aplicacion.instance.setDispatcher(loader);
        Aplicacion.instance.logger.reload(1);
        if (!paused) {
            ActivityMap2 map = this;
            // The reload is posted to the UI thread and skipped entirely while paused.
            runOnUiThread(() -> map.refreshMapAsync());
        }
    }

    public final void onSearchLinkClick(String link) {
        openUrl2(link);
    }

    public final void centerOnTrackPoint(int index) {
        Track track = routeManager2.getCurrentRoute();
        if (track == null) {
            return;
        }
        List list = track.getWaypoints();
        // An index at or past the end is ignored.
        if (list.size() > index) {
            GeoPoint point = (Waypoint) list.get(index);
            setFollowGps(this, false);
            mapController.centerOn(point.latitude, point.longitude);
            updateCoordinates();
        }
    }

    public final void setMargins(View view, int start, int top, int end, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Left is passed as 0 because the horizontal margins are set through setMarginStart
            // and setMarginEnd, which follow layout direction.
            layoutParams.setMargins(0, top, end, bottom);
            layoutParams.setMarginStart(start);
            layoutParams.setMarginEnd(end);
            view.requestLayout();
        }
    }

    public final void openGisCalculator() {
        Intent intent = new Intent(this, ActivityGisCalculator.class);
        Location location = mapController.getLocation();
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lon", location.getLongitude());
        intent.putExtra("ret", false);
        intent.putExtra("cre", true);
        startActivityForResult(intent, 92);
    }

    public final void openMapLegends() {
        startActivity(new Intent(this, ActivityMapLegendsAdmin.class));
    }

    public final void updateLocation(Location location) {
        // The fix is stored even while paused or before a projection exists, so the next
        // orientation update can still point the cursor.
        lastLocation = location;
        if (!paused) {
            MapController controller = mapController;
            if (controller != null) {
                MapGeometry geometry = controller.getOverlayManager();
                // Without a projection nothing can be placed, and the dashboard is not updated for
                // this fix either.
                if (geometry == null) {
                    return;
                }
                // The map turns to the GPS bearing only while following. Once the user has moved
                // the map by hand it keeps its rotation.
                if (bearingFollowMode && autoFollow && !userMovedMap) {
                    mapController.setRelativeAngle(location.getBearing());
                }
                if (busy) {
                    rotatingView.setDireccion(mapController.getAngle() - currentAzimuth);
                    rotatingView.invalidate();
                }
                int[] pixel;
                // This pixel is kept and reused further down, so the projection runs at most once
                // per fix.
                if (showRouteLabel && !routeLabelLocked) {
                    pixel = geometry.latLonToPixel(location.getLatitude(), location.getLongitude(), new int[2]);
                    routeLabel.setStartPoint(pixel[0], pixel[1], location);
                    updateCoordinates();
                } else {
                    pixel = null;
                }
                gpsCursor.setDirection(mapController.getAngle() - location.getBearing());
                gpsCursor.setViewAngle(mapController.getAngle() - currentAzimuth);
                if (autoFollow && !userMovedMap) {
                    if (mapCentered) {
                        mapController.centerOn(location.getLatitude(), location.getLongitude());
                    } else {
                        if (pixel == null) {
                            pixel = geometry.latLonToPixel(location.getLatitude(), location.getLongitude(), new int[2]);
                        }
                        // Small moves only redraw, medium moves scroll, large moves recenter
                        int[] center = mapController.projectPoints(null);
                        int[] offset = mapController.toScreenPixels(pixel[0] - center[0], pixel[1] - center[1]);
                        float dx = Math.abs(offset[0]);
                        float dy = Math.abs(offset[1]);
                        float minDistance = minMoveDistance;
                        // Both axes must be under minMoveDistance for a plain redraw. If either
                        // axis reaches it, the map scrolls or recenters.
                        if (dx < minDistance && dy < minDistance) {
                            redrawMap();
                        } else if (dx < maxScrollX && dy < maxScrollY) {
                            animatePan(offset[0], offset[1], false);
                        } else {
                            mapController.centerOn(location.getLatitude(), location.getLongitude());
                        }
                    }
                } else {
                    redrawMap();
                }
                refreshDashboard(false);
            }
        }
    }

    public final void hidePanelAnimated(ViewGroup panel, Animation animation) {
        // The slide animation and hint run only when the panel has content, but the panel is
        // always hidden.
        if (panel.getChildCount() > 0) {
            panel.startAnimation(animation);
            if (firstTapHint) {
                firstTapHint = false;
                EventLogger.showOnce(getString(com.obdera.oruxmapsIGN.R.string.tap_to_see_s), "tp_sw_dbs", this, null);
            }
        }
        panel.setVisibility(8);
    }

    public final void onNothingToDelete() {
        Aplicacion.instance.showToastResource(com.obdera.oruxmapsIGN.R.string.nothing_to_delete, 0, 4);
        dismissProgressDialog();
    }

    public final void showSecondaryView(View view) {
        navIndicator.setVisibility(8);
        dragHandle.setVisibility(0);
    }

    public final void onSearchPointSelected(double lat, double lon) {
        showPointOnMap(null, lat, lon);
    }

    public final void centerOnWaypoint(long waypointId, long trackId) {
        GeoPoint point = routeManager2.findWaypoint(waypointId, trackId);
        // A waypoint not held in memory is loaded on the executor behind a progress dialog.
        // Nothing is centred until that finishes.
        if (point == null) {
            displayProgressDialog(getString(com.obdera.oruxmapsIGN.R.string.proceso_largo), null, false);
            ActivityMap2 map = this;
            // The load runs on the executor, not the UI thread.
            aplicacion.getWorkerPool().execute(() -> map.loadTrack(waypointId));
        } else {
            setFollowGps(this, false);
            mapController.centerOn(point.latitude, point.longitude);
            updateCoordinates();
        }
    }

    /**
     * The cases follow the ordinal of EditMode, so reordering its constants changes which branch
     * runs. Case 0 is STOP_ALL_MODES.
     */
    public final void applyEditMode(EditMode mode) {
        switch (mode.ordinal()) {
            case 0:
                refreshEditPanel(false);
                refreshLayers();
                break;
            default:
                break;
        }
        redrawMap();
    }

    public final void requestTrackCleanup() {
        // Cleanup is refused while recording. It needs a loaded track that has points.
        if (aplicacion.settings.recording) {
            safeToast(com.obdera.oruxmapsIGN.R.string.error_clean, 3);
        } else if (!routeManager.getCurrentTrack().hasAnyPoint()) {
            safeToast(com.obdera.oruxmapsIGN.R.string.no_track_oaded, 3);
        } else {
            dispatchCommand(11);
        }
    }

    public final void openMapPreferences() {
        openPreferences("com.oruxmaps.prefs.PREFS_5", "scr_mps");
    }

    public final void closeCurrentRoute() {
        routeManager2.removeRouteAndRefresh(routeManager2.getCurrentRoute());
    }

    public final boolean hasLocationPermission(boolean background) {
        // A result of 0 means granted. Background location is a separate permission from API 29
        // on, and below that fine location is enough.
        return ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 && (!background
                || Build.VERSION.SDK_INT < 29
                || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0);
    }

    public final void resumeDrawing() {
        AppSettings settings = aplicacion.settings;
        if (settings.drawingTrack || settings.drawingRoute) {
            drawingLayer.setDrawing(true);
            Waypoint point = selectedPoint;
            if (point != null) {
                drawingLayer.setPoint(point);
            }
        }
    }

    public final void showViewshed(Track track) {
        // Results that arrive after the activity is destroyed are dropped.
        if (!destroyed) {
            routeManager3.clearAll();
            routeManager3.addTrack(track, true, false, true);
            refreshLayers();
        }
    }

    public final void showPrimaryView(View view) {
        navIndicator.startAnimation(fadeInAnimation);
        navIndicator.setVisibility(0);
        dragHandle.setVisibility(8);
    }

    public final void showSearchResultDialog(boolean showPoint, double lat, double lon, String message, String link) {
        if (isFinishing()) {
            return;
        }
        Runnable linkAction;
        // Each missing link or point leaves a null action for the dialog.
        if (link == null) {
            linkAction = null;
        } else {
            ActivityMap2 map = this;
            linkAction = () -> map.onSearchLinkClick(link);
        }
        String string = getString(com.obdera.oruxmapsIGN.R.string.def_search);
        Runnable pointAction;
        if (showPoint) {
            ActivityMap2 map = this;
            pointAction = () -> map.onSearchPointSelected(lat, lon);
        } else {
            pointAction = null;
        }
        ConfirmDialog.show(message, string, this, pointAction != null ? pointAction : linkAction);
    }

    public final void startEditingWaypoint(Waypoint waypoint, boolean focus, boolean openPanel) {
        // Any running edit mode is stopped before another waypoint is selected.
        applyEditMode(EditMode.STOP_ALL_MODES);
        selectedPoint = waypoint;
        if (focus) {
            focusWaypoint(waypoint);
        } else {
            showWaypointOfTrack(routeManager2.getCurrentRoute(), waypoint, true);
        }
        openWaypointPanel(openPanel, -1);
        // Drawers are closed only while GPS is off.
        if (!aplicacion.settings.gpsActive) {
            closeDrawers();
        }
    }

    public final void updateScaleBar(boolean updateAttribution) {
        TileInfo tileInfo = mapController.getMapSource();
        if (tileInfo != null) {
            float scale = mapController.getZoom();
            Location location = mapController.getLocation();
            // The field keeps metres per pixel. Times 100 gives the ground length of a 100 px bar.
            // For example, 1.5 m/px with both factors at 1 and scale 2 gives 1.5 * 100 / 2 = 75 m.
            double d1 = (metersPerPixel = tileInfo.computeDiagonal(location.getLatitude(), location.getLongitude())) * 100.0;
            AppSettings settings = aplicacion.settings;
            double meters = d1 * settings.distanceFactor * settings.density / scale;
            ScaleBarHelper.update(scaleBarText, scaleBarImage, meters);
            if (updateAttribution) {
                MapSource source = mapController.getProvider();
                // The map sources carry no attribution text of their own: the map's name stands in
                // its place, and no source leaves it empty.
                String attribution = source != null ? source.getDisplayName() : "";
                // Any URL tag from the previous attribution is cleared before new text is set.
                attributionText.setTag(com.obdera.oruxmapsIGN.R.id.tag_url, null);
                attributionText.setText(Html.fromHtml(attribution));
                attributionText.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
            }
        }
    }

    public final void onToolsClick() {
        openGisCalculator();
    }

    public final void openRss() {
        startActivity(new Intent(this, ActivityRss.class));
    }

    public final void shareScreen(boolean full) {
        View mapView = mapController.getView();
        View container = full ? overlayContainer : bottomBar2;
        String[] coords = CoordinateFormatter.formatLocation(mapController.getLocation(), aplicacion.settings.coordFormat, MapSource.getDefaultConfig(), null);
        // When the chosen format is already 0 the first result is reused instead of formatting
        // twice.
        String[] coordsDefault = aplicacion.settings.coordFormat == 0 ? coords : CoordinateFormatter.formatLocation(mapController.getLocation(), 0, MapSource.getDefaultConfig(), null);
        // Rendering is frozen and the grid hidden before capture. The capture is posted to the map
        // view so it runs after the current UI message finishes.
        mapController.pause();
        gridOverlay.setDrawing(false);
        ActivityMap2 map = this;
        String[] coordsDefault2 = coordsDefault;
        mapView.post(() -> map.captureAndShare(mapView, container, coordsDefault2, coords));
    }

    public final void restartDelayedTask() {
        // Removing pending callbacks first keeps a single queued delayTask. lastDelayedTime is
        // reset to 0 before it runs again.
        uiHandler.removeCallbacks(delayTask);
        lastDelayedTime = 0L;
        uiHandler.post(delayTask);
    }

    public final void computeViewshed(float radius, boolean useCurvature) {
        SharedPreferences preferences = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
        // Sizes per option: 0 is 384, 1 (the default) is 768, 2 is 1024, and any other stored
        // value falls through to 1536.
        int sizeOption = PreferenceUtils.getInt(preferences, "m_sv_s", 1);
        int size;
        if (sizeOption == 0) {
            size = 384;
        } else if (sizeOption == 1) {
            size = 768;
        } else if (sizeOption == 2) {
            size = 1024;
        } else {
            size = 1536;
        }
        // The grid has size + 1 samples per side, so index half is its exact centre. For example,
        // 768 gives 769 samples with the observer at 384.
        int half = size / 2;
        boolean circleMode = preferences.getBoolean("m_sv_c", true);
        Location location = mapController.getLocation();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // -9999 or less means no elevation at the centre, so the costly calculation is skipped.
        if (CompositeElevationProvider.getDefault().getElevation(latitude, longitude) <= -9999.0F) {
            safeToast(com.obdera.oruxmapsIGN.R.string.no_dem, 3);
            return;
        }
        double[] bottomLeft;
        double[] topRight;
        // Without a radius the area is taken in pixels around the center at zoom 11 or more
        if (Float.isNaN(radius)) {
            // The zoom is clamped to at least 11 so the box is never coarser than zoom 11 pixels.
            // The box reaches size pixels from the centre on each side, so it is 2 * size pixels
            // wide.
            MapGeometry geometry = mapController.getOverlayManager();
            int[] pixel = geometry.latLonToPixel(latitude, longitude, new int[2]);
            bottomLeft = geometry.pixelToLatLon(pixel[0] - size, pixel[1] + size, new double[2]);
            topRight = geometry.pixelToLatLon(pixel[0] + size, pixel[1] - size, new double[2]);
        } else {
            // The radius is in metres. Latitude span comes from the point due north and longitude
            // span from the point due east, because a degree of longitude shrinks with latitude.
            // For example, 1000 m north is about 0.009 degrees.
            double distance = radius;
            double[] north = GeoMath.destinationPoint(latitude, longitude, 0.0, distance);
            double[] east = GeoMath.destinationPoint(latitude, longitude, 90.0, distance);
            // Absolute deltas keep the box symmetric around the centre whichever way the offsets
            // come out.
            bottomLeft = new double[]{latitude - Math.abs(north[0] - latitude), longitude - Math.abs(east[1] - longitude)};
            topRight = new double[]{Math.abs(north[0] - latitude) + latitude, Math.abs(east[1] - longitude) + longitude};
        }
        ViewshedCalculator calculator = new ViewshedCalculator(latitude, longitude, bottomLeft[0], topRight[0], bottomLeft[1], topRight[1], size + 1, circleMode, useCurvature);
        if (calculator.getDemInfo().available) {
            // Observer height defaults to 2.0 and is divided by altitudeFactor before use. The
            // centre index is passed both as the observer position and as the radius in samples.
            Track track = calculator.compute(half, half, PreferenceUtils.getDouble(preferences, "vs_obs_alt", 2.0) / aplicacion.settings.altitudeFactor, half);
            ActivityMap2 map = this;
            // The resulting track is handed to the UI thread for display.
            runOnUiThread(() -> map.showViewshed(track));
        } else {
            Aplicacion.instance.showToastResource(com.obdera.oruxmapsIGN.R.string.no_dem, 1, 3);
        }
    }

    public final boolean onShareLongClick(View view) {
        shareScreen(true);
        return true;
    }

    public final void onSearchResults(ArrayList list) {
        if (!destroyed && !isFinishing()) {
            busy2 = false;
            showSearchResults(list, true, false);
        }
    }

    public final void selectWaypointById(long waypointId, long trackId) {
        Waypoint waypoint = routeManager2.findWaypoint(waypointId, trackId);
        if (waypoint == null) {
            displayProgressDialog(getString(com.obdera.oruxmapsIGN.R.string.proceso_largo), null, false);
            ActivityMap2 map = this;
            aplicacion.getWorkerPool().execute(() -> map.loadTrack(waypointId));
        } else {
            // If the track is not loaded, a new empty Track is created to hold the waypoint so a
            // current track always exists.
            Track track = routeManager2.findRouteById(trackId);
            if (track == null) {
                track = new Track();
            }
            track.addWaypoint(waypoint, false);
            routeManager2.setCurrentRoute(track);
            showWaypointOfTrack(track, waypoint, true);
            openWaypointPanel(false, -1);
        }
    }

    public final void updateRotatingViewVisibility() {
        if (busy) {
            rotatingView.setVisibility(0);
            rotatingView.setMode(rotatingViewState);
        } else {
            rotatingView.setVisibility(8);
        }
    }

    public final void openGamePlay() {
        if (BuildFlags.gamePlayEnabled) {
            Intent intent = new Intent(this, MiBaseGamePlayActivity.class);
            intent.putExtra("app_name", getString(com.obdera.oruxmapsIGN.R.string.app_name));
            intent.putExtra("free", BuildFlags.freeVersion);
            startActivityForResult(intent, 888);
        } else {
            dispatchCommand(119);
            // The time of this call is saved to default prefs so it survives restarts.
            lastAlarmTime = System.currentTimeMillis();
            ProfileUtils.getDefaultPrefs().edit().putLong("__ld_ck", lastAlarmTime).apply();
        }
    }

    public final void openPreferenceScreen(String screen) {
        openPreferences(screen, null);
    }

    public final void toggleWaypointCircle() {
        AppSettings settings = aplicacion.settings;
        settings.showWaypointCircle ^= true;
        ProfileUtils.getProfilePrefs(settings.profileName).edit().putBoolean("circle_wpt", aplicacion.settings.showWaypointCircle).apply();
        redrawMap();
    }

    public final void onStatusItemClick(View view) {
        // Only the first item whose view matches is selected.
        for (StatusItemView item : (ArrayList<StatusItemView>) statusItems) {
            if (item.getView() == view) {
                chooseDashboardItem(item.item);
                break;
            }
        }
    }

    public void redrawMap() {
        mapController.invalidateMapView();
        // The field is read once into a local, so the null check and refresh use the same object.
        BitmapSource source = activeNavigator;
        if (source != null) {
            source.refresh();
        }
    }

    public final void onWeatherLoaded(ForecastWeather weather, String message) {
        if (!destroyed && !isFinishing() && weather != null) {
            new WeatherDialog(this, weather).show();
        }
    }

    public final void onGpsCursorClick(View view) {
        // The delayed task restarts only with GPS on and at least one fix received.
        if (aplicacion.settings.gpsActive && lastLocation != null) {
            restartDelayedTask();
        }
    }

    public final void searchAsync(String query) {
        ArrayList list = routeManager3.searchWaypoints(query);
        ActivityMap2 map = this;
        runOnUiThread(() -> map.onSearchResults(list));
    }

    public final boolean hasNoElevationData() {
        CompositeElevationProvider provider = CompositeElevationProvider.getDefault();
        Location location = mapController.getLocation();
        // Written as "not greater than", so a NaN elevation also counts as missing.
        return !(provider.getElevation(location.getLatitude(), location.getLongitude()) > -9999.0F);
    }

    public final void showToolbar() {
        getSupportActionBar().show();
        if (refreshPending) {
            // Message 12 is sent 10 seconds later, and only when a refresh is pending.
            uiHandler.sendEmptyMessageDelayed(12, 10000L);
        }
    }


    /**
     * Request code used for the Bluetooth permission request in ensureBluetooth.
     */
    private static final int PER_REQ_BLUETOOTH = 20;

    public static boolean firstResume = true;
    public boolean pendingRecenter;
    // Drawing/measurement overlay
    public DistanceLineOverlay drawingCanvas;
    public boolean centerModeAuto;
    public boolean chartAutoScale;
    public boolean chartShown;
    public long lastChartUpdate;
    public View chartLegend;
    public boolean useAltChart;
    public double navCanvasPixelsPerMeter;
    public boolean resetNavOnResume;
    public boolean resetNavPending;
    public boolean chartMode;
    public double lastValue;
    public boolean gestureActive;
    /** Scratch buffer for the map centre in pixels. */
    public final int[] mapOffset = {0, 0};
    public final MapObserver mapObserver;
    public final MapDelegate mapDelegate;
    public final View.OnClickListener onSlideClick;
    public final View.OnClickListener onMenuClick;
    public final InfoPanel.DashboardListener infoListener;

    public final void updateAltitudeChart() {
        // Both candidate views are cast to LineChart, so whichever one useAltChart selects must be
        // a chart.
        LineChart chart = (LineChart) (useAltChart ? altChartView : altitudeChart);
        boolean chartVisible = chart.getVisibility() != View.GONE;
        if (showAltitudeGraph) {
            AppSettings settings = aplicacion.settings;
            if (settings.followingRoute && settings.gpsActive) {
                boolean justShown = false;
                if (!chartVisible) {
                    setChartVisibility(chart, View.VISIBLE);
                    justShown = true;
                }
                // && binds before ||, so a paused activity never redraws, even right after showing
                // the chart. lastChartUpdate is then left as it was, so the next unpaused call
                // redraws once more than 5 s have passed since the last real redraw.
                long now = System.currentTimeMillis();
                // Redraw at most every 5 s unless the chart has just been shown
                if (!justShown && now - lastChartUpdate <= 5000L || paused) {
                    return;
                }
                // The third argument is false when the chart has just been shown, or when
                // chartMode is off and chartAutoScale is on. It is true only for a chart that was
                // already visible and is either in chartMode or not auto-scaling.
                ChartHelper.update(this, chart, (d1, d2) -> onChartPointSelected(d1, d2),
                        !(justShown || !chartMode && chartAutoScale), chartMode);
                // The timestamp moves only after an actual redraw, never on a skipped call.
                lastChartUpdate = now;
                return;
            }
        }
        // This is reached when the chart is disabled, routing is off or GPS is off, and in each
        // case a visible chart is hidden.
        if (chartVisible) {
            setChartVisibility(chart, View.GONE);
        }
    }

    @Override
    public void onSettingsChanged(GraphSettings gs) {
        // Forward the new settings to the first graph fragment.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof GraphFragment) {
                ((ChartLongPressMenu.ChartSettingsListener) f).onSettingsChanged(gs);
                // Only the first GraphFragment found receives the settings; any others keep their
                // old ones.
                break;
            }
        }
    }

    public final void toggleRouting() {
        Track track = routeManager2.getCurrentRoute();
        // Starting routing needs a route that carries route data. Stopping is always allowed.
        if (!aplicacion.settings.followingRoute && track == null) {
            safeToast(R.string.not_allowed_here, 3);
            return;
        }
        // Navigation is reset only when routing is being started while GPS is off.
        if (!aplicacion.settings.followingRoute && !aplicacion.settings.gpsActive) enableGpsTrackingOnly();
        applyModeAction(aplicacion.settings.followingRoute ? MapAction.STOP_ALL_MODES : MapAction.SWITCH_ROUTING);
    }

    public final void updateRoutingMenu() {
        if (!hasRouteLayers()) return;
        ((MapboxLayerController) activeNavigator).removeTopLayer();
        // The options menu is rebuilt only once the last layer has been removed.
        if (((MapboxLayerController) activeNavigator).getLayers().isEmpty()) {
            supportInvalidateOptionsMenu();
        }
    }

    public final void openTrackStats() {
        Intent intent = new Intent(this, ActivityStats.class);
        intent.putExtra("mainTrack", true);
        startActivity(intent);
    }

    public final boolean closeDrawers() {
        DrawerLayout layout = drawerLayout;
        if (layout != null) {
            // The start drawer is checked first and at most one drawer closes per call. The result
            // tells whether anything was closed.
            if (layout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
                return true;
            }
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
                return true;
            }
        }
        return false;
    }

    public boolean isRouteMode() {
        return activeNavigator instanceof MapboxLayerController;
    }

    public final void selectItem(int idx) {
        startGps(idx, false);
    }

    // Stats buttons open their screens; any other view runs the resolved action.
    public void fabClick(View v) {
        int id = v.getId();
        if      (id == R.id.nav_track_stats) openTrackStats();
        else if (id == R.id.nav_route_stats) openStatsFromDialog(null, 1);
        else IntentHelper.open(this, actionResolver.getAction());
    }

    public final void onRecenterClick2(View v) {
        if (autoScrolling) return;
        animateMapTo(mapController.getAngle(), !mapCentered ? -mapController.getScale() : 0f,
                mapController.getZoom(), mapController.getZoom());
    }

    @Override
    public final void onVisibilityChanged(BottomSheetPanel caller, boolean mode) {
        if (!centerModeAuto)
            centerImage.setVisibility(View.INVISIBLE);
        if (centerOnFix)
            layoutDashboard(true);
    }

    public final void refreshMapState() {
        updateScreenMetrics();
        refreshDashboard(false);
        mapState.registerSensors(dashboardItems);
        mapController.attachOverlays();
        if (bearingFollowMode) mapController.setRelativeAngle(routeManager.getHeading());
        if (aplicacion.settings.gpsActive) {
            Location loc = routeManager.getCurrentLocation();
            if (loc != null) onLocationUpdated(loc);
        }
        if (aplicacion.settings.navigatingWaypoints) {
            Waypoint wp = routeManager2.getCurrentWpt();
            if (wp != null) drawingLayer.setPoint(wp);
        }
        if (aplicacion.settings.navigatingWaypoints || aplicacion.settings.followingRoute)
            routeManager2.refreshMap();
        onMapMoved();
        if (busy || navigationActive || autoScrolling) hasFeatureAccess();
        refreshAll();
        clearDashboardItems();
        // resetNavPending is cleared afterwards, so this reset happens at most once per pending
        // request.
        if (resetNavPending && resetNavOnResume && !aplicacion.settings.gpsActive) {
            enableGpsTrackingOnly();
            resetNavPending = false;
        }
        updateAltitudeInfo(true);
        resumeDrawing();
        // firstResume is static, so the update prompt and the pending notice run once per process,
        // not once per activity instance.
        if (firstResume) {
            firstResume = false;
            if (BuildFlags.checkOnStart || BuildFlags.promptOnStart)
                UpdateChecker.checkAds();
            if ((BuildFlags.showNotice || BuildFlags.checkOnStart || BuildFlags.noticeOnStart) &&
                 !aplicacion.settings.startupNoticeDisabled) {
                UpdateChecker.checkPromo(this, null);
            }
        }
    }

    public final boolean refreshLocationView() {
        // Without a fix and outside measuring this returns false and changes nothing; drawing mode
        // alone does not bypass it.
        if (!measuring && lastLocation == null) return false;
        drawingCanvas.setDrawing(drawingMode || measuring);
        drawingCanvas.setFlags(true, drawingMode || measuring, true, !clipboardDb);
        MapGeometry prj = mapController.getOverlayManager();
        // In drawing or measuring mode, or when no geometry is available, the line starts at the
        // map centre; otherwise it starts at the last fix.
        if (drawingMode || measuring || prj == null) {
            Location c = mapController.getLocation();
            mapController.projectPoints(mapOffset);
            drawingCanvas.setStartPoint(mapOffset[0], mapOffset[1], c);
        } else {
            int[] p = prj.latLonToPixel(lastLocation.getLatitude(), lastLocation.getLongitude(), new int[2]);
            drawingCanvas.setStartPoint(p[0], p[1], lastLocation);
        }
        centered = true;
        statusText.setText("");
        statusText.setVisibility(((drawingMode || measuring) && !clipboardDb) ? View.GONE : View.VISIBLE);
        mapController.panBy(0f, 0f);
        return true;
    }

    @Override
    public void startFling() {
        mapController.setFilteringEnabled(true);
        mapController.endMove();
        // A waypoint picked by long press (gpsActive with currentWaypoint2 set) is confirmed when
        // the gesture ends.
        if (gpsActive && currentWaypoint2 != null) confirmWaypointPosition();
        if (activeTool instanceof MapTouchListener) ((MapTouchListener) activeTool).finishGesture();
        redrawMap();
    }

    public final void toggleGeoNav() {
        // Navigation is reset only when geo navigation is being started with GPS off, and the
        // reset comes before the target check.
        if (!aplicacion.settings.geoNavActive && !aplicacion.settings.gpsActive) enableGpsTrackingOnly();
        if (aplicacion.settings.geoNavActive) {
            applyModeAction(MapAction.STOP_ALL_MODES);
        } else {
            Waypoint wp = routeManager2.getCurrentWpt();
            // Without a target waypoint nothing starts and no message is shown.
            if (wp != null) {
                routeManager2.navigateTo(wp);
                applyModeAction(MapAction.SWITCH_GEO_NAV_CURRENT);
            }
        }
    }

    public final void onOverlayDeleted() {
        routeManager3.clearAll();
        redrawMap();
        refreshAll();
        safeToast(R.string.ovelay_deleted, 4);
    }

    public final void deleteCurrentRoute() {
        Track t = routeManager.getCurrentTrack();
        // A negative id marks an unsaved track, which cannot be deleted or reloaded.
        if (t.dbId > -1L) {
            applyModeAction(MapAction.DELETE);
            // The same id is reloaded right after the DELETE action.
            loadTracksById(new long[]{t.dbId}, true, false);
        } else
            safeToast(R.string.error_backtrack, 3);
    }

    public final void bindViewClicks(View v) {
        v.setOnLongClickListener(v1 -> startDragging(v1));
        v.setOnDragListener(this);
        v.setOnClickListener(v1 -> onStatusItemClick(v1));
    }

    /**
     * Requests the Bluetooth permissions (Android 12+) or asks the user to switch Bluetooth on.
     */
    public final boolean ensureBluetooth(int mode) {
        if (Build.VERSION.SDK_INT >= 31 &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                 ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            ActivityNav.requestPermissions(this, true,
                    new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                    R.string.perm_scan, PER_REQ_BLUETOOTH);
            // The requested mode is kept so it can be resumed once the permission answer arrives.
            // True means a request is now pending.
            activeMapMode = mode;
            return true;
        }
        // State 1 returns true at once. State 2 opens the system enable prompt with mode as its
        // request code. Any other state returns false.
        int ret = BluetoothConnectionState.getAdapterState();
        if (ret == 1) return true;
        if (ret == 2) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), mode);
            return true;
        }
        return false;
    }

    public final void startRouteCreation(Track t) {
        // Nothing is started once the activity is paused or destroyed.
        if (destroyed || paused) return;
        Intent intent = new Intent(this, ActivityRouteCreation.class);
        intent.putExtra("track_id", t.dbId);
        // Tracks with a negative id never open the editor.
        if (t.dbId >= 0L) startActivityForResult(intent, 18);
    }

    public final void onClearClick(View v) {
        chooseDashboardItem(null);
    }

    public final void resetMapOffset() {
        mapController.panBy(0f, 0f);
    }

    /** The offline maps by name; the one chosen is put over the map as an image (createTrackFromFile). */
    public final void showOverlayPicker() {
        final ArrayList<MapSource> maps = aplicacion.logger.getMaps();
        String[] names = new String[maps.size()];
        for (int i = 0; i < names.length; i++) names[i] = maps.get(i).getCode();
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.qa_ib_map)
                .setItems(names, (d, which) -> createTrackFromFile(maps.get(which))).show();
    }

    public final void createTrackFromFile(MapSource map) {
        Track t = new Track();
        t.setName(map.getName());
        // The centre is the midpoint of corners 0 and 1 of the first tile, so lons 2.0 and 4.0
        // give 3.0. The map must have at least one tile.
        double lon = ((map.tiles[0].getCorner(0).longitude
                + map.tiles[0].getCorner(1).longitude) / 2.0);
        double lat = ((map.tiles[0].getCorner(0).latitude
                + map.tiles[0].getCorner(1).latitude) / 2.0);
        ImageOverlay esp = new ImageOverlay(map, t, 0, 0, lon, lat);
        esp.setPointAY(map.tiles[0].getCorner(0).longitude);
        esp.setPointBY(map.tiles[0].getCorner(1).longitude);
        esp.setPointAX(map.tiles[0].getCorner(0).latitude);
        esp.setPointDX(map.tiles[0].getCorner(1).latitude);
        // For OTRK maps the path is a directory joined with the map code (the image); for other types the path
        // is the file itself.
        File file = map.isOfType(MapSource.MapType.OTRK) ?
                new File(map.getPath(), map.getCode()) :
                new File(map.getPath());
        esp.imagePath = file.getAbsolutePath();
        t.addExtraWaypoint(esp);
        routeManager3.addTrack(t, true, false, true);
        mapController.centerOn(lat, lon);
        refreshAll();
    }

    public Handler getHandler() {
        return uiHandler;
    }

    @Override
    public void onLongPress2(float x, float y) {
        if ((!autoRotate || !menuOpen) && !paused && mainMapFrame != null) {
            BottomSheetPanel tool = activeTool;
            if (!(tool instanceof MapTouchListener) || !((MapTouchListener) tool).interceptsLongPress()) {
                if (autoRotate && menuOpen) {
                    showLowPowerWarning();
                    return;
                }
                if (!paused && mainMapFrame != null) {
                    BottomSheetPanel currentTool = activeTool;
                    if (!(currentTool instanceof MapTouchListener) || !((MapTouchListener) currentTool).interceptsLongPress()) {
                        TileInfo tile = mapController.getMapSource();
                        if (tile != null) {
                            int ly = (int) y;
                            int lx = (int) x;
                            int[] mxy = mapController.transformPoint(lx, ly, null);
                            tile.getProjection().pixelToLatLon(mxy[0], mxy[1], doubleBuffer);

                            ArrayList sobjsAux = new ArrayList<>();
                            MapOverlay.ViewParams param = mapController.buildClickInfo(sobjsAux, mxy[0], mxy[1]);
                            // Only selectable items are kept, and every found item is cast to
                            // Waypoint.
                            List sobjs = (List) sobjsAux.stream()
                                    .filter(item -> isSelectable((Waypoint) item))
                                    .collect(Collectors.toList());

                            if (activeTool != null) activeTool.updateItems(sobjs, param);

                            // Waypoints o líneas
                            if (sobjs.size() == 1) {
                                Waypoint wpt = (Waypoint) sobjs.get(0);
                                // The shift is 35 scaled by screen density and divided by map
                                // scale: density 2 at scale 1 gives 70 map pixels, and at scale 2
                                // gives 35. It is then rotated by the map rotation.
                                int offset = (int) (aplicacion.settings.density * 35.0F / mapController.getZoom());
                                float[] vector2d = mapController.rotatePoint(offset, offset, mapController.getAngle());
                                wpt.setPixel((int) (wpt.pixelX - vector2d[0]), (int) (wpt.pixelY - vector2d[1]));
                                VibrationHelper.vibrateWarning();
                                redrawMap();
                                // These fields together with gpsActive make startFling confirm
                                // this waypoint's position when the gesture ends.
                                currentWaypoint2 = wpt;
                                lastValue = wpt.longitude;
                                latitude = wpt.latitude;
                                densityScale = wpt.iconScale;
                                gpsActive = true;
                                if (activeTool != null) activeTool.onSelected(wpt);
                            } else {
                                // Zero or several hits open the popup at the press point instead
                                // of picking a waypoint.
                                pendingDialog = PopupFactory.createPopup(lx, ly, mainMapFrame, layerIndex, mapController, onSlideClick);
                            }
                        }
                    }
                }
            }
        }
    }

    public final void goToHomeScreen() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public final void toggleOverlayFlag() {
        aplicacion.settings.overlayEnabled = !aplicacion.settings.overlayEnabled;
        setFullscreen(aplicacion.settings.overlayEnabled);
    }

    public final void toggleAspectOverride() {
        // Turning the aspect overlay on requires DEM data, while turning it off is always allowed.
        // Otherwise the drawers close and command 110 is dispatched.
        if (aplicacion.settings.aspectOverlay || !hasNoElevationData()) {
            aplicacion.settings.aspectOverlay = !aplicacion.settings.aspectOverlay;
            ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit()
                .putBoolean("aspect_over", aplicacion.settings.aspectOverlay).apply();
            toggleRoute(true);
        }
        else {
            closeDrawers();
            dispatchCommand(110);
        }
    }

    public final void setupWindow() {
        Window window = getWindow();
        // The translucent navigation flag is left out when the settings ask for an opaque
        // navigation bar.
        int flagNavigation = aplicacion.settings.opaqueNavigationBar ? 0 : WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(flagNavigation |
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Dark status bar icons are requested only for a light theme or toolbar whose status bar
        // is not translucent, because the translucent bar is semi-transparent black.
        if ((aplicacion.settings.lightTheme || aplicacion.settings.lightToolbar)
            && !aplicacion.settings.translucentStatusBar)
                toolbar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(
                aplicacion.settings.translucentStatusBar ?
                        getResources().getColor(R.color.black_semi_transparent) :
                        0x00000000);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content),
                this::onApplyWindowInsets);
    }

    public boolean isImmersive() {
        return immersive;
    }

    public final void saveAndOpenRoute(Track t) {
        TrackDbOps.saveTrackWithThumbnail(t, false, false);
        runOnUiThread(() -> startRouteCreation(t));
    }

    public final void onQuickActionClick(View v) {
        openQuickPanel();
    }

    public final void updateNavigationPanel() {
        if (aplicacion.settings.gpsActive && aplicacion.settings.navPanelEnabled &&
                (aplicacion.settings.followingRoute || aplicacion.settings.navigatingWaypoints)) {
            navIndicator.setVisibility(View.VISIBLE);
            // While the panel is shown, the listener receives the three next-point fields; in
            // every other case it is unsubscribed.
            aplicacion.messenger.addListenersAsync(infoListener, InfoPanel.DashboardField.ETE_NEXTPOI.titleRes,
                    InfoPanel.DashboardField.RUMBO_NEXTPOINORTEVERDADERO.titleRes,
                    InfoPanel.DashboardField.DISTANCIA_NEXTPOI.titleRes);
        } else {
            navIndicator.setVisibility(View.GONE);
            aplicacion.messenger.removeListenersAsync(infoListener, InfoPanel.DashboardField.ETE_NEXTPOI.titleRes,
                    InfoPanel.DashboardField.RUMBO_NEXTPOINORTEVERDADERO.titleRes, InfoPanel.DashboardField.DISTANCIA_NEXTPOI.titleRes);
        }

        // The drag handle is hidden in both branches.
        dragHandle.setVisibility(View.GONE);
    }

    @Override
    public void onDoubleTapZoom(float x, float y) {
        if (paused) return;
        if (autoRotate && gestureActive) return;
        if (measuring) { toggleMeasure(); return; }
        // This is the tap's offset from the centre of the dashboard area: x 300 with width 600
        // gives 0.
        float centerX = x - dashboardAvailableWidth / 2.0f;
        float centerY = y - dashboardMaxHeight / 2.0f;
        zoomIn(zoomLevel);
        animatePan(centerX, centerY, true);
    }

    public final boolean openUrl2(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void toggleTts() {
        aplicacion.settings.ttsEnabled = !aplicacion.settings.ttsEnabled;
        ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit()
                .putBoolean("enable_tts", aplicacion.settings.ttsEnabled).apply();
        aplicacion.showToastResourceOnMain(
                aplicacion.settings.ttsEnabled ? R.string.tts_on : R.string.tts_off,
                0, 4);
    }

    public final void toggleContours() {
        if (aplicacion.settings.contoursEnabled) {
            aplicacion.settings.contoursEnabled = false;
            toggleRoute(true);
        } else if (ContourLayerRenderer.getConfiguredMapFile() == null) {
            closeDrawers();
            ContourDialogs.showContourDialog(this, () -> enableContours());
        } else {
            aplicacion.settings.contoursEnabled = true;
            toggleRoute(true);
        }
        // The flag is persisted in all three branches.
        ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit()
            .putBoolean("mf_contours", aplicacion.settings.contoursEnabled).apply();
    }

    public final void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public boolean hasRouteLayers() {
        BitmapSource navigator = activeNavigator;
        return navigator instanceof MapboxLayerController && !((MapboxLayerController) navigator).getLayers().isEmpty();
    }

    public final void updateStateNow(boolean z) {
        updateState(z, false);
    }

    public final void onTrackLoaded(Track t) {
        dismissProgressDialog();
        // Empty tracks are not added, but the progress dialog is dismissed either way.
        if (!t.getPoints().isEmpty()) {
            OverlayLayer.getInstance().addTrack(t, true, true, true);
            redrawMap();
            refreshAll();
        }
    }


    /**
     * Index of the pager page on screen. The wrap arithmetic in goToPreviousPage assumes it lies
     * in 0..4.
     */
    public int currentPage;

    public ViewGroup pagerContainer;

    public RouteTracker routeManager2;

    /**
     * Passed unchanged to the zoom handlers in onAction.
     */
    public int zoomLevel;

    // Moves the pager (five pages, wrapping around) one page back
    public final void goToPreviousPage() {
        // A missing or empty container is a silent no-op rather than a crash.
        if (pagerContainer == null || pagerContainer.getChildCount() <= 0) {
            return;
        }
        // Only the first child is checked. If it is not a ViewPager2, nothing moves.
        View childAt = pagerContainer.getChildAt(0);
        if (childAt instanceof ViewPager2) {
            ((ViewPager2) childAt).setCurrentItem((currentPage + 4) % 5, true);
        }
    }

    /**
     * Returns true for every id it recognises, even when the handler then does nothing, and false
     * only for unknown ids.
     */
    @Override
    public boolean onAction(int actionId, Object extra) {
        // These two raw numeric ids are checked before any resource id and drive pager paging.
        if (actionId == 10000) {
            goToPreviousPage();
        } else if (actionId == 10300) {
            goToNextPage();
        } else if (actionId == R.id.nav_voice) {
            startVoiceCommand();
        } else if (actionId == R.id.go_home) {
            goToHomeScreen();
        } else if (actionId == R.id.nav_maps_theme) {
            // extra must be a MapStyleManager.MapStyle, or the cast throws ClassCastException.
            finishDialogAction((MapStyleManager.MapStyle) extra);
        } else if (actionId == R.id.zoom_mas_button) {
            zoomIn(zoomLevel);
        } else if (actionId == R.id.zoom_menos_button) {
            zoomOut(zoomLevel);
        } else if (actionId == R.id.button_mapcreator) {
            startRouteEditor();
        } else if (actionId == R.id.button_routeMeasure) {
            startNavigation(null, false);
        } else if (actionId == R.id.button_routeMeasure2) {
            startMeasureTool();
        } else if (actionId == R.id.button_down_mb) {
            openOfflineMapbox();
        } else if (actionId == R.id.button_mb_off) {
            toggleMapboxOffline();
        } else if (actionId == R.id.button_mapas_curr) {
            centerOnCurrentLocation();
        } else if (actionId == R.id.button_measurement) {
            toggleMeasure();
        } else if (actionId == R.id.button_search) {
            openPlaceSearch(false);
        } else if (actionId == R.id.button_search_overlay) {
            openOverlaySearch();
        } else if (actionId == R.id.button_search_osm) {
            // Below API 26 the search is skipped, but the action still counts as handled and
            // returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                openOsmSearch();
            }
        } else if (actionId == R.id.button_search_mf) {
            openPoiDatabase(false);
        } else if (actionId == R.id.button_search_wms) {
            pickWmsLayer();
        } else if (actionId == R.id.button_search_wms2) {
            requestLocation();
        } else if (actionId == R.id.button_scroll) {
            toggleMode();
        } else if (actionId == R.id.areas) {
            showAreaDialog();
        } else if (actionId == R.id.button_radar) {
            startTripComputer(true);
        } else if (actionId == R.id.button_gpsstatus) {
            requestGpsStatus();
        } else if (actionId == R.id.inmersion) {
            toggleOverlayFlag();
        } else if (actionId == R.id.tts_on) {
            toggleTts();
        } else if (actionId == R.id.button_chart) {
            showElevationProfile();
        } else if (actionId == R.id.zoom_eq_button) {
            resetZoom();
        } else if (actionId == R.id.waypoint_view_button) {
            openWaypointList(false, false);
        } else if (actionId == R.id.save_button) {
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_8");
        } else if (actionId == R.id.side_dash) {
            onResumeTasks();
        } else if (actionId == R.id.new_segment) {
            createNewSegment();
        } else if (actionId == R.id.start_wear) {
            startWearService();
        } else if (actionId == R.id.ant) {
            onMenuAction();
        } else if (actionId == R.id.btgps) {
            toggleGpsTracking();
        } else if (actionId == R.id.mockgps) {
            onMockLocationClick();
        } else if (actionId == R.id.baro_cal) {
            calibrateBarometer();
        } else if (actionId == R.id.mapsforge_tema) {
            showMapsforgeDetails();
        } else if (actionId == R.id.mapsforge_estilo) {
            openMapStyleSettings();
        } else if (actionId == R.id.mf_down) {
            openMapHelp();
        } else if (actionId == R.id.mapsforge_lang) {
            showLanguageDialog();
        } else if (actionId == R.id.mapsforge_theme_legend) {
            openLegendsAdmin();
        } else if (actionId == R.id.mapsforge_theme_refresh) {
            refreshMapStyles();
        } else if (actionId == R.id.maps_legend) {
            openMapLegends();
        } else if (actionId == R.id.nav_wpts_ruta) {
            showRouteWaypoints();
        } else if (actionId == R.id.nav_wpts_track) {
            disableDisplayMode();
        } else if (actionId == R.id.nav_search_route) {
            startRoutePlanning();
        } else if (actionId == R.id.nav_perf) {
            // extra is forwarded as is, with no type check here.
            loadProfile(extra);
        } else if (actionId == R.id.nav_donate) {
            openGamePlay();
        } else if (actionId == R.id.nav_share) {
            shareApp();
        } else if (actionId == R.id.nav_map) {
            // extra is forwarded untyped. Its meaning is left to the handler.
            onWaypointObjectSelected(extra);
        } else if (actionId == R.id.button_herra || actionId == R.id.nav_conf) {
            openPreferenceScreen(null);
        } else if (actionId == R.id.nav_help) {
            showTutorial();
        } else if (actionId == R.id.nav_about) {
            openAbout();
        } else if (actionId == R.id.nav_user) {
            openMyProfile();
        } else if (actionId == R.id.nav_start_gps2 || actionId == R.id.nav_start_gps3 || actionId == R.id.nav_start_gps) {
            handleGpsTrackingButton();
        } else if (actionId == R.id.nav_ais) {
            toggleAis();
        } else if (actionId == R.id.nav_aprs) {
            toggleAprs();
        } else if (actionId == R.id.enable_tracklog_button || actionId == R.id.nav_start_rec2 || actionId == R.id.nav_start_rec3 || actionId == R.id.nav_start_rec) {
            handleGpsButton(true);
        } else if (actionId == R.id.nav_multi) {
            toggleMultitracking();
        } else if (actionId == R.id.nav_mtt_status) {
            showMttStatusDialog();
        } else if (actionId == R.id.nav_user_lt) {
            openMultitrack();
        } else if (actionId == R.id.nav_alarm_mmt_cer) {
            // Flips the singleton's current alarm state. Reading and writing go through separate
            // getInstance() calls.
            MultitrackTracker.getInstance().setTrackAlarmEnabled(!MultitrackTracker.getInstance().isAlarm1Enabled());
        } else if (actionId == R.id.nav_alarm_mmt_lej) {
            MultitrackTracker.getInstance().setAlarmDistanceEnabled(!MultitrackTracker.getInstance().isAlarm2Enabled());
        } else if (actionId == R.id.nav_vario) {
            startVarioSensor();
        } else if (actionId == R.id.nav_tpms) {
            startTpmsSensor();
        } else if (actionId == R.id.nav_hrm) {
            showHeartDialog();
        } else if (actionId == R.id.nav_rec_one) {
            toggleRecording(true);
        } else if (actionId == R.id.nav_track_del) {
            requestTrackCleanup();
        } else if (actionId == R.id.action_more) {
            openDrawer();
        } else if (actionId == R.id.nav_track_stats) {
            openTrackStats();
        } else if (actionId == R.id.nav_crear_trackx) {
            openTrackEditor();
        } else if (actionId == R.id.nav_tweak_routes) {
            showRoutesSheet();
        } else if (actionId == R.id.nav_waymarked) {
            openWaymarkedTrails();
        } else if (actionId == R.id.nav_tweak_track) {
            showMapSheet();
        } else if (actionId == R.id.nav_adv_ruler) {
            startNavigationHere();
        } else if (actionId == R.id.nav_ver_perfil) {
            showElevationProfile();
        } else if (actionId == R.id.nav_ver_vistas) {
            toggleViewPager();
        } else if (actionId == R.id.nav_viewshed) {
            showSvSelector();
        } else if (actionId == R.id.nav_traks) {
            openTracks();
        } else if (actionId == R.id.nav_mmt) {
            toggleLiveTracking();
        } else if (actionId == R.id.nav_okmap) {
            toggleOkMapTracking();
        } else if (actionId == R.id.nav_gpsgate) {
            toggleGpsGateTracking();
        } else if (actionId == R.id.nav_track_revert) {
            deleteCurrentRoute();
        } else if (actionId == R.id.nav_conf_gps) {
            // Ids that open a particular preference screen pass its key string. Keys differ per
            // id: PREFS_8 here, PREFS_5, PREFS_13, PREFS_7 and PREFS_6 below.
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_8");
        } else if (actionId == R.id.nav_csc) {
            configureCadenceSensor();
        } else if (actionId == R.id.nav_baro_temp) {
            configureBarometer();
        } else if (actionId == R.id.nav_network) {
            toggleNetworkMonitoring();
        } else if (actionId == R.id.nav_cycle) {
            connectCyclePowerSensor();
        } else if (actionId == R.id.nav_tempe) {
            startTempeHumeSensor();
        } else if (actionId == R.id.nav_start_sos) {
            onSosClick();
        } else if (actionId == R.id.nav_maps) {
            openMapSelector();
        } else if (actionId == R.id.nav_tresde_view) {
            checkLocationAvailable();
        } else if (actionId == R.id.nav_tresde_new) {
            open3DMap();
        } else if (actionId == R.id.nav_overlay_load) {
            loadOverlay(true, false);
        } else if (actionId == R.id.nav_overlay_remove) {
            onOverlayDeleted();
        } else if (actionId == R.id.nav_overlay_tweak) {
            tweakOverlay();
        } else if (actionId == R.id.button_hide_overs) {
            hideOverlays();
        } else if (actionId == R.id.nav_coord_tool) {
            openGisCalculator();
        } else if (actionId == R.id.nav_sort_dash) {
            sortDashboard();
        } else if (actionId == R.id.nav_lock_display) {
            toggleTouchDisabled();
        } else if (actionId == R.id.nav_vtm_theme) {
            selectVtmTheme();
        } else if (actionId == R.id.nav_legend_surf) {
            showSurfaceTypeDialog();
        } else if (actionId == R.id.nav_map_share) {
            showMapInfo();
        } else if (actionId == R.id.nav_map_redes) {
            shareScreen(false);
        } else if (actionId == R.id.nav_move_map) {
            setOrientationMode(false);
        } else if (actionId == R.id.nav_move_map_direct) {
            // extra must be a non-null double[] with at least two entries. Otherwise the cast, the
            // null access or the index throws.
            double[] coord = (double[]) extra;
            // Elements 0 and 1 are passed to centerOn in that order.
            mapController.centerOn(coord[0], coord[1]);
        } else if (actionId == R.id.button_mover_coord) {
            setOrientationMode(true);
        } else if (actionId == R.id.nav_map_mode) {
            showMapModeDialog();
        } else if (actionId == R.id.nav_circ_cur) {
            toggleCircleCenter();
        } else if (actionId == R.id.nav_circ_gps) {
            toggleDrawCircles();
        } else if (actionId == R.id.nav_circ_tgt) {
            toggleWaypointCircle();
        } else if (actionId == R.id.nav_resume) {
            openMapDownloader();
        } else if (actionId == R.id.nav_dem_down) {
            showDemPanoramaDialog();
        } else if (actionId == R.id.nav_cal) {
            openCalibration();
        } else if (actionId == R.id.nav_conf_maps) {
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_5");
        } else if (actionId == R.id.nav_conf_mapsforge) {
            openMapPreferences();
        } else if (actionId == R.id.nav_multi_con) {
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_13");
        } else if (actionId == R.id.nav_map_index) {
            toggleDrawingPoint();
        } else if (actionId == R.id.nav_dem_index) {
            toggleDrawingLine();
        } else if (actionId == R.id.nav_twk_lock) {
            toggleMapLock();
        } else if (actionId == R.id.nav_twk_refresh) {
            reloadInBackground();
        } else if (actionId == R.id.nav_twk_tiles) {
            loadTracksAsync();
        } else if (actionId == R.id.nav_legend) {
            showLegend();
        } else if (actionId == R.id.nav_wunderlinq) {
            openWunderLinqApp();
        } else if (actionId == R.id.nav_legend_theme) {
            // Same contract as the other MapStyle id: extra must be a MapStyleManager.MapStyle.
            showLegendError((MapStyleManager.MapStyle) extra);
        } else if (actionId == R.id.nav_perf_conf) {
            openProfiles();
        } else if (actionId == R.id.nav_mails) {
            openRss();
        } else if (actionId == R.id.nav_weather) {
            showForecast();
        } else if (actionId == R.id.nav_side_pan) {
            openEndDrawer();
        } else if (actionId == R.id.nav_overlay_create) {
            startRouteBuilder(null);
        } else if (actionId == R.id.nav_tol_cal) {
            recalibrateAltitude();
        } else if (actionId == R.id.nav_map_datum) {
            showDatumDialog();
        } else if (actionId == R.id.nav_down_layer) {
            openUsefulLinks();
        } else if (actionId == R.id.nav_add_shadows) {
            toggleReliefMap();
        } else if (actionId == R.id.nav_aspect_legend) {
            DemLegendDialog.show(this);
        } else if (actionId == R.id.nav_add_slopes) {
            toggleSlopes();
        } else if (actionId == R.id.nav_rotation) {
            cycleOrientation();
        } else if (actionId == R.id.nav_add_relief) {
            addReliefLayer();
        } else if (actionId == R.id.nav_add_aspect) {
            toggleAspectOverride();
        } else if (actionId == R.id.nav_add_mb_layer) {
            pickOverlays();
        } else if (actionId == R.id.nav_tw_mb_layer) {
            tweakMapboxLayer();
        } else if (actionId == R.id.nav_rm_mb_layer) {
            updateRoutingMenu();
        } else if (actionId == R.id.nav_map_o) {
            showOverlayPicker();
        } else if (actionId == R.id.nav_add_grid) {
            toggleGrid(false);
        } else if (actionId == R.id.nav_add_grid_utm) {
            toggleGrid(true);
        } else if (actionId == R.id.nav_hide_wpt) {
            // Each of the three hide-waypoint ids sets exactly one of the three flags, by
            // position.
            hideWaypoints(true, false, false);
        } else if (actionId == R.id.nav_hide_wpt_ov) {
            hideWaypoints(false, true, false);
        } else if (actionId == R.id.nav_hide_wpt_tk) {
            hideWaypoints(false, false, true);
        } else if (actionId == R.id.button_hide_route) {
            hideRoute();
        } else if (actionId == R.id.nav_twk_night) {
            // While automatic night mode is on, the manual toggle is refused and a toast is shown
            // instead.
            if (aplicacion.settings.autoNightMode) {
                safeToast(R.string.wrn_auto_mode, 2);
            } else {
                // Inverts whatever night-mode state is stored in the display options.
                setNightMode(!aplicacion.settings.nightMode);
            }
        } else if (actionId == R.id.nav_twk_night_auto) {
            toggleNgMode();
        } else if (actionId == R.id.nav_new_wpt) {
            chooseLocationTarget();
        } else if (actionId == R.id.nav_new_photo) {
            startCameraCapture();
        } else if (actionId == R.id.nav_new_audio) {
            startVoiceNote();
        } else if (actionId == R.id.nav_wpts) {
            openWaypointList(false, false);
        } else if (actionId == R.id.nav_caches) {
            openCaches();
        } else if (actionId == R.id.nav_conf_wpts) {
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_7");
        } else if (actionId == R.id.nav_carga_gpx) {
            loadOverlay(false, false);
        } else if (actionId == R.id.nav_route_del) {
            stopAndDeleteModes();
        } else if (actionId == R.id.nav_rut_competitor) {
            syncCompetitor();
        } else if (actionId == R.id.nav_track_over) {
            openTracks();
        } else if (actionId == R.id.nav_carga_r) {
            showLoadRouteMenu();
        } else if (actionId == R.id.button_cluster) {
            toggleWaypointClustering();
        } else if (actionId == R.id.nav_route_stats) {
            openStatsFromDialog(null, 1);
        } else if (actionId == R.id.nav_route_map) {
            // routeManager2 must already be set, or this throws NullPointerException. The current
            // route is handed over exactly as returned.
            shareRoute(routeManager2.getCurrentRoute());
        } else if (actionId == R.id.nav_rut_inv) {
            reverseRoute();
        } else if (actionId == R.id.nav_rut_foll) {
            toggleRouting();
        } else if (actionId == R.id.nav_rut_nav) {
            toggleNavigationMode();
        } else if (actionId == R.id.nav_rut_next) {
            goToNextWaypoint();
        } else if (actionId == R.id.nav_rut_prev) {
            goToPreviousWaypoint();
        } else if (actionId == R.id.nav_rut_stop_caching) {
            toggleGeoNav();
        } else if (actionId == R.id.nav_rut_ralarm) {
            toggleRouteAlarm();
        } else if (actionId == R.id.nav_rut_walarm) {
            toggleWptAlarm();
        } else if (actionId == R.id.nav_conf_tracks) {
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_6");
        } else if (actionId == R.id.nav_search_oruxx) {
            openOruxSearch();
        } else if (actionId == R.id.nav_camino_santiago) {
            openMapsforgeDownloads();
        } else if (actionId == R.id.nav_twk_map) {
            toggleMapLayer();
        } else if (actionId == R.id.nav_tweak_over) {
            tweakOverlays();
        } else if (actionId == R.id.nav_contour) {
            toggleContours();
        } else if (actionId == R.id.nav_tweak_poi) {
            tweakOverlay();
        } else {
            // An unknown id falls through to false, so the caller sees it as not consumed.
            return false;
        }
        return true;
    }


    public boolean centerOnFix;
    public boolean needsRefresh;
    public View navIndicator2;
    public View dragHandle2;
    public View mapView;
    public View oldMapView;
    public Animation fadeInAnim;
    public Animation fadeOutAnim;
    public Animation fadeInAnimation2;
    public View bottomPanel2;
    public Animation bounceAnim;
    public MapTouchHandler drawerTouchHelper;
    public boolean freshStart;
    public int attemptCount2;
    /**
     * While false, results from started activities are not handled; onActivityResult stores the
     * last one in pendingIndex, lastKnownFix and pendingIntent instead.
     */
    public boolean backPressedOnce;
    public ViewGroup primaryContainer;
    public boolean lavar;
    public ActionResolver actionResolver;
    /**
     * Copy of the data Intent of a deferred result; it stays null when no deferred result carried
     * data.
     */
    public Intent pendingIntent;
    public TextView altitudeLabel;
    /**
     * When 0, the orientation is released to SCREEN_ORIENTATION_UNSPECIFIED after each handled
     * result.
     */
    public int autoRotation;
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
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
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
                        applyDisplaySettings();
                        refreshDashboard(true);
                        setupNavButtons();
                        updateCompassMode(cursorMode);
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
                        loadWaypointFromIntent(data);
                    break;
                case 11:
                    if (data != null) {
                        long wpId = data.getLongExtra("wpt_id", -1L);
                        // -1 is the default for a missing extra, so only ids of 0 and up are used.
                        // Case 18 uses the same rule.
                        if (wpId > -1L)
                            aplicacion.getWorkerPool().execute(() -> loadTrack(wpId));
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
                        aplicacion.tracker.startService(requestCode == 84 ? TrackerService.TrackerType.CYCLE_POWER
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
                        startTempeHumeSensor();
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
                    ActivityNav.launch(this);
                    break;
                case 70:
                case 71:
                    // places (70) and POIs (71) come back as points handed over through the app
                    handleIncomingIntent(data);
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
                        connectCyclePowerSensor();
                    break;
                case 88:
                    if (BluetoothConnectionState.getAdapterState() == 0)
                        configureBarometer();
                    break;
                case 92:
                    if (resultCode == RESULT_OK && data != null) {
                        // NaN defaults mark missing coordinates. The map is only centered when
                        // both are present.
                        double lat = data.getDoubleExtra("lat", Double.NaN);
                        double lon = data.getDoubleExtra("lon", Double.NaN);
                        // The overlay flag wins over any coordinates in the same result.
                        if (data.getBooleanExtra("as_overlay", false)) {
                            Track overlayTrack = (Track) aplicacion.removeExtra("tk_as_overlay");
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
                case 31:
                    // A style or layer of the Mapsforge theme changed: the map is drawn again with it.
                    if (resultCode == RESULT_OK) processLongTask();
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
                    MapSource activeMap = mapController.getProvider();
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
                    StoragePermissions.handleAllFilesAccess(this);
                    break;
                case 808:
                    cacheLoader.setDrawing(false);
                    break;
                case 888: {
                    MapLoader2 task = new MapLoader2();
                    // The lambda captures task, so the completion callback gets the same instance
                    // that was started.
                    task.startLoading(this, () -> onDeferredTaskDone(task));
                    break;
                }
                case 956:
                    setupNavButtons();
                    break;
                case 8781:
                    if (resultCode == RESULT_OK && data != null) {
                        VoiceControl.processResults(this, data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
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
        this.uiHandler = handler = new MiSherlockFragmentActivity.ActivityHandler(this);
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
        this.pendingRequest = (int) (getResources().getDimension(R.dimen.act_bar_h) + 8 * Aplicacion.instance.settings.density);
        // Truncated to int. uiScale 1.5 gives 18 and uiScale 1.25 gives 15.
        this.attemptCount = (int) (12 * Aplicacion.instance.settings.density);
        // Must come before every findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_drawer);
        actionHelper = new ShortcutManager(this);
        touchHandler = drawerTouchHelper = new MapTouchHandler(this);
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.popup_show);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        fadeInAnimation2 = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
        fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.popup_show_l_nortl);
        leftPanelSlideAnim = AnimationUtils.loadAnimation(this, R.anim.popup_hide_l_nortl);
        fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.popup_show_r_nortl);
        bounceAnim = AnimationUtils.loadAnimation(this, R.anim.popup_hide_r_nortl);
        // Only the popup_show and popup_hide animations get an end listener; the side animations
        // have none.
        dashboardLayout = new DashboardManager();
        leftDrawer = findViewById(R.id.nav_view);
        rightDrawer = bottomPanel = findViewById(R.id.nav_view2);
        pagerContainer = findViewById(R.id.main_mapa_fragment);
        mapFrame = mainMapFrame = findViewById(R.id.main_mapa_view);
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
        navIndicator = navIndicator2 = leftPanel.findViewById(R.id.nav_ind);
        dragHandle = dragHandle2 = leftPanel.findViewById(R.id.iv_despl);
        dashboardSupLayout = leftPanel.findViewById(R.id.dashboard_sup);
        container = leftPanel.findViewById(R.id.down_cap);
        appBar = leftPanel.findViewById(R.id.appbarlayout);
        View clearButton = container.findViewById(R.id.bt_add_db);
        View confirmButton = container.findViewById(R.id.bt_ok_db);
        bottomPanel2 = container.findViewById(R.id.ll_trash_db);
        // This activity handles drags that reach this panel.
        bottomPanel2.setOnDragListener(this);
        bottomBar2 = container.findViewById(R.id.LinearLayoutScale);
        scaleBarText = altitudeLabel = container.findViewById(R.id.TextViewScale);
        scaleBarImage = altitudeIcon = container.findViewById(R.id.scaleView);
        attributionText = coordLabel = container.findViewById(R.id.map_website);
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
        coordLabel.setOnClickListener(v -> openInfoUrl());
        altitudeChartLegend.setOnClickListener(this::onChartClick);
        altitudeChartAxis.setOnClickListener(this::onChartButtonClick);
        shareButton2.setOnClickListener(this::onChartButtonClick);
        recordButton2.setOnClickListener(this::onChartClick);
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
        bottomBar.setOnLongClickListener(ActivityMap2.this::onShareLongClick);
        bottomBar.setOnClickListener(this::onRecenterClick);
        // Both map views must implement MapViewContract; the cast throws otherwise.
        mapController = new MapController(((MapViewContract) mapView), ((MapViewContract) oldMapView), false);
        mapController.setAngleListener((rotated, angle) -> updateCompassArrow(angle));
        // Touches on either map view become the gestures (pan, pinch, rotate, taps for the tools).
        mapView.setOnTouchListener((v, event) -> onMapTouch(event));
        oldMapView.setOnTouchListener((v, event) -> onMapTouch(event));
        gpsCursor = new CursorGpsPintable(this);
        drawingLayer = new DragLineOverlay(-257147073);
        routeLabel = drawingCanvas = new DistanceLineOverlay(-1610612584);
        cacheLoader = gridOverlay = new GridOverlay();
        drawTool = new RouteLabelOverlay();
        setupWindow();
        loadPreferences();
        setupDrawer(toolbar);
        // The license check runs only in licensed builds that are not trial builds.
        if (BuildFlags.licensedBuild && !BuildFlags.trialBuild) {
            LicenseChecker.checkLicense(this);
        }

        // Each callback forwards to a static helper, passing this activity explicitly.
        addMenuProvider(new androidx.core.view.MenuProvider() {
            @Override
            public void onPrepareMenu(Menu menu) {
                prepareMenu(menu);
            }

            @Override
            public void onMenuClosed(Menu menu) {
                ActivityMap2.closeMenu(ActivityMap2.this, menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return ActivityMap2.handleMenuItem(ActivityMap2.this, menuItem);
            }

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                ActivityMap2.createMenu(ActivityMap2.this, menu);
            }
        });
        // Started last, after the views, map controller, preferences and drawer are set up.
        startWaitingTask();
    }

    public boolean compassViewVisible;
    public boolean compassAlways;
    public boolean infoBarVisible;
    public boolean showCenterMark;
    public boolean hideCenterMark;
    public boolean bottomBarVisible;
    public boolean screenLocked;
    public boolean autoHideBars;
    public boolean timedRefresh;
    public float compassAzimuth;
    public boolean practiceMode;
    public boolean showPoiArea;
    public long timestamp;
    public int fps;
    /**
     * Starts at 1; switchMode compares against this value.
     */
    public int selectedMode = 1;
    public final MapChangeListener mapChangeListener;
    public final KeyedEventListener loadListener;

    public final void showLoadRouteMenu() {
        List<QuickActionMenu.Item> items = new ArrayList<>();

        items.add(new QuickActionMenu.Item(R.string.qa_rut_create2, R.string.plan_route_sum, R.drawable.botones_search_route, R.id.nav_search_route));
        items.add(new QuickActionMenu.Item(R.string.from_file, R.string.from_file_sum, R.drawable.botones_route_disk, R.id.nav_carga_gpx));
        items.add(new QuickActionMenu.Item(R.string.from_your_db, R.string.from_your_db_sum, R.drawable.botones_list, R.id.nav_traks));
        if (!aplicacion.settings.hidePoiTools)
            items.add(new QuickActionMenu.Item(R.string.from_your_pois, R.string.from_your_pois_sum, R.drawable.botones_list_wpt, R.id.nav_wpts));
        // Online route sources appear only when noSicami is off. The waymarked entry also requires
        // POI tools to be visible.
        if (!BuildFlags.noSicami) {
            items.add(new QuickActionMenu.Item(R.string.from_sicami, R.string.textos_botones48, R.drawable.sicami_64, R.id.nav_search_oruxx));
            if (!aplicacion.settings.hidePoiTools) {
                items.add(new QuickActionMenu.Item(R.string.qa_waymarked, R.string.qa_waymarked_sum, R.drawable.botones_search_wmt, R.id.nav_waymarked));
            }
        }
        QuickActionMenu.show(ActivityMap2.this, new QuickActionMenu.Menu(ActivityMap2.this.getString(R.string.load_route2), items.toArray(new QuickActionMenu.Item[0])));
    }

    public final void reloadInBackground() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // The map refresh runs on the application executor, not the UI thread.
        aplicacion.getWorkerPool().execute(this::refreshMapAsync);
    }

    public final void showInfoDialog(DialogInterface.OnCancelListener list) {
        // The listener is registered before the dialog is shown, so events raised while it is open
        // reach it.
        aplicacion.eventBus.register(KeyedEvent.TYPE, loadListener);
        activeDialog = new InitDialogFactory().createDialog(this, list);
        activeDialog.show();
    }

    /**
     * Switches only when mode switching is enabled, the mode actually changes and the map is
     * ready; a mode of -1 is the one case that passes true to applyMode. It returns true if it
     * switched or was already in that mode, and false if a different mode was refused.
     */
    public final boolean switchMode(int mode) {
        if (aplicacion.settings.modeSwitching && selectedMode != mode && mapController.hasMap()) {
            applyMode(mode == -1);
            selectedMode = mode;
            return true;
        }
        return selectedMode == mode;
    }

    /**
     * Can arrive after the activity is gone, so it bails out before touching any view. The
     * progress dialog is dismissed before the null check so it never lingers when the lookup finds
     * nothing.
     */
    public final void onTrackLoaded(Waypoint waypoint) {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        if ((waypoint == null) || (waypoint.id < 0)) return;
        // When a route is current, defWptAskTwo decides: 0 asks whether to treat the result as
        // track or route, 2 appends it to the current route, and any other value loads it as a
        // track.
        if (routeManager2.getCurrentRoute() != null && defWptAskTwo == 0) {
            MessageDialogFragment dlg = MessageDialogFragment.newInstanceWithButtons(getString(R.string.options), getString(R.string.to_what), true, R.string.to_track, R.string.to_route);
            dlg.setAcceptListener(() -> convertToTrack(waypoint));
            dlg.setCancelListener(() -> convertToRoute(waypoint));
            dlg.showDialog(getSupportFragmentManager(), "c_w", true);
        } else {
            if (routeManager2.getCurrentRoute() != null && defWptAskTwo == 2) {
                routeManager2.addWaypointToCurrentRoute(waypoint);
                // Only waypoints with a parent (parentId of 0 or more) are written back to the
                // repository.
                if (waypoint.trackId > -1)
                    TrackRepository.updateAsync(waypoint);
            } else {
                trackLogger.saveWaypoint(waypoint, true);
            }
            mapController.centerOn(waypoint.latitude, waypoint.longitude);
            refreshAll();
        }
    }

    public void removeListener(IntCallback cb) {
        intCallbacks.remove(cb);
    }

    /**
     * Opens only if hideMapPanels returns true. GPS follow is turned off so the center mark picks
     * points independently of the fix. Tool mode is 3 when only searching and 2 otherwise.
     */
    public final void showRouteCreator(boolean onlySearch, boolean startGps) {
        if (hideMapPanels()) {
            centerImage.setVisibility(View.VISIBLE);
            if (centerOnFix) setFollowGps(this, false);
            RouteCreatorLayer creator = new RouteCreatorLayer(this, null, mapController,
                    (panel, accepted) -> handleComputedRoute(onlySearch, startGps, panel, accepted), onlySearch ? 3 : 2);
            activeTool = creator;
            creator.show(container, 0, 0);
            // Passing null makes the new tool react to the current map view right away.
            mapChangeListener.onMapChanged(null);
        }
    }

    @Override
    public void onOrientationChanged(float azimuth, float pitch, float roll) {
        updateBearing(azimuth, false);
    }

    public final void selectFolder() {
        // Acts as a toggle: a running overlay load is stopped instead of starting another.
        if (OverlayLayer.getInstance().getState() != TrackerService.TrackerState.CREATED) OverlayLayer.getInstance().stop();
        else {
            String[] dirnames = WptFolders.getFolderIds();
            // With several folders the user picks them, all unchecked at first. With one folder or
            // none, the list is loaded as is.
            if (dirnames.length > 1) {
                CheckListDialogs.showCheckListDialog(this, getString(R.string.select_folder), WptFolders.getFolderNames(), new boolean[dirnames.length], true, true,
                        (names, check) -> onFoldersSelected(dirnames, names, check));
            } else loadFilesInBackground(dirnames);
            drawerLayout.closeDrawers();
        }
    }

    public final void openRouteCreator() {
        showRouteCreator(false, true);
    }

    public final void loadTracksAsync() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // Loading is subscribed on the io provider and results are observed on the main scheduler,
        // so the callbacks can touch views.
        TileCache.getInstance().createMapsList().observeOn(AndroidSchedulers.getMainScheduler()).subscribeOn(Providers.getView())
                .subscribe(result -> showLoadedMaps((LinkedHashMap) result),
                        error -> onDeleteError((Throwable) error), () -> onNothingToDelete());
    }

    public final void showOnePosDialog() {
        View dialog = View.inflate(this, R.layout.one_pos_rec, null);
        EditText et_sec = dialog.findViewById(R.id.et_sec);
        // Defaults to "20" when the preference has never been saved.
        et_sec.setText(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("def_one_pos_v", "20"));
        DialogFactory dw = new DialogFactory.Builder(this)
                .setCustomView(dialog)
                .setTitleRes(R.string.qa_one_pos)
                .setConfirmButtonRes(R.string.ok, (di, i) -> applyPositionOffset(et_sec, di, i))
                .setCancelButtonRes(R.string.cancel, null)
                .create();
        dw.show();
    }

    public final void addSelectedLayer(OnlineMapSource[] maps, DialogInterface dialog, int which) {
        BitmapSource layer = activeNavigator;
        if (layer instanceof MapboxLayerController) {
            ((MapboxLayerController) layer).addLayer(maps[which]);
            redrawMap();
            // A size of 1 means this was the first layer added, so the options menu is rebuilt
            // only then.
            if (((MapboxLayerController) activeNavigator).getLayers().size() == 1)
                supportInvalidateOptionsMenu();
        }
    }

    public final void updateLocation(PointVisitable location) {
        // Only a tool that follows the map is updated, and it receives the map center, not the
        // given point.
        if (activeTool instanceof MapListener) {
            Location locCurrent = mapController.getLocation();
            ((MapListener) activeTool).onLocationChanged(locCurrent);
        }
    }

    /**
     * The repository lookup runs on the calling thread. Only the result handling is moved to the
     * UI thread.
     */
    public final void loadTrack(long idTrack) {
        Waypoint wpt = TrackRepository.findById(idTrack, false);
        runOnUiThread(() -> onTrackLoaded(wpt));
    }

    public final void applyDisplaySettings() {
        if (aplicacion.settings.transparentBars) {
            AppBarUtils.makeTransparent(getWindow(), toolbar, appBar);
            // fully transparent white
            bottomBar2.setBackgroundColor(16777215);
        }
        mainMapFrame.requestLayout();
        bottomBar.setVisibility(bottomBarVisible ? View.VISIBLE : View.GONE);
        refreshButtons(12);
        // The button shows only when enabled and the build is one of the listed editions.
        fab.setVisibility(fabEnabled && (BuildFlags.fullEdition || BuildFlags.donateEdition || BuildFlags.betaEdition || BuildFlags.playEdition) ? View.VISIBLE : View.GONE);
        // Message 1 is posted once, 10 s from now, each time settings are applied.
        if (autoHideBars) {
            Message message = uiHandler.obtainMessage(1);
            uiHandler.sendMessageDelayed(message, 10000L);
        }
        setFollowGps(this, centerOnFix);
        if (infoBarVisible) {
            showInfoBar();
        } else {
            hideInfoBar();
        }
        gpsCursor.setPaintGps(gpsPaintEnabled);
        // Meters per pixel is pushed to the cursor only while GPS painting is on.
        if (gpsPaintEnabled) {
            gpsCursor.setMetrosPixel((float) metersPerPixel);
        }
        if (showCenterMark) {
            centerImage.setVisibility(View.VISIBLE);
        } else if (hideCenterMark) {
            centerImage.setVisibility(View.INVISIBLE);
        }
        // Message 12 fires 10 s later. When timed refresh is off, any pending one is removed so an
        // earlier schedule stops.
        if (timedRefresh) {
            uiHandler.sendEmptyMessageDelayed(12, 10000L);
        } else {
            uiHandler.removeMessages(12);
        }
    }

    public void onAzimuthChanged(float azimuth) {
        if (lastLocation != null) {
            // Both cursor angles are taken relative to the map rotation. For example, rotation 30
            // and GPS bearing 90 give a direction of -60. Heading uses the stored compassAzimuth,
            // not the azimuth argument.
            gpsCursor.setDirection(mapController.getAngle() - lastLocation.getBearing());
            gpsCursor.setViewAngle(mapController.getAngle() - compassAzimuth);
        }
        if (compassViewVisible) {
            rotatingView.setDireccion(-compassAzimuth + mapController.getAngle());
            rotatingView.invalidate();
        }
    }

    public final void chooseDashboardItem(InfoPanel.DashboardField current) {
        CompSelector.show(new CompSelector.SelectionListener() {
            @Override
            public void clearPendingDrag() {}

            @Override
            public void onComponentSelected(InfoPanel.DashboardField selected) {
                if (current != null) DashboardManager.swapItems(current, selected);
                ActivityMap2.setDashboardChanged(ActivityMap2.this, true);
            }
        }, this, DashboardManager.buildFeatureMask());
    }

    public final void selectVtmTheme() {
        if (!isVtmEnabled()) {
            safeToast(R.string.no_vtm, 3);
            return;
        }
        MapStyleManager.MapStyle[] themes = MapStyleManager.list(false, true);
        String[] names = Stream.of(themes).map(theme -> getThemeName(theme)).toArray(size -> newThemeNameArray(size));
        new AlertDialogWrapper.Builder(this).setTitle(getString(R.string.sel_vtm_theme))
                .setItems(names, (dialog, which) -> onThemeSelected(themes, dialog, which))
                .setNegativeButton(R.string.cancel, null).create().styleAndShow();
    }

    public final void startRoutePlanning() {
        // The built-in planner opens only when not already planning and no external planner is
        // set. Otherwise action 120 is dispatched.
        if (!(activeTool instanceof RoutePlannerActivityFragment) && !aplicacion.settings.externalPlanner) {
            openPlanner(0);
        } else {
            dispatchCommand(120);
        }
    }

    public final void toggleScreenLock() {
        // The old state is kept because the lock or unlock call depends on what the screen was
        // before the toggle. Controls are refreshed even when lockHidesControls is off.
        boolean wasLocked = screenLocked;
        screenLocked = !wasLocked;
        if (aplicacion.settings.lockHidesControls) {
            if (!wasLocked) {
                lockScreen(true);
            } else {
                unlockScreen();
            }
            updateLockIcon();
        }
        refreshControls();
        refreshAll();
    }

    public final void connectAnt(boolean hr, boolean cad, boolean bike, boolean bal, boolean band, boolean walk, boolean power) {
        // The configuration check comes first and sends the user to the ANT preferences. If no
        // sensor is requested, nothing happens at all.
        if (AntSensorLogger.getInstance().hasDisabledSensor(hr, cad, bike, bal, band, walk, power)) {
            safeToast(R.string.ant_not_conf, 3);
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_8");
        } else if (hr || cad || bike || bal || band || walk || power) {
            safeToast(R.string.title_connecting, 4);
            aplicacion.tracker.startService(TrackerService.TrackerType.ANTLOGGER, hr, cad, bike, bal, band, walk, power);
            refreshDashboard(true);
            refreshAll();
        }
    }

    /**
     * checked[i] refers to dirs[i], so checked must not be longer than dirs. If nothing is
     * checked, nothing is loaded.
     */
    public final void onFoldersSelected(String[] dirs, String[] names, boolean[] checked) {
        ArrayList<String> selected = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                selected.add(dirs[i]);
            }
        }
        if (!selected.isEmpty()) {
            loadFilesInBackground(selected.toArray(new String[0]));
        }
    }

    public final void setDefaultMapMode(DialogInterface dialog, int item) {
        currentMode = item;
        // The mode is stored as a string under the current profile. The old mode is stopped before
        // the new one is set.
        ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName)
                .putString("app_def_map_mode", String.valueOf(currentMode)).apply();
        exitCurrentMapMode();
        applyMapMode(currentMode);
    }

    public final void openHeightMap() {
        MapSource currentMap = mapController.getProvider();
        if (currentMap == null) return;
        // These map types are rejected before any extras are built, so the height-map screen only
        // ever receives tile-based maps.
        if (currentMap.mapType == MapSource.MapType.MAPBOX_MBTILES ||
                currentMap.mapType == MapSource.MapType.MVT_MBTILES ||
                currentMap.mapType == MapSource.MapType.ONLINE_SUSCRIPTION) {
            safeToast(R.string.err_nofear, 3);
            return;
        }

        Intent i = new Intent(this, ActivityHeightMap.class);
        // mapOffset is a reused two-element buffer that getCenterPixel fills with x and y.
        mapController.projectPoints(mapOffset);
        i.putExtra("x", mapOffset[0]);
        // The y offset is shifted down by half the dashboard height. For example, a center pixel y
        // of 400 with dashboardMaxHeight 200 sends 500.
        i.putExtra("y", mapOffset[1] + dashboardMaxHeight / 2);
        Location loc = mapController.getLocation();
        i.putExtra("lat", loc.getLatitude());
        i.putExtra("lon", loc.getLongitude());
        i.putExtra("tileSize", currentMap.getTileSize());
        i.putExtra("escala", currentMap.getScale());
        // The key the logger finds a map by: its code followed by its path.
        i.putExtra("mapa", currentMap.getCode() + currentMap.getPath());
        i.putExtra("indiceMapa", mapController.getZoomLevel());
        startActivityForResult(i, 66);
    }

    public final void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            enterImmersiveMode();
            hideActionBar();
        } else {
            applyWindowMode();
            postDelayedRefresh();
        }
        mainMapFrame.requestLayout();
    }

    public final void showSvSelector() {
        // Same opening sequence as the route creator, with the viewshed tool as the active panel.
        if (hideMapPanels()) {
            centerImage.setVisibility(View.VISIBLE);
            if (centerOnFix) setFollowGps(this, false);
            ViewshedTool tool = new ViewshedTool(this, mapController, this::onViewshedToolClosed);
            activeTool = tool;
            tool.show(container, 0, 0);
            mapChangeListener.onMapChanged(null);
        }
    }


    // ======== Members the merged pieces call on each other ========

    /**
     * Runnable waiting for the location permission asked in runWhenPermitted; it runs once the
     * permission is granted.
     */
    public Runnable pendingPermissionAction;
    /**
     * Icon type picked in the waypoint type dialog; -1 while none was picked. The next waypoint
     * created from the map takes it.
     */
    public int pendingWaypointType = -1;

    /**
     * Applies a navigation or route mode change on the route tracker and refreshes everything that
     * shows the mode: dashboard, navigation panel, map and menus.
     */
    public final void applyModeAction(MapAction action) {
        RouteTracker tracker = routeManager2;
        Track route = tracker.getCurrentRoute();
        switch (action) {
            case DELETE:
                tracker.clearRoutes();
                break;
            case STOP_ALL_MODES:
                tracker.resetState();
                break;
            case REVERSE_ROUTE:
                if (route != null) {
                    route.reverse();
                    tracker.setCurrentRoute(route);
                }
                break;
            case SWITCH_ROUTING:
                tracker.startTracking();
                break;
            case SWITCH_WPT_NAV:
                // Waypoint navigation from the start of the current route.
                if (route != null && !route.getWaypoints().isEmpty()) {
                    tracker.startWptNav(route, route.getWaypoints().get(0));
                }
                break;
            case SWITCH_WPT_NAV_CURRENT:
            case SWITCH_GEO_NAV_CURRENT:
                // The tracker was already switched by the caller; only the screen follows.
                break;
            case ROUTE_ALARM_ON:
                tracker.enableFarAlert();
                break;
            case ROUTE_ALARM_OFF:
                tracker.disableFarAlert();
                break;
            case WPT_ALARM_ON:
                tracker.enableWptAlert();
                break;
            case WPT_ALARM_OFF:
                tracker.disableWptAlert();
                break;
            case NEXT_WPT:
            case PRE_WPT: {
                List waypoints = tracker.getWaypoints();
                int index = waypoints.indexOf(tracker.getCurrentWpt()) + (action == MapAction.NEXT_WPT ? 1 : -1);
                if (waypoints != null && index >= 0 && index < waypoints.size()) {
                    tracker.setWaypointIndex((Waypoint) waypoints.get(index), index);
                } else {
                    safeToast(R.string.not_allowed_here, 3);
                }
                break;
            }
            default:
                break;
        }
        refreshDashboard(true);
        updateNavigationPanel();
        redrawMap();
        refreshAll();
    }

    public final void goToPreviousWaypoint() {
        applyModeAction(MapAction.PRE_WPT);
    }

    /**
     * Runs one screen command by its number. The pieces send these from places where the answer
     * is a dialog or another screen, so each command opens that.
     */
    public final void dispatchCommand(int command, Object... args) {
        if (destroyed || isFinishing()) return;
        switch (command) {
            case 1:
                // A track with points is already loaded: new track, continue it or a new segment.
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(R.string.qa_trk_rec)
                        .setItems(new String[]{getString(R.string.new_track), getString(R.string.continue_track),
                                getString(R.string.new_segment)}, (dialog, which) -> {
                            if (which == 0) onStartGpsNewTrack(dialog, which);
                            else if (which == 1) onStartGpsModeOne(dialog, which);
                            else onStartGpsModeTwo(dialog, which);
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                break;
            case 8:
                // Move the map to typed coordinates; onCoordinatesSet gets the answer.
                new CoordinateInputDialog(this, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.NaN, Double.NaN, false, false, this, R.string.qa_move_map2);
                break;
            case 16:
                // Move the map to one of the known places.
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(R.string.map_centre_to)
                        .setItems(new String[]{getString(R.string.coordinates), getString(R.string.selected_wpt),
                                getString(R.string.track_start), getString(R.string.current_pos), getString(R.string.last_pos)},
                                (dialog, which) -> onQuickActionSelected(dialog, which))
                        .show();
                break;
            case 11:
                new DialogWrapper.DialogBuilder(this).setMessage(R.string.confirma_borrado)
                        .setPositiveButton(R.string.yes, (dialog, which) -> clearTrack())
                        .setNegativeButton(R.string.no, null).create().show();
                break;
            case 100:
                showLiveTrackingDialog();
                break;
            case 102:
                refreshMapState();
                break;
            case 103:
                if (currentWaypoint != null) {
                    openUrl2("google.navigation:q=" + currentWaypoint.latitude + "," + currentWaypoint.longitude);
                }
                break;
            case 106:
                startActivity(new Intent(this, ActivityMapsforgeDown.class));
                break;
            case 110:
                new DialogWrapper.DialogBuilder(this).setMessage(R.string.no_dem)
                        .setPositiveButton(R.string.download, (dialog, which) -> showDemPanoramaDialog())
                        .setNegativeButton(R.string.cancel, null).create().show();
                break;
            case 111:
                safeToast(R.string.ant_not_conf, 3);
                openPreferenceScreen("com.oruxmaps.prefs.PREFS_8");
                break;
            case 113:
                showGpsStatus();
                break;
            case 114:
                zoomToRoute();
                break;
            case 116:
                safeToast(R.string.companion_not_reachable, 3);
                break;
            case 118:
                new DialogWrapper.DialogBuilder(this).setMessage(R.string.error_gps_no_enabled)
                        .setPositiveButton(R.string.ok, (dialog, which) -> openLocationSettings())
                        .setNegativeButton(R.string.cancel, null).create().show();
                break;
            case 119:
                new DialogWrapper.DialogBuilder(this).setMessage(R.string.only_donate2)
                        .setPositiveButton(R.string.ok, (dialog, which) -> openMarketDonate())
                        .setNegativeButton(R.string.cancel, null).create().show();
                break;
            case 120:
                // Planning is already running, or an outside planner is set: the planner opens
                // in the mode that continues it.
                openPlanner(1);
                break;
            case 122:
                showMapsAtLocation((ArrayList) args[0], (String) args[2], (Float) args[3]);
                break;
            case 123:
                new DialogWrapper.DialogBuilder(this).setTitle(R.string.qa_area)
                        .setMessage(args[0].toString()).setPositiveButton(R.string.ok, null).create().show();
                break;
            case 127:
                showMapsforgeLanguages((Object[]) args[0]);
                break;
            case 128:
                new DialogWrapper.DialogBuilder(this).setMessage(R.string.battery_optimized)
                        .setPositiveButton(R.string.ok, (dialog, which) -> openBatterySettings())
                        .setNegativeButton(R.string.cancel, (dialog, which) -> startGps(0, true)).create().show();
                break;
            case 134:
                if (args.length > 0 && args[0] instanceof Waypoint) {
                    if (routeManager2.getCurrentRoute() == null) routeManager2.setCurrentRoute(new Track());
                    switchToNavMode((Waypoint) args[0]);
                    startRouteNavigation(false, -1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Messages posted to this screen's handler: 1 hides the bars and dashboard after the
     * auto-hide delay, 12 is the timed refresh, 19 carries the GPS fix state in arg2 (3 = fix),
     * 6749 a calculated route (arg1 0 with the Track, which becomes the current route, or 1 with
     * the error text).
     */
    @Override
    public void manageHandlerMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (autoHideBars) hideActionBar();
                if (dashboardAutoHide && !controlsVisible && dashboardView != null) {
                    dashboardView.setVisibility(View.GONE);
                }
                break;
            case 12:
                refreshPending = false;
                redrawMap();
                refreshAll();
                if (timedRefresh) uiHandler.sendEmptyMessageDelayed(12, 10000L);
                break;
            case 19:
                gpsFixed = msg.arg2 == 3;
                refreshAll();
                break;
            case 6749:
                dismissProgressDialog();
                if (msg.arg1 == 0) {
                    routeManager2.setCurrentRoute((Track) msg.obj);
                    redrawMap();
                    refreshAll();
                } else safeToast(String.valueOf(msg.obj));
                break;
            default:
                break;
        }
    }

    /**
     * Second half of the start: binds the shared trackers to this screen, restores the start
     * state and handles the intent the screen was opened with, then any result that arrived
     * before it was ready.
     */
    public final void initMap() {
        routeManager2 = rutaController = routeTracker = RouteTracker.getInstance();
        routeManager = manager = trackLogger = TrackLogger.getInstance();
        routeManager3 = overlayLayer = OverlayLayer.getInstance();
        mapReady = true;
        backPressedOnce = true;
        updateScreenMetrics();
        applyMapMode(mapMode);
        applyDisplaySettings();
        setupNavButtons();
        updateCompassMode(cursorMode);
        // The map shown last (else the first map found, else the default one) opens before any
        // intent moves it.
        if (!mapController.hasMap()) mapController.loadDefaultMap();
        // The screen's own overlays: coordinate grids, the line to the target, the labels, the
        // GPS position cursor.
        mapController.showItem(gridOverlay);
        mapController.showItem(drawingLayer);
        mapController.showItem(drawingCanvas);
        // the images of the loaded overlays (KML/KMZ ground overlays)
        mapController.showItem(overlayLayer.mapOverlay);
        mapController.showItem(gpsCursor);
        mapController.markInitialized();
        if (startGpsOnInit && !aplicacion.settings.gpsActive) enableGpsTrackingOnly();
        Intent intent = getIntent();
        if (intent != null) {
            handleNewIntent(intent);
        }
        // A result that arrived while starting is handled now.
        if (pendingIndex != -1) {
            int request = pendingIndex;
            pendingIndex = -1;
            onActivityResult(request, lastKnownFix, pendingIntent);
            pendingIntent = null;
        }
        if (freshStart && pendingWelcomeCheck && ProfileUtils.getDefaultPrefs().getBoolean("ft_tuto", true)) {
            pendingWelcomeCheck = false;
            ProfileUtils.getDefaultEditor().putBoolean("ft_tuto", false).apply();
            showTutorial();
        }
        supportInvalidateOptionsMenu();
        // Reached after the start's wait, the screen is resumed already: its onResume ran before
        // the map was ready and left out this refresh.
        if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            refreshMapState();
            if (drawerHelper2 != null) drawerHelper2.onResume();
        }
    }

    /**
     * Every way the screen is asked to load something: route/track/waypoint extras, a waypoint
     * id, points handed over by other screens, and files or links opened with the app.
     */
    public final void handleNewIntent(Intent intent) {
        Location start = handleLoadIntent(intent);
        if (start != null) mapController.centerOn(start.getLatitude(), start.getLongitude());
        loadWaypointFromIntent(intent);
        handleIncomingIntent(intent);
        String action = intent.getAction();
        if ("com.oruxmaps.VIEW_MAP_WPT".equals(action) || "com.oruxmaps.NAV_TO_WPT".equals(action)) {
            long poiId = intent.getLongExtra("poiid", -1L);
            long trackId = intent.getLongExtra("poiidtrack", -1L);
            if (poiId > -1L) {
                if ("com.oruxmaps.NAV_TO_WPT".equals(action)) {
                    Waypoint wpt = routeManager2.findWaypoint(poiId, trackId);
                    if (wpt != null) dispatchCommand(134, wpt);
                    else centerOnWaypoint(poiId, trackId);
                } else {
                    centerOnWaypoint(poiId, trackId);
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // several shared files: every stream, clip item or data URI is read as a track
            IntentUris shared = new IntentUris(intent);
            if (shared.uris != null) loadUrisAsync(shared.uris, shared.mimeTypes, intent.getBooleanExtra("overlay", false));
        } else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getData();
            if (uri == null) uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null && !intent.getBooleanExtra("weakup", false)) {
                IntentImporter.handleDeepLink(this, intent, intent.getType(), uri);
            }
        }
        // Handled once: a recreated screen must not load it again.
        setIntent(new Intent(Intent.ACTION_MAIN));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (backPressedOnce) handleNewIntent(intent);
        else setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapController != null) mapController.resume();
        onStartActions();
    }

    @Override
    public void onPause() {
        // Saves the map and position shown for the next start.
        if (mapController != null) mapController.pause();
        stopTimers();
        releaseWakeLock();
        LightSensorMonitor.getInstance().stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapController != null && backPressedOnce) releaseResources();
        subscriptions.dispose();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoUri != null) outState.putSerializable("photoUriS", photoUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) return;
        if (pendingPermissionAction != null) {
            Runnable action = pendingPermissionAction;
            pendingPermissionAction = null;
            action.run();
        } else if (requestCode == PER_REQ_BLUETOOTH && activeMapMode != 1) {
            ensureBluetooth(activeMapMode);
        } else if (gpsStartPending) {
            startGps(pendingGpsMode, false);
        }
    }

    @Override
    public void onBackPressed() {
        if (closeDrawers()) return;
        if (activeTool != null) {
            hideMapPanels();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastBackPress > 2000L) {
            lastBackPress = now;
            safeToast(R.string.exit2, 4);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Asks for the location permission and keeps the action to run once it is granted.
     */
    public final void runWhenPermitted(Runnable action) {
        pendingPermissionAction = action;
        ActivityNav.requestPermission(this, true, "android.permission.ACCESS_FINE_LOCATION", R.string.perm_gps, 14);
    }

    /**
     * Explains why location is needed in the background; the action runs only when accepted.
     */
    public final void showBackgroundWarning(Runnable onAccept) {
        new DialogWrapper.DialogBuilder(this).setMessage(R.string.perm_gps_bk)
                .setPositiveButton(R.string.ok, (dialog, which) -> onAccept.run())
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Accepted background warning: tracking starts without asking again from the local dialog.
     */
    public final void applyFlags(boolean logOnly) {
        if (hasLocationPermission(false)) enableGpsTracking(logOnly, false);
        else runWhenPermitted(() -> enableGpsTracking(logOnly, false));
    }

    public final void onBackgroundWarningAccepted() {
        if (hasLocationPermission(true)) toggleRecording(false);
        else runWhenPermitted(() -> toggleRecording(false));
    }

    /**
     * True when the device location provider is on. When it is off and ask is set, the user is
     * sent to the location settings; report shows the toast.
     */
    public final boolean checkGpsProvider(boolean ask, boolean report) {
        android.location.LocationManager lm = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = lm == null || lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || aplicacion.settings.gpsDeviceSelected;
        if (!enabled) {
            if (report) safeToast(R.string.error_gps_no_enabled, 3);
            if (ask) openLocationSettings();
            else dispatchCommand(118);
        }
        return enabled;
    }

    public final void saveTrackAsync(Track track) {
        TrackDbOps.saveOrInsertTrack(track);
    }

    /**
     * Stops the GPS: logging must already be off. The cursor and the wake lock go with it.
     */
    public final void stopTracking() {
        // mode 0: the GPS stops too (nothing is being recorded here)
        routeManager.stopRecording(0, uiHandler, false);
        routeManager.stopGpsService();
        gpsCursor.setDrawing(false);
        releaseWakeLock();
        refreshAll();
        refreshDashboard(true);
        redrawMap();
    }

    public final void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Pauses or resumes the storing of points while the GPS keeps running.
     */
    public final void setLocationLogging(boolean enabled) {
        routeManager.loggingPaused = !enabled;
        if (enabled) routeManager.resume();
        else routeManager.pause();
        safeToast(enabled ? R.string.logging_resumed : R.string.logging_paused, 4);
        refreshAll();
    }

    /**
     * Empties the recorded track, after the user confirmed it.
     */
    public final void clearTrack() {
        routeManager.createNewTrack();
        redrawMap();
        refreshAll();
        refreshDashboard(false);
    }

    /**
     * Resumes recording on a stored track.
     */
    public final void continueTrack(long trackId) {
        if (trackId < 0L) return;
        if (aplicacion.settings.recording) {
            safeToast(R.string.err_stop_rec, 3);
            return;
        }
        routeManager.loadTrackById(trackId);
        startGps(1, true);
    }

    public final void loadTrackInBackground(long trackId) {
        Track track = TrackDbOps.loadTrack(trackId, true, true, false);
        runOnUiThread(() -> {
            dismissProgressDialog();
            if (track == null) safeToast(R.string.msg_trck_ko, 3);
            else onTrackLoaded(track);
        });
    }

    /**
     * Results of the track and waypoint lists: what to load, and how.
     */
    public final void handleResult(int resultCode, Intent data) {
        switch (resultCode) {
            case 363:
                loadTrackById(data.getLongExtra("track", -1L));
                break;
            case 364:
                loadTracksById(new long[]{data.getLongExtra("route", -1L)}, false, false);
                break;
            case 365:
                loadTracksById(new long[]{data.getLongExtra("overlay", -1L)}, false, true);
                break;
            case 388:
                routeManager.startMockTrack(data.getLongExtra("mocks", -1L), null);
                refreshAll();
                break;
            case 33633:
            case 33634: {
                long[] ids = data.getLongArrayExtra("tracks");
                if (ids != null) loadTracksById(ids, false, resultCode == 33634);
                break;
            }
            case 636:
            case 696:
                loadWaypointsByIds(data.getLongArrayExtra("wpts"), false, data.getBooleanExtra("asoverlay", false));
                break;
            case 575:
            case 686:
                loadWaypointsByIds(data.getLongArrayExtra("ruta"), true, false);
                break;
            default:
                handleLoadIntent(data);
                break;
        }
    }

    /**
     * Centres on the selected waypoint of the current route, falling back to the waypoint being
     * navigated to.
     */
    public final void centerOnSelectedWaypoint() {
        Waypoint wpt = selectedPoint;
        if (wpt == null) wpt = routeManager2.getCurrentWpt();
        if (wpt != null) {
            setFollowGps(this, false);
            mapController.centerOn(wpt.latitude, wpt.longitude);
            updateCoordinates();
        }
    }

    /**
     * Shows the whole current route: centred on its start, or its end when it has no start.
     */
    public final void zoomToRoute() {
        Track route = routeManager2.getCurrentRoute();
        if (route == null) return;
        GeoPoint point = route.getFirstPoint();
        if (point == null) point = route.getLastPoint();
        if (point != null) {
            setFollowGps(this, false);
            mapController.centerOn(point.latitude, point.longitude);
            redrawMap();
        }
    }

    /**
     * A new waypoint at the given place: the creation screen opens there for the current track,
     * and its result (request 9) loads the saved waypoint onto the map. A type picked in the type
     * dialog adds the waypoint at once with that type, used once.
     */
    public final void createWaypointAt(Location location, float altitude) {
        if (pendingWaypointType < 0) {
            Track current = routeManager.getCurrentTrack();
            Intent intent = new Intent(this, ActivityWptCreation.class);
            intent.putExtra("track_id", current.dbId);
            intent.putExtra("lat", location.getLatitude());
            intent.putExtra("lon", location.getLongitude());
            intent.putExtra("index", current.getWaypoints().size() + 1);
            // An altitude of -9999 or lower means unknown and is not passed on.
            if (altitude > -9999f) intent.putExtra("alt", altitude);
            startActivityForResult(intent, 9);
            return;
        }
        Waypoint wpt = new Waypoint(null, 0, 0, location.getLongitude(), location.getLatitude(), altitude, new Date(), 0, "", "", "");
        if (pendingWaypointType >= 0) {
            wpt.type = pendingWaypointType;
            pendingWaypointType = -1;
        }
        routeManager.addWaypoint(wpt);
        safeToast(R.string.wpt_added, 4);
        redrawMap();
        refreshAll();
    }

    public final void setLocationWithAccuracy(Location centre, float altitude) {
        createWaypointAt(centre, altitude);
    }

    public final void setLocationWithAltitude(Location gpsLocation) {
        createWaypointAt(gpsLocation, (float) gpsLocation.getAltitude());
    }

    /**
     * Puts a waypoint list on the map, centred on the first one.
     */
    public final void displayWaypoints(List waypoints, boolean center, boolean refresh) {
        if (waypoints == null || waypoints.isEmpty()) return;
        int added = addOverlayWaypoints(waypoints);
        if (center) {
            Waypoint first = (Waypoint) waypoints.get(0);
            setFollowGps(this, false);
            mapController.centerOn(first.latitude, first.longitude);
        }
        if (refresh) {
            redrawMap();
            refreshAll();
        }
        safeToast(added > 0 ? R.string.msg_wpts_ok : R.string.msg_wpts_ko, 1);
    }

    public final void navigateToWaypoint(Track track, Waypoint waypoint, boolean startNavigation) {
        applyModeAction(MapAction.STOP_ALL_MODES);
        routeManager2.startWptNav(track, waypoint);
        if (startNavigation && !aplicacion.settings.gpsActive) enableGpsTrackingOnly();
        applyModeAction(MapAction.SWITCH_WPT_NAV_CURRENT);
        mapController.centerOn(waypoint.latitude, waypoint.longitude);
    }

    public final void goToWaypoint(Waypoint waypoint, boolean showInfo, boolean centerMap) {
        if (centerMap) {
            setFollowGps(this, false);
            mapController.centerOn(waypoint.latitude, waypoint.longitude);
        }
        routeManager2.addWaypoint(waypoint);
        if (showInfo) showPointOnMap(waypoint.getName(), waypoint.latitude, waypoint.longitude);
        redrawMap();
    }

    /**
     * Marks a searched place on the map and centres on it.
     */
    /**
     * Waypoints shown as an overlay of their own; returns how many were taken.
     */
    public final int addOverlayWaypoints(List waypoints) {
        Track track = new Track();
        int added = 0;
        for (Object w : waypoints) if (track.addWaypoint((Waypoint) w, true)) added++;
        if (added > 0) routeManager3.addTrack(track, true, false, true);
        return added;
    }

    public final void showPointOnMap(String name, double lat, double lon) {
        Waypoint wpt = new Waypoint(null, 0, 0, lon, lat, 0.0F, new Date(), 0, name == null ? "" : name, "", "");
        wpt.markerType = Waypoint.OVERLAY.NORMAL;
        addOverlayWaypoints(Collections.singletonList(wpt));
        setFollowGps(this, false);
        mapController.centerOn(lat, lon);
        redrawMap();
    }

    public final void selectWaypoint(Waypoint waypoint, boolean focus, boolean openPanel) {
        startEditingWaypoint(waypoint, focus, openPanel);
    }

    public final void focusWaypoint(Waypoint waypoint) {
        setFollowGps(this, false);
        mapController.centerOn(waypoint.latitude, waypoint.longitude);
        drawingLayer.setPoint(waypoint);
        updateCoordinates();
    }

    public final void showWaypointOfTrack(Track track, Waypoint waypoint, boolean center) {
        if (track != null) routeManager2.setCurrentRoute(track);
        if (center) focusWaypoint(waypoint);
        redrawMap();
    }

    /**
     * Opens the waypoint panel of the selected waypoint; index -1 keeps the selected one.
     */
    public final void openWaypointPanel(boolean open, int index) {
        if (index > -1) centerOnTrackPoint(index);
        Waypoint wpt = selectedPoint;
        if (wpt == null) return;
        if (open) {
            Intent intent = new Intent(this, ActivityWptCreation.class);
            intent.putExtra("poi_id", wpt.id);
            startActivityForResult(intent, 9);
        } else {
            showPointOnMap(wpt.getName(), wpt.latitude, wpt.longitude);
        }
    }

    public final void showSegments(List segments, boolean center, boolean select) {
        if (segments == null || segments.isEmpty()) return;
        Track track = new Track();
        track.addSegments((List<TrackPath>) segments);
        routeManager3.addTrack(track, true, false, true);
        if (center) {
            GeoPoint start = track.getFirstPoint();
            if (start != null) mapController.centerOn(start.latitude, start.longitude);
        }
        redrawMap();
    }

    /**
     * Only waypoints the user may move: stored ones that are not part of a locked overlay.
     */
    public final boolean isSelectable(Waypoint waypoint) {
        return waypoint.markerType != Waypoint.OVERLAY.NORMAL || isStoredWaypoint(waypoint);
    }

    public final void releaseOverlay() {
        currentWaypoint2 = null;
        gpsActive = false;
        redrawMap();
    }

    /**
     * Cancelled move: the waypoint goes back where it was, using the geometry it was moved with.
     */
    public final void restoreWaypointPosition(MapGeometry geometry) {
        if (currentWaypoint2 == null) return;
        geometry.pixelToLatLon((int) lastValue, (int) latitude, doubleBuffer);
        currentWaypoint2.latitude = doubleBuffer[0];
        currentWaypoint2.longitude = doubleBuffer[1];
        if (currentWaypoint2.id >= 0) TrackRepository.updateAsync(currentWaypoint2);
        releaseOverlay();
    }

    public final void onDeleteConfirmed(Waypoint info, DialogInterface dialog, int which) {
        deleteWaypointConfirmed(info, dialog, which);
    }

    public final void onRemoveConfirmed(Waypoint info, DialogInterface dialog, int which) {
        removeWaypointConfirmed(info, dialog, which);
    }

    public final void onExportToFile(Waypoint info, DialogInterface dialog, int which) {
        exportWaypointTrack(info, dialog, which);
    }

    public final void onExportToDb(Waypoint info, DialogInterface dialog, int which) {
        saveTrackFromWaypoint(info, dialog, which);
    }

    /**
     * The loaded waypoint joins the recorded track.
     */
    public final void convertToTrack(Waypoint waypoint) {
        trackLogger.saveWaypoint(waypoint, true);
        mapController.centerOn(waypoint.latitude, waypoint.longitude);
        refreshAll();
    }

    /**
     * The loaded waypoint joins the current route.
     */
    public final void convertToRoute(Waypoint waypoint) {
        routeManager2.addWaypointToCurrentRoute(waypoint);
        if (waypoint.trackId > -1) TrackRepository.updateAsync(waypoint);
        mapController.centerOn(waypoint.latitude, waypoint.longitude);
        refreshAll();
    }

    public final void onWaypointsAdded(boolean center, int added) {
        if (added > 0) {
            redrawMap();
            refreshAll();
        }
    }

    public static void onWaypointsAdded(ActivityMap2 map, boolean center, int added) {
        map.onWaypointsAdded(center, added);
    }

    /**
     * Options after a route was loaded: follow it, navigate its waypoints, or nothing.
     */
    public static void showNavigationOptions(ActivityMap2 map, int what) {
        map.showLoadRouteDialog(what == 1);
    }

    public static Object getMapHolder(ActivityMap2 map) {
        return map.activeTool;
    }

    public static OverlayLayer getTrackingService(ActivityMap2 map) {
        return map.routeManager3;
    }

    public static RouteTracker getOverlayManager(ActivityMap2 map) {
        return map.routeManager2;
    }

    public static void setGpsFlag(ActivityMap2 map, boolean value) {
        map.backPressedOnce = value;
    }

    public static void setSideDrawerPanel(ActivityMap2 map, StatsDrawerPanel panel) {
        map.sideDrawerPanel = map.drawerHelper2 = map.statsPanel = panel;
    }

    public static void setDashboardChanged(ActivityMap2 map, boolean changed) {
        if (changed) {
            DashboardManager.saveItems(map.dashboardItems);
            map.refreshDashboard(true);
        }
    }

    /**
     * After the service connected: the trackers it runs are bound to this screen again.
     */
    public static void attachService(ActivityMap2 map) {
        map.routeManager = map.manager = map.trackLogger = TrackLogger.getInstance();
        map.routeManager2 = map.rutaController = map.routeTracker = RouteTracker.getInstance();
    }

    public final void refreshService() {
        refreshDashboard(true);
        refreshAll();
        redrawMap();
    }

    /**
     * Following the GPS was switched back on: the cursor is drawn centred again.
     */
    public static void centerOnGps(ActivityMap2 map) {
        map.userMovedMap = false;
        map.autoFollow = true;
        map.redrawMap();
    }

    public static void updateTrackingState(ActivityMap2 map, boolean userMoved) {
        map.userMovedMap = userMoved;
        map.lastUserInteraction = System.currentTimeMillis();
    }

    public final boolean isAutoCentered() {
        return followGps;
    }

    /**
     * Stops or restarts following the GPS. When stopped by the user, the centre button shows and
     * following comes back by itself after the tracking delay.
     */
    public final void setAutoCenter(boolean enabled) {
        setFollowGps(this, enabled);
        uiHandler.removeCallbacks(trackingResumeRunnable);
        if (!enabled) {
            lastUserInteraction = System.currentTimeMillis();
            userMovedMap = true;
            if (centerButton != null) centerButton.setVisibility(View.VISIBLE);
            if (trackingDelay > 0) uiHandler.postDelayed(trackingResumeRunnable, trackingDelay);
        }
    }

    public final void onMapMoved() {
        lastUserInteraction = System.currentTimeMillis();
        updateCoordinates();
        updateScaleBar(false);
        if (mapChangeListener != null) mapChangeListener.onMapChanged(null);
    }

    /**
     * Coordinates of the map centre in the format the settings ask for.
     */
    public final void updateCoordinates() {
        if (coordLabel == null || mapController == null) return;
        Location center = mapController.getLocation();
        if (center == null) return;
        String[] text = CoordinateFormatter.formatLocation(center, aplicacion.settings.coordFormat, MapSource.getDefaultConfig(), null);
        if (text != null && text.length > 0) coordLabel.setText(text[0]);
    }

    public final void onLocationUpdated(Location location) {
        lastGpsLocation = location;
        lastFixTime = System.currentTimeMillis();
        updateLocation(location);
    }

    public final void onPositionEvent(LocationEvent event) {
        if (!paused) onLocationUpdated(event.location);
    }

    public final void onStatusBarResized(int width, int height) {
        statusBarHeight = height;
        updateCompassLayout();
    }

    public final void onDownloadProgress(Object progress) {
        if (progress != null && !paused) showProgressMessage(new KeyedEvent(progress.toString()));
    }

    public final void onStatusEvent(Object event) {
        if (!paused) refreshAll();
    }

    public final void onRouteEvent(Object event) {
        if (paused) return;
        refreshDashboard(true);
        updateNavigationPanel();
        redrawMap();
        refreshAll();
    }

    public final void onWaypointEvent(Object event) {
        if (!paused) redrawMap();
    }

    public final void onTrackEvent(Object event) {
        if (!paused) redrawMap();
    }

    public final void onNavigationEvent(Object event) {
        if (!paused) updateNavigationPanel();
    }

    public final void onMapEvent(Object event) {
        if (!paused) redrawMap();
    }

    public final void onAlertEvent(Object event) {
        if (paused || event == null) return;
        VibrationHelper.vibrateWarning();
        safeToast(event.toString(), 3);
    }

    public final void onFriendUpdate(Object update) {
        if (!paused) redrawMap();
    }

    // ======== Screens and features opened from the menus, drawer and buttons ========

    public final void openTracks() {
        Location location = mapController.getLocation();
        Intent intent = new Intent(this, ActivityTracks.class);
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("lon", location.getLongitude());
        startActivityForResult(intent, 8);
    }

    public final void openAbout() {
        startActivity(new Intent(this, ActivityAcercade.class));
    }

    public final void openProfiles() {
        startActivityForResult(new Intent(this, ActivityProfiles.class), 0);
    }

    public final void openCalibration() {
        startActivity(new Intent(this, ActivityCalibrator.class));
    }

    /**
     * Trip computer; full opens it with all its pages, otherwise with the default one.
     */
    public final void startTripComputer(boolean full) {
        Intent intent = new Intent(this, ActivityTripComputerView.class);
        intent.putExtra("full", full);
        startActivity(intent);
    }

    public final void openOfflineMapbox() {
        // The Mapbox offline screen is written in Kotlin, so it is named rather than referenced. It downloads the
        // Mapbox style last shown (the 3D view keeps it).
        startActivity(new Intent().setClassName(this, "com.obdera.oruxmaps.actividades.ActivityMapboxOffline")
                .putExtra("style", ProfileUtils.getDefaultPrefs().getString("mb_prf_3d", "mapbox://styles/mapbox/satellite-v9"))
                .putExtra("style_name", ProfileUtils.getDefaultPrefs().getString("mb_prf_3d_nm", getString(R.string.satellite))));
    }

    /**
     * POI search inside the map's POI file, over the visible area.
     */
    public final void openAreaMap(String poiFile, double minLat, double maxLat, double minLon, double maxLon, boolean single) {
        Location center = mapController.getLocation();
        Intent intent = new Intent(this, ActivitySearchMapsforge.class);
        intent.putExtra("lat", center.getLatitude());
        intent.putExtra("lon", center.getLongitude());
        intent.putExtra("mapsforge_file", poiFile);
        intent.putExtra("minlat", minLat);
        intent.putExtra("maxlat", maxLat);
        intent.putExtra("minlon", minLon);
        intent.putExtra("maxlon", maxLon);
        intent.putExtra("single", single);
        startActivityForResult(intent, 71);
    }

    /**
     * 3D view of the map centre on the Mapbox terrain.
     */
    public final void open3DMap() {
        // The same gate as the track screen's 3D view: an edition with 3D and a gold subscription.
        if (!BuildFlags.has3d || !unnamed.SubscriptionUtil.hasGoldSubscription() && !BuildFlags.isDebug) { safeToast(R.string.tresde_view23_sum, 3); return; }
        Location center = mapController.getLocation();
        Intent intent = new Intent(this, Activity3DMapbox.class);
        intent.putExtra("lat", center.getLatitude());
        intent.putExtra("lon", center.getLongitude());
        intent.putExtra("lvl", (int) mapController.getZoom());
        Track route = routeManager2.getCurrentRoute();
        if (route != null) intent.putExtra("tkid", route.dbId);
        startActivity(intent);
    }

    /**
     * The user's own profile when signed in, otherwise the sign-in screen.
     */
    public final void openMyProfile() {
        if (Aplicacion.instance.hasCredentials()) {
            startActivityForResult(new Intent(this, ActivityMiPerfil.class), 68);
        } else {
            startActivityForResult(new Intent(this, ActivityLogin.class), 68);
        }
    }

    /**
     * Settings: the root list, or the section named by its action (com.oruxmaps.prefs.PREFS_n),
     * opened on its nested screen of the given key.
     */
    public final void openPreferences(String section, String key) {
        Intent intent = new Intent(this, ActivityPreferencesXML2.class);
        if (section != null) intent.setAction(section);
        if (key != null) intent.putExtra("prefScreen", key);
        startActivityForResult(intent, 0);
    }

    public final void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + ": market://details?id=" + getPackageName());
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception ignored) {
        }
    }

    public final void shareLocation(double lat, double lon) {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        String[] text = CoordinateFormatter.formatLocation(location, aplicacion.settings.coordFormat, MapSource.getDefaultConfig(), null);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, (text != null && text.length > 0 ? text[0] + "\n" : "") + "geo:" + lat + "," + lon);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception ignored) {
        }
    }

    public final void openLocationInApp(double lat, double lon) {
        if (!openUrl2("geo:" + lat + "," + lon + "?q=" + lat + "," + lon)) {
            safeToast(R.string.no_app, 3);
        }
    }

    /**
     * Share of the current map: the centre with the visible bounds.
     */
    public final void showMapInfo() {
        if (mapController == null || mapController.getMapSource() == null) return;
        Location center = mapController.getLocation();
        MapSource source = mapController.getProvider();
        new ShareMapDialog().showDialog(this, source != null ? source.getName() : "", "", center, null,
                mapController.getViewBounds(), mapController.getMapSource().tileId);
    }

    /**
     * Map screen captured and handed to the share dialog; rendering and the grid come back after.
     */
    public final void captureAndShare(View mapView, View container, String[] titles, String[] coords) {
        try {
            captureMapScreenshot(mapView, container, titles, coords);
        } finally {
            gridOverlay.setDrawing(true);
            mapController.resume();
        }
    }

    public final void openOverlaySearch() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.search).setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String query = input.getText().toString().trim();
                    if (!query.isEmpty()) {
                        startSearch();
                        aplicacion.getWorkerPool().execute(() -> searchAsync(query));
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Address search with the public geocoder, whatever the current map is.
     */
    public final void openOsmSearch() {
        Location loc = mapController.getLocation();
        GeocoderSearchDialog.showSearchDialog(this, null, loc.getLatitude(), loc.getLongitude(), false);
    }

    /**
     * Feature information of the online layer on screen, at the map centre.
     */
    public final void pickWmsLayer() {
        MapSource source = mapController.getProvider();
        if (source instanceof OnlineMapSource) {
            showPlaceAtCurrentLocation((OnlineMapSource) source);
        } else {
            safeToast(R.string.not_allowed_here, 3);
        }
    }

    /**
     * Same as pickWmsLayer, at the GPS position instead of the map centre.
     */
    public final void requestLocation() {
        MapSource source = mapController.getProvider();
        Location location = aplicacion.settings.gpsActive ? routeManager.getCurrentLocation() : null;
        if (location == null) {
            safeToast(R.string.err_no_loc2, 2);
        } else if (source instanceof OnlineMapSource) {
            searchAddress((OnlineMapSource) source, location.getLatitude(), location.getLongitude(), true);
        } else {
            safeToast(R.string.not_allowed_here, 3);
        }
    }

    /**
     * Address of a point, looked up off the UI thread and shown with the place on the map.
     */
    public final void searchAddress(OnlineMapSource source, double lat, double lon, boolean showPoint) {
        safeToast(R.string.searching, 4);
        aplicacion.getWorkerPool().execute(() -> {
            String text = null;
            try {
                List<android.location.Address> found = new GeocoderProvider().reverseLookup(lat, lon);
                if (found != null && !found.isEmpty()) {
                    android.location.Address address = found.get(0);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (i > 0) sb.append('\n');
                        sb.append(address.getAddressLine(i));
                    }
                    text = sb.toString();
                }
            } catch (Exception ignored) {
            }
            String message = text != null ? text : getString(R.string.no_results);
            runOnUiThread(() -> showSearchResultDialog(showPoint, lat, lon, message, null));
        });
    }

    public final void searchAddressDefault(OnlineMapSource source, double lat, double lon) {
        searchAddress(source, lat, lon, true);
    }

    /**
     * Search hits, one line each; picking one goes to it.
     */
    public final void showSearchResults(ArrayList results, boolean center, boolean select) {
        if (results == null || results.isEmpty()) {
            safeToast(R.string.no_results, 3);
            return;
        }
        String[] names = new String[results.size()];
        for (int i = 0; i < names.length; i++) names[i] = ((Waypoint) results.get(i)).getName();
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.search)
                .setItems(names, (dialog, which) -> {
                    Waypoint wpt = (Waypoint) results.get(which);
                    if (select) selectWaypoint(wpt, true, false);
                    else goToWaypoint(wpt, false, center);
                }).show();
    }

    /**
     * Server route search; it needs an account.
     */
    public final void openOruxSearch() {
        if (!Aplicacion.instance.hasCredentials()) {
            aplicacion.showToastResource(R.string.no_registrado, 1, 2);
            openMyProfile();
            return;
        }
        Location center = mapController.getLocation();
        Intent intent = new Intent(this, ActivityDownloadTracks.class);
        intent.putExtra("lat", center.getLatitude());
        intent.putExtra("lon", center.getLongitude());
        startActivityForResult(intent, 8);
    }

    /**
     * Route planner; mode 0 starts a new plan, any other mode continues the current one.
     */
    public final void openPlanner(int mode) {
        if (mode == 0) openRouteCreator();
        else showRouteCreator(true, false);
    }

    /**
     * A route from the planner was accepted: it becomes the route on the map and, when asked,
     * the GPS starts to follow it.
     */
    public final void handleComputedRoute(boolean onlySearch, boolean startGps, BottomSheetPanel panel, boolean accepted) {
        if (accepted && !onlySearch && routeManager2.getCurrentRoute() != null) {
            startRouteNavigation(true, -1);
            if (startGps && !aplicacion.settings.gpsActive) enableGpsTrackingOnly();
        }
        onVisibilityChanged(panel, accepted);
    }

    public final void onLayerSelected(float radius, boolean useCurvature) {
        runRouteTask(radius, useCurvature);
    }

    /**
     * The viewshed panel closed: when accepted, the viewshed is computed for its perimeter and
     * switch.
     */
    public final void onViewshedToolClosed(BottomSheetPanel panel, boolean accepted) {
        if (accepted) {
            ViewshedTool tool = (ViewshedTool) panel;
            onLayerSelected(tool.getDistance(), tool.isNonVisible());
        }
        onVisibilityChanged(panel, accepted);
    }

    public final void reverseRoute() {
        if (routeManager2.getCurrentRoute() == null) {
            safeToast(R.string.msg_ruta_ko, 3);
            return;
        }
        applyModeAction(MapAction.REVERSE_ROUTE);
        safeToast(R.string.done, 4);
    }

    public final void toggleRouteAlarm() {
        AppSettings prefs = aplicacion.settings;
        if (!prefs.followingRoute) {
            safeToast(R.string.not_allowed_here, 3);
            return;
        }
        applyModeAction(prefs.farAlertActive ? MapAction.ROUTE_ALARM_OFF : MapAction.ROUTE_ALARM_ON);
    }

    /**
     * Brings the route timing in step with the current position again.
     */
    public final void syncCompetitor() {
        routeManager2.refreshTrackerState();
        refreshDashboard(false);
        safeToast(R.string.done, 4);
    }

    /**
     * Shows or hides the loaded routes.
     */
    public final void hideRoute() {
        routeHidden = !routeHidden;
        if (routeHidden) routeManager2.stopDisplay();
        else routeManager2.refreshMap();
        redrawMap();
        refreshAll();
    }

    public boolean routeHidden;

    /**
     * Shows or hides the waypoints of the route, the overlays or the recorded track.
     */
    public final void hideWaypoints(boolean route, boolean overlays, boolean track) {
        if (route) routeWptsHidden = hideOverlay(routeManager2.getOverlay(), routeWptsHidden);
        if (overlays) overlayWptsHidden = hideOverlay(routeManager3.getOverlay(), overlayWptsHidden);
        if (track) trackHidden = hideOverlay(((BaseLogger) routeManager).getOverlay(), trackHidden);
        redrawMap();
        refreshAll();
    }

    public boolean routeWptsHidden, overlayWptsHidden, trackHidden;

    /**
     * Toggles drawing of a layer; returns whether it is now hidden.
     */
    public static boolean hideOverlay(MapOverlay overlay, boolean hidden) {
        if (overlay != null) overlay.setDrawing(hidden);
        return !hidden;
    }

    /**
     * Shows or hides every overlay.
     */
    public final void hideOverlays() {
        overlaysHidden = !overlaysHidden;
        if (overlaysHidden) routeManager3.pause();
        else routeManager3.resume();
        safeToast(overlaysHidden ? R.string.overlays_hidden : R.string.overlays_shown, 4);
        redrawMap();
    }

    public boolean overlaysHidden;

    /**
     * Map layers change (DEM shading, slopes, contours...): the map is drawn again, reloading
     * its tiles when asked.
     */
    public final void toggleRoute(boolean reload) {
        if (reload) mapController.reloadTiles();
        redrawMap();
        refreshAll();
    }

    /**
     * Hill shading over the map; it needs DEM data to be turned on.
     */
    public final void toggleReliefMap() {
        AppSettings settings = aplicacion.settings;
        if (!settings.shadowsOn && hasNoElevationData()) {
            closeDrawers();
            dispatchCommand(110);
            return;
        }
        settings.shadowsOn = !settings.shadowsOn;
        ProfileUtils.getProfilePrefs(settings.profileName).edit().putBoolean("hill_shadows", settings.shadowsOn).apply();
        toggleRoute(true);
    }

    public final void toggleSlopes() {
        AppSettings settings = aplicacion.settings;
        if (!settings.slopesOver && hasNoElevationData()) {
            closeDrawers();
            dispatchCommand(110);
            return;
        }
        settings.slopesOver = !settings.slopesOver;
        ProfileUtils.getProfilePrefs(settings.profileName).edit().putBoolean("slopes_over", settings.slopesOver).apply();
        toggleRoute(true);
    }

    public final void addReliefLayer() {
        AppSettings settings = aplicacion.settings;
        if (!settings.reliefOver && hasNoElevationData()) {
            closeDrawers();
            dispatchCommand(110);
            return;
        }
        settings.reliefOver = !settings.reliefOver;
        ProfileUtils.getProfilePrefs(settings.profileName).edit().putBoolean("relief_over", settings.reliefOver).apply();
        toggleRoute(true);
    }

    public final void enableContours() {
        aplicacion.settings.contoursEnabled = true;
        ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putBoolean("mf_contours", true).apply();
        toggleRoute(true);
    }

    /**
     * Coordinate grid (utm false) or UTM grid (utm true) over the map.
     */
    public final void toggleGrid(boolean utm) {
        boolean enabled = utm ? GridOverlay.isUtmGridEnabled(cacheLoader) : GridOverlay.isGridEnabled(cacheLoader);
        if (utm) cacheLoader.toggleUtmGrid();
        else cacheLoader.toggleGrid();
        ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putBoolean(utm ? "grid_utm" : "grid", !enabled).apply();
        redrawMap();
        refreshAll();
    }

    public final boolean isGridShown() {
        return cacheLoader != null && GridOverlay.isGridEnabled(cacheLoader);
    }

    public final boolean isUtmGridShown() {
        return cacheLoader != null && GridOverlay.isUtmGridEnabled(cacheLoader);
    }

    public final boolean isMapIndexShown() {
        return drawTool != null && drawTool.isDrawing() && drawTool.mode == 0;
    }

    public final boolean isDemIndexShown() {
        return drawTool != null && drawTool.isDrawing() && drawTool.mode == 1;
    }

    /**
     * The vector (VTM) renderer can be used on this device and build.
     */
    public final boolean isVtmEnabled() {
        return !BuildFlags.restricted && MapStyleManager.list(false, true).length > 0;
    }

    public final boolean isMbPanelVisible() {
        return activeNavigator instanceof MapboxLayerController;
    }

    public final boolean hasMbLayer() {
        return activeNavigator instanceof MapboxLayerController && !((MapboxLayerController) activeNavigator).getLayers().isEmpty();
    }

    public final MapController getMapController() {
        return mapController;
    }

    /**
     * Locks or unlocks downloading of online map tiles.
     */
    public final void toggleMapLock() {
        OnlineMapSource.setOfflineMode(!OnlineMapSource.isOfflineMode());
        safeToast(OnlineMapSource.isOfflineMode() ? R.string.qa_twk_unlock : R.string.qa_twk_lock, 4);
        refreshAll();
    }

    /**
     * Datum of the current map, picked from the known ones.
     */
    public final void showDatumDialog() {
        final Datum[] datums = DatumRegistry.getDatums();
        String[] names = new String[datums.length];
        for (int i = 0; i < datums.length; i++) names[i] = datums[i].name;
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.datum)
                .setItems(names, (dialog, which) -> onDatumSelected(datums, dialog, which))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Default map mode for this profile (normal, compass, course, track-up).
     */
    public final void showMapModeDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.map_mode)
                .setSingleChoiceItems(new String[]{getString(R.string.map_mode_normal), getString(R.string.map_mode_compass),
                        getString(R.string.map_mode_course), getString(R.string.map_mode_track)}, currentMode,
                        (dialog, which) -> {
                            setDefaultMapMode(dialog, which);
                            dialog.dismiss();
                        })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Next rotation mode: north up, compass, course, track up, then north up again.
     */
    public final void cycleOrientation() {
        int next = (viewMode + 1) % 4;
        exitCurrentMapMode();
        applyMapMode(next);
        safeToast(next == 0 ? R.string.map_mode_normal : next == 1 ? R.string.map_mode_compass
                : next == 2 ? R.string.map_mode_course : R.string.map_mode_track, 4);
    }

    /**
     * Map mode 1 follows the compass, 2 the course and 3 keeps the track up; 0 is north up.
     */
    public final void applyMapMode(int mode) {
        mapModeOneActive = mode == 1;
        mapModeTwoActive = mode == 2;
        mapModeThreeActive = mode == 3;
        setViewMode(mode);
        refreshAll();
    }

    public final void exitMapModeOne() {
        mapModeOneActive = false;
        trackingRotation = autoScrolling = false;
        CompassTracker.getInstance().removeListener(this);
        resetMapRotation();
    }

    public final void exitMapModeTwo() {
        mapModeTwoActive = false;
        bearingFollowMode = false;
        resetMapRotation();
    }

    public final void exitMapModeThree() {
        mapModeThreeActive = false;
        mapCentered = false;
        resetMapRotation();
    }

    /**
     * switchMode's answer: true leaves the current mode, false applies the selected one.
     */
    public final void applyMode(boolean leave) {
        if (leave) exitCurrentMapMode();
        else applyMapMode(mapMode);
    }

    /**
     * The map follows the GPS, or stays where the user leaves it.
     */
    public final void toggleMode() {
        autoFollow = !autoFollow;
        safeToast(autoFollow ? R.string.qa_move_gps : R.string.qa_no_move_gps, 4);
        if (autoFollow && lastLocation != null) mapController.centerOn(lastLocation.getLatitude(), lastLocation.getLongitude());
        refreshAll();
    }

    public final void toggleMeasure() {
        if (measuring) {
            measuring = false;
            hideMapPanels();
            redrawMap();
        } else {
            measuring = true;
            openMeasureTool();
        }
    }

    /**
     * Settings of the map in use: the maps section of the preferences.
     */
    public final void toggleMapLayer() {
        openMapPreferences();
    }

    public final void showRoutesSheet() {
        showTweakRoutes(true);
    }

    public final void showMapSheet() {
        showTweakRoutes(false);
    }

    /**
     * Colours, widths and visibility of the loaded routes (routes) or of the recorded track.
     */
    public final void showTweakRoutes(boolean routes) {
        TweakRoutesDialog dialog = new TweakRoutesDialog();
        Bundle args = new Bundle();
        args.putBoolean("routes", routes);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "tweak_routes");
    }

    /**
     * Overlay manager: visibility and order of the loaded overlays.
     */
    public final void tweakOverlay() {
        new OverlayTweakFragment().show(getSupportFragmentManager(), "tweak_overlays");
    }

    public final void showOverlayDialog() {
        tweakOverlay();
    }

    /**
     * Transparency of overlays and tracks over the map.
     */
    public final void tweakOverlays() {
        TweakDialogs.showAlphaTweakDialog(this, mapController, new MapSource.MapType[0],
                new String[]{"alpha_over", "alpha_tracks"}, new float[]{1.0F, 1.0F}, true);
    }

    /**
     * A layer from the online maps over the Mapbox map.
     */
    public final void pickOverlays() {
        if (!(activeNavigator instanceof MapboxLayerController)) {
            safeToast(R.string.not_allowed_here, 3);
            return;
        }
        final OnlineMapSource[] maps = aplicacion.logger.getOnlineMaps().toArray(newOnlineMapSourceArray(0));
        String[] names = new String[maps.length];
        for (int i = 0; i < maps.length; i++) names[i] = maps[i].getName();
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.qa_add_mb_layer)
                .setItems(names, (dialog, which) -> addSelectedLayer(maps, dialog, which))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Transparency of the layers over the Mapbox map.
     */
    public final void tweakMapboxLayer() {
        if (!hasMbLayer()) return;
        TweakDialogs.showAlphaTweakDialog(this, mapController, new MapSource.MapType[]{MapSource.MapType.MAPBOX_MBTILES},
                new String[]{"alpha_mb_layer"}, new float[]{1.0F}, true);
    }

    /**
     * File picker for tracks, routes or overlays; the answer comes back to onActivityResult with
     * the same request code (3 route, 4 overlay, 94 simulation).
     */
    public final void chooseFiles(int requestCode, boolean multiple) {
        if (aplicacion.isStorageMigrationNeeded()) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            startActivityForResult(intent, requestCode);
        } else {
            String dir = ProfileUtils.getDefaultPrefs().getString(requestCode == 3 ? "dir_gpx" : "dir_gpx_o", aplicacion.settings.gpxDir);
            Intent intent = new Intent(this, group.pals.android.lib.ui.filechooser.FileChooserActivity.class);
            intent.putExtra("multi_selection", multiple);
            intent.putExtra("rootpath", (android.os.Parcelable) new LocalFile(dir));
            intent.putExtra("regex_filename_filter", "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson)$");
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Loads files as overlays (asOverlay) or as routes.
     */
    public final void loadOverlay(boolean asOverlay, boolean single) {
        chooseFiles(asOverlay ? 4 : 3, !single);
    }

    /**
     * Simulated GPS from a track file.
     */
    public final void startLocationMode(boolean multiple, boolean fromFile) {
        chooseFiles(LOAD_SIMULATION, multiple);
    }

    public final void loadFiles(List paths, boolean share, boolean create) {
        loadPathsAsync((String[]) paths.toArray(new String[0]), share, create);
    }

    /**
     * Every track file in the given folders, loaded as overlays.
     */
    public final void loadFilesInBackground(String[] dirs) {
        ArrayList<String> paths = new ArrayList<>();
        for (String dir : dirs) {
            File[] files = new File(dir).listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile()) paths.add(file.getAbsolutePath());
            }
        }
        if (paths.isEmpty()) {
            safeToast(R.string.no_files, 3);
        } else {
            loadPathsAsync(paths.toArray(new String[0]), false, true);
        }
    }

    public final void loadAsOverlay(ArrayList tracks, boolean isRoute, DialogInterface dialog, int which) {
        onRouteLoaded(tracks, false, true);
    }

    public final void loadAsRoute(ArrayList tracks, boolean isRoute, DialogInterface dialog, int which) {
        onRouteLoaded(tracks, isRoute, false);
    }

    /**
     * Waypoints of the current route; picking one centres on it.
     */
    public final void showRouteWaypoints() {
        showWaypointsOf(routeManager2.getCurrentRoute(), R.string.qa_wpts_ruta);
    }

    /**
     * Waypoints of a route or of the recorded track; picking one centres on it.
     */
    public final void showWaypointsOf(Track route, int title) {
        if (route == null || route.getWaypoints().isEmpty()) {
            safeToast(R.string.msg_ruta_ko, 3);
            return;
        }
        final List waypoints = route.getWaypoints();
        String[] names = new String[waypoints.size()];
        for (int i = 0; i < names.length; i++) names[i] = ((Waypoint) waypoints.get(i)).getName();
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(title)
                .setItems(names, (dialog, which) -> {
                    Waypoint wpt = (Waypoint) waypoints.get(which);
                    setFollowGps(this, false);
                    mapController.centerOn(wpt.latitude, wpt.longitude);
                    updateCoordinates();
                }).show();
    }

    /**
     * The map creator: a panel whose taps on the map mark the corners of the areas the map
     * downloader then fetches.
     */
    public final void startRouteEditor() {
        if (hideMapPanels()) {
            (activeTool = new MapCreatorController(this, mapController, new DrawingOverlay())).show(container, 0, 0);
        }
    }

    /**
     * Shows or hides the elevation chart of the followed route.
     */
    public final void showElevationProfile() {
        showAltitudeGraph = !showAltitudeGraph;
        ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putBoolean("graph_alt", showAltitudeGraph).apply();
        if (showAltitudeGraph && !(aplicacion.settings.followingRoute && aplicacion.settings.gpsActive)) {
            safeToast(R.string.not_allowed_here, 3);
        }
        updateAltitudeChart();
    }

    /**
     * Side pages (info, chart, compasses, waypoints) shown or hidden.
     */
    public final void toggleViewPager() {
        if (pagerContainer == null) return;
        if (pagerContainer.getVisibility() == View.VISIBLE) {
            pagerContainer.setVisibility(View.GONE);
        } else {
            pagerContainer.setVisibility(View.VISIBLE);
            setupViewPager();
        }
    }

    // Moves the pager (five pages, wrapping around) one page on
    public final void goToNextPage() {
        if (pagerContainer == null || pagerContainer.getChildCount() <= 0) {
            return;
        }
        View childAt = pagerContainer.getChildAt(0);
        if (childAt instanceof ViewPager2) {
            ((ViewPager2) childAt).setCurrentItem((currentPage + 1) % 5, true);
        }
    }

    /**
     * Side pages are laid out again after the map frame changed size.
     */
    public final void onRefreshTasks() {
        if (pagerContainer != null && pagerContainer.getVisibility() == View.VISIBLE) setupViewPager();
        refreshDashboard(true);
    }

    public final void sortDashboard() {
        startActivityForResult(new Intent(this, ActivityDashControlSorted.class), 1);
    }

    /**
     * The lists the waypoint and style entries open: the waypoints of the recorded track (0,
     * nav_wpts_track) or the map style settings (1, mapsforge_estilo).
     */
    public final void onDashboardModeChanged(int mode) {
        if (mode == 0) showWaypointsOf(routeManager.getCurrentTrack(), R.string.qa_wpt_list);
        else openMapStyleSettings();
    }

    public final void setDashboardMode(int mode) {
        layoutMode = mode;
        refreshDashboard(true);
    }

    public final void removeDashboardItem(StatusItemView item) {
        dashboardItems.remove(item);
        DashboardManager.saveItems(dashboardItems);
        refreshDashboard(true);
    }

    public final void refreshControlView(View view) {
        if (view != null) view.invalidate();
    }

    /**
     * Controls follow the lock: hidden while the screen is locked.
     */
    public final void refreshControls() {
        if (controlsPanel != null) controlsPanel.setVisibility(screenLocked ? View.GONE : View.VISIBLE);
        for (Object control : dashboardControls) refreshControlView((View) control);
    }

    public final void lockScreen(boolean hideControls) {
        mapController.setTouchEnabled(false);
        if (hideControls && controlsPanel != null) controlsPanel.setVisibility(View.GONE);
        safeToast(R.string.touch_disabled, 4);
    }

    public final void unlockScreen() {
        mapController.setTouchEnabled(true);
        if (controlsPanel != null) controlsPanel.setVisibility(View.VISIBLE);
        safeToast(R.string.touch_enabled, 4);
    }

    public final void updateLockIcon() {
        if (lockIcon != null) {
            lockIcon.setImageResource(R.drawable.botones_lock);
            lockIcon.setAlpha(screenLocked ? 1.0F : 0.4F);
        }
    }

    /**
     * Closes the tool panel on screen; true means the map is free for another one.
     */
    public final boolean hideMapPanels() {
        BottomSheetPanel tool = activeTool;
        if (tool != null) {
            activeTool = null;
            tool.dismiss();
            if (!showCenterMark) centerImage.setVisibility(View.INVISIBLE);
            redrawMap();
        }
        return !isFinishing();
    }

    public final void stopTimers() {
        uiHandler.removeCallbacks(trackingResumeRunnable);
        if (delayTask != null) uiHandler.removeCallbacks(delayTask);
        uiHandler.removeMessages(1);
        uiHandler.removeMessages(12);
    }

    public final void resetPanelTimer() {
        uiHandler.removeMessages(1);
        if (autoHideBars || dashboardAutoHide) uiHandler.sendEmptyMessageDelayed(1, 10000L);
    }

    public final void setPanelOpen(boolean open) {
        sidebarOpen = open;
        if (!open) {
            hidePanel(0);
            hidePanel(1);
        }
    }

    public final void postDelayedRefresh() {
        uiHandler.postDelayed(() -> {
            showToolbar();
            mainMapFrame.requestLayout();
        }, 300L);
    }

    public final void showInfoBar() {
        infoBarVisible = true;
        if (infoBar != null) infoBar.setVisibility(View.VISIBLE);
    }

    public final void hideInfoBar() {
        infoBarVisible = false;
        if (infoBar != null) infoBar.setVisibility(View.GONE);
    }

    /**
     * The button columns on both sides of the map, rebuilt from the buttons chosen for the left
     * and right bars (as the button editor shows them); their ids go to onAction.
     */
    public final void refreshButtons(int size) {
        buttonSize = size;
        ButtonBarHelper.refreshButtonBars(this, primaryContainer, overlayContainer, BuildFlags.isTablet, false,
                this::onMapViewClick, this::onToolLongClick);
    }

    public final void setupNavButtons() {
        actionHelper.loadShortcuts();
        refreshButtons(buttonSize);
    }

    /**
     * Name of a button, shown when it is held.
     */
    public final boolean onToolLongClick(View view) {
        CharSequence description = view.getContentDescription();
        if (description != null && description.length() > 0) {
            safeToast(description.toString(), 4);
            return true;
        }
        return false;
    }

    public final void onTapAction() {
        safeToast(R.string.touch_disabled, 4);
    }

    public final void showLowPowerWarning() {
        safeToast(R.string.touch_disabled, 3);
    }

    /**
     * Bottom bar tap: back to the GPS position, following it.
     */
    public final void onRecenterClick(View view) {
        if (lastLocation != null) {
            setAutoCenter(true);
            userMovedMap = false;
            mapController.centerOn(lastLocation.getLatitude(), lastLocation.getLongitude());
            redrawMap();
        }
    }

    /**
     * Dashboard editing finished: the new order is kept.
     */
    public final void onCancelClick(View view) {
        DashboardManager.saveItems(dashboardItems);
        if (container != null) container.setVisibility(View.VISIBLE);
        bottomPanel2.setVisibility(View.GONE);
        refreshDashboard(true);
    }

    /**
     * The compass needle follows the map rotation.
     */
    public final void updateCompassArrow(float angle) {
        mapBearing = angle;
        if (compassView != null) {
            compassView.setDireccion(-angle);
            compassView.invalidate();
        }
        updateCompassView();
    }

    /**
     * The compass is shown while the map is rotated, or always when asked.
     */
    public final void updateCompassView() {
        if (compassView == null) return;
        boolean rotated = mapController != null && mapController.getAngle() != 0.0F;
        compassView.setVisibility(rotated || alwaysCompass || trackingRotation ? View.VISIBLE : View.GONE);
    }

    public final androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View view, androidx.core.view.WindowInsetsCompat insets) {
        androidx.core.graphics.Insets bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
        insetLeft = leftInset = bars.left;
        insetTop = topInset = bars.top;
        insetRight = rightInset = bars.right;
        insetBottom = bottomInset = bars.bottom;
        if (mapFrame != null && leftDrawer != null && rightDrawer != null) applyInsets();
        else updateCompassLayout();
        return insets;
    }

    public final void updateAltitudeInfo(boolean force) {
        if (altitudeLabel == null) return;
        Location location = lastLocation;
        if (location != null && (force || location.hasAltitude())) {
            altitudeLabel.setText(String.valueOf(Math.round(location.getAltitude() * aplicacion.settings.altitudeFactor)));
        }
    }

    public final void updateState(boolean rebuild, boolean redraw) {
        refreshDashboard(rebuild);
        refreshAll();
        if (redraw) redrawMap();
    }

    public final void refreshEditPanel(boolean rebuild) {
        redrawMap();
        supportInvalidateOptionsMenu();
    }

    public final void refreshLayers() {
        mapController.attachOverlays();
        redrawMap();
        refreshAll();
    }

    /**
     * After the map changed: the navigator for it, the scale and attribution, and the menus.
     */
    public final void refreshMapSource() {
        MapSource source = mapController.getProvider();
        // Only a vector map is drawn by a navigator's view; any other map takes the old one away.
        if (source != null && source.isVectorMap()) updateNavigation(source, false);
        else if (activeNavigator != null) {
            activeNavigator.detach(mapController);
            activeNavigator = null;
        }
        updateScaleBar(true);
        updateCoordinates();
        supportInvalidateOptionsMenu();
    }

    public final void reloadAfterReturn() {
        loadPreferences();
        refreshDashboard(true);
        refreshAll();
        redrawMap();
    }

    public final void resetZoom() {
        animateScaleSnap(mapController.getZoom(), 1.0F, false);
    }

    /**
     * After a profile was loaded the screen starts again with it.
     */
    public static void restartApp(WeakReference<ActivityMap2> reference) {
        ActivityMap2 map = reference.get();
        if (map != null && !map.destroyed && !map.isFinishing()) {
            map.dismissProgressDialog();
            map.recreate();
        }
    }

    public static void onLongTaskDone(WeakReference<ActivityMap2> reference) {
        ActivityMap2 map = reference.get();
        if (map != null && !map.destroyed && !map.isFinishing()) {
            map.dismissProgressDialog();
            map.mapController.reloadTiles();
            map.redrawMap();
            map.refreshAll();
        }
    }

    public final void onPostTask() {
        if (destroyed || isFinishing()) return;
        loadPreferences();
        refreshDashboard(true);
        refreshAll();
        redrawMap();
    }

    /**
     * Cancelled while the app was still starting: the screen closes.
     */
    public final void closeAfterDialog(CancelableTask task, DialogInterface dialog) {
        task.cancel();
        finish();
    }

    public final void dismissBusy() {
        aplicacion.eventBus.unregister(KeyedEvent.TYPE, loadListener);
        if (activeDialog != null) {
            try {
                activeDialog.dismiss();
            } catch (Exception ignored) {
            }
            activeDialog = null;
        }
    }

    public final void onDeferredTaskDone(MapLoader2 task) {
        supportInvalidateOptionsMenu();
        refreshAll();
    }

    /**
     * DEM of the area around the point, downloaded (over what is there when asked).
     */
    public final void confirmDemOverwrite(Location location, CheckBox overwrite, DialogInterface dialog, int which) {
        // the DEM cells around the position; with overwrite, cells already present come again
        new SrtmDownloader().downloadAsync(location.getLatitude(), location.getLongitude(),
                tiles -> runOnUiThread(this::redrawMap), overwrite.isChecked());
    }

    /**
     * One position every given seconds, recorded until stopped.
     */
    public final void applyPositionOffset(EditText seconds, DialogInterface dialog, int which) {
        String value = seconds.getText().toString().trim();
        long interval;
        try {
            interval = Long.parseLong(value);
        } catch (NumberFormatException e) {
            safeToast(R.string.error, 3);
            return;
        }
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("def_one_pos_v", value).apply();
        routeManager.toggleRecording(interval * 1000L);
        refreshAll();
    }

    public final void setNightMode(boolean night) {
        aplicacion.settings.nightMode = night;
        ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit().putBoolean("night_mode", night).apply();
        toggleRoute(true);
    }

    /**
     * AIS or APRS: a Bluetooth source needs the adapter on first; a network source starts
     * directly.
     */
    public final void toggleSource(TrackerService.TrackerType source, boolean networkMode, boolean enabled, int titleRes, int btRequest) {
        if (enabled) {
            aplicacion.tracker.stopService(source);
            safeToast(getString(titleRes) + ": " + getString(R.string.off), 4);
        } else {
            if (!networkMode && btRequest > 0 && BluetoothConnectionState.getAdapterState() != 0) {
                ensureBluetooth(btRequest);
                return;
            }
            aplicacion.tracker.startService(source, networkMode);
            safeToast(getString(titleRes) + ": " + getString(R.string.on), 4);
        }
    }

    public final void onChartPointSelected(double lat, double lon) {
        setFollowGps(this, false);
        mapController.centerOn(lat, lon);
        redrawMap();
    }

    /**
     * The drawer opens for the tutorial steps that point inside it.
     */
    public final void onShowcaseChanged(MaterialShowcaseView first, View shown, int index) {
        View view = shown;
        while (view != null) {
            if (view == leftDrawer) {
                drawerLayout.openDrawer(Gravity.START);
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
    }

    public final void onTutorialFinished() {
        closeDrawers();
        applyDisplaySettings();
    }

    public final String getThemeName(MapStyleManager.MapStyle theme) {
        return theme.name;
    }

    public static String[] newThemeNameArray(int size) {
        return new String[size];
    }

    public final void onThemeSelected(MapStyleManager.MapStyle[] themes, DialogInterface dialog, int which) {
        themes[which].saveSelection();
        processLongTask();
    }

    /**
     * Mapsforge theme of the map, picked among the installed ones.
     */
    public final void showMapsforgeDetails() {
        final MapStyleManager.MapStyle[] styles = MapStyleManager.getStylesFor(mapController.getProvider(), false);
        if (styles == null || styles.length == 0) {
            safeToast(R.string.not_allowed_here, 3);
            return;
        }
        MapStyleManager.MapStyle current = getCurrentMapStyle();
        int selected = -1;
        String[] names = new String[styles.length];
        for (int i = 0; i < styles.length; i++) {
            names[i] = styles[i].name;
            if (current != null && styles[i].name.equals(current.name)) selected = i;
        }
        final int currentIndex = selected;
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.qa_mf_theme)
                .setSingleChoiceItems(names, selected, (dialog, which) -> {
                    onChoiceClicked(currentIndex, styles, dialog, which);
                    dialog.dismiss();
                }).show();
    }

    /**
     * Themes read again from disk, then the map is drawn with them.
     */
    public final void refreshMapStyles() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> {
            MapStyleManager.reloadMapStyles();
            runOnUiThread(() -> {
                dismissProgressDialog();
                processLongTask();
            });
        });
    }

    /**
     * Legend of the map on screen: the theme's legend for vector maps, the map legends
     * otherwise.
     */
    public final void showLegend() {
        MapStyleManager.MapStyle style = getCurrentMapStyle();
        if (style != null) showLegendError(style);
        else openMapLegends();
    }

    public final void showLegendError(MapStyleManager.MapStyle style) {
        if (style == null || style.legend == null) {
            safeToast(R.string.no_legend, 3);
            return;
        }
        Intent intent = new Intent(this, ActivityMapsforgeLegendsAdmin.class);
        intent.putExtra("theme", style.name);
        startActivity(intent);
    }

    /**
     * Heart-rate monitor: stopped when running, otherwise connected.
     */
    public final void showHeartDialog() {
        if (aplicacion.settings.heartLoggerActive) {
            aplicacion.tracker.stopService(TrackerService.TrackerType.HEARTLOGGER);
            refreshDashboard(true);
            refreshAll();
        } else {
            connectBluetoothDevice(TrackerService.TrackerType.HEARTLOGGER, aplicacion.settings.heartMonitorLe,
                    aplicacion.settings.heartMonitorLeEnabled, R.string.pref_hrm_mac, 16, 13);
        }
    }

    /**
     * A Bluetooth sensor: the adapter is switched on first (btRequest comes back here), a known
     * device connects at once when auto-connect is set, otherwise a dialog waits to see the device
     * (its RESULT_OK to pickRequest starts the sensor's service).
     */
    public final void connectBluetoothDevice(TrackerService.TrackerType type, String address, boolean autoConnect, int prefRes, int btRequest, int pickRequest) {
        int state = BluetoothConnectionState.getAdapterState();
        if (state == 2) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), btRequest);
            return;
        }
        if (state != 0) {
            if (ensureBluetooth(btRequest)) return;
            safeToast(R.string.not_adapter, 3);
            return;
        }
        if (address != null && !address.isEmpty() && autoConnect) {
            safeToast(R.string.title_connecting, 4);
            aplicacion.tracker.startService(type);
            refreshDashboard(true);
            refreshAll();
        } else {
            Intent intent = new Intent(this, ActivityBluetoothSmartSearchDialog.class);
            intent.putExtra("mac", address);
            intent.putExtra("device_name", prefRes);
            startActivityForResult(intent, pickRequest);
        }
    }

    /**
     * Sensors that need no pairing (beacons, tyre pressure, vario): switched off when on,
     * otherwise started (after the adapter when they use Bluetooth).
     */
    public final void showConnectionResult(TrackerService.TrackerType type, boolean bluetooth, boolean enabled, int titleRes, int btRequest) {
        if (enabled) {
            aplicacion.tracker.stopService(type);
            safeToast(getString(titleRes) + ": " + getString(R.string.off), 4);
        } else {
            if (bluetooth && BluetoothConnectionState.getAdapterState() != 0) {
                ensureBluetooth(btRequest);
                return;
            }
            aplicacion.tracker.startService(type);
            safeToast(getString(titleRes) + ": " + getString(R.string.on), 4);
        }
        refreshDashboard(true);
        refreshAll();
    }

    public final void disconnectSensors() {
        aplicacion.tracker.stopService(TrackerService.TrackerType.ANTLOGGER);
        safeToast(R.string.bt_closed, 4);
        refreshDashboard(true);
        refreshAll();
    }

    public final void releaseSensors() {
        mapState.unregisterSensors(dashboardItems);
        LightSensorMonitor.getInstance().stop();
        CompassTracker.getInstance().removeListener(this);
    }

    /**
     * Barometer set to the GPS altitude of the last fix.
     */
    public final void calibrateBarometer() {
        // the barometer is read only where the settings turn it on
        if (!aplicacion.settings.barometerEnabled) {
            safeToast(R.string.error_barometer, 3);
            return;
        }
        Location location = routeManager.getCurrentLocation();
        if (location == null || !location.hasAltitude()) {
            safeToast(R.string.err_no_loc2, 2);
            return;
        }
        routeManager.calibrateBarometer(location);
        safeToast(R.string.done, 4);
        refreshDashboard(false);
    }

    /**
     * GPS altitude corrected with the elevation model at the current position.
     */
    public final void recalibrateAltitude() {
        Location location = routeManager.getCurrentLocation();
        if (location == null || !location.hasAltitude()) {
            safeToast(R.string.err_no_loc2, 2);
            return;
        }
        float elevation = CompositeElevationProvider.getDefault().getElevation(location.getLatitude(), location.getLongitude());
        if (!(elevation > -9999.0F)) {
            safeToast(R.string.no_dem, 3);
            return;
        }
        routeManager.addAltitudeOffset(elevation - location.getAltitude(), aplicacion.settings.recording);
        safeToast(R.string.done, 4);
        refreshDashboard(false);
    }

    /**
     * Watch companion: started when off, stopped when on.
     */
    public final void startWearService() {
        Intent intent = new Intent(this, GpsServiceWear.class);
        if (aplicacion.settings.wearActive) {
            stopService(intent);
        } else {
            startService(intent);
        }
        refreshAll();
    }

    /**
     * Spoken commands; the answer comes back with request 8781.
     */
    public final void startVoiceCommand() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            startActivityForResult(intent, 8781);
        } catch (Exception e) {
            safeToast(R.string.no_app, 3);
        }
    }

    /**
     * Live tracking: who can see it and what kind of activity it is.
     */
    public final void showLiveTrackingDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Spinner visibility = new Spinner(this);
        visibility.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{getString(R.string.privado), getString(R.string.publico)}));
        Spinner type = new Spinner(this);
        type.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.entries_tipos_track)));
        layout.addView(visibility);
        layout.addView(type);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.qa_live).setView(layout)
                .setPositiveButton(R.string.ok, (dialog, which) -> startLiveTracking(visibility, type, dialog, which))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Maps found at a point; picking one loads it there.
     */
    public final void showMapsAtLocation(ArrayList maps, String currentPath, Float zoom) {
        final ArrayList list = maps;
        String[] names = new String[list.size()];
        int selected = -1;
        for (int i = 0; i < names.length; i++) {
            MapSource source = (MapSource) list.get(i);
            names[i] = source.getName();
            if (currentPath != null && currentPath.equals(source.getPath())) selected = i;
        }
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.qa_maps_here)
                .setSingleChoiceItems(names, selected, (dialog, which) -> {
                    dialog.dismiss();
                    onMapSourceSelected(list.get(which));
                }).show();
    }

    /**
     * Language of the vector map labels; "--" is the map's own.
     */
    public final void showMapsforgeLanguages(Object[] items) {
        final String[] values = new String[items.length];
        for (int i = 0; i < items.length; i++) values[i] = String.valueOf(items[i]);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.qa_mf_lang)
                .setItems(values, (dialog, which) -> saveChoiceSetting(values, "mf_lang", dialog, which)).show();
    }

    /**
     * Satellites, accuracy and fix of the GPS.
     */
    public final void showGpsStatus() {
        if (!aplicacion.settings.gpsActive) {
            safeToast(R.string.gps_off, 3);
            return;
        }
        Location location = routeManager.getCurrentLocation();
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.satellites)).append(": ").append(satellitesInView).append('\n');
        if (location != null) {
            sb.append(getString(R.string.accuracy)).append(": ").append(Math.round(location.getAccuracy())).append(" m\n");
            sb.append(getString(R.string.altitude)).append(": ").append(Math.round(location.getAltitude())).append(" m");
        } else {
            sb.append(getString(R.string.err_no_loc2));
        }
        new DialogWrapper.DialogBuilder(this).setTitle(R.string.gps_status).setMessage(sb.toString())
                .setPositiveButton(R.string.ok, null).create().show();
    }

    // ======== Options menu (installed with addMenuProvider in onCreate) ========

    /**
     * The simple bar (GPS, record, more) in the GPS and tracking menu styles, the full menu with
     * its submenus otherwise.
     */
    public static void createMenu(ActivityMap2 map, Menu menu) {
        AppSettings settings = Aplicacion.instance.settings;
        if (settings.gpsMenuEnabled || settings.trackingMenuEnabled) {
            map.getMenuInflater().inflate(R.menu.menu_map_simple, menu);
        } else {
            map.getMenuInflater().inflate(R.menu.menu_map, menu);
            ActivityMapMenuHelper.tintMenuIcons(menu, settings.themeId);
        }
        map.menuCreated = true;
    }

    /**
     * Items with a submenu only open it; every other item runs through onAction.
     */
    public static boolean handleMenuItem(ActivityMap2 map, MenuItem item) {
        if (item.hasSubMenu()) {
            map.menuOpen = true;
            return false;
        }
        map.menuOpen = false;
        return map.onAction(item.getItemId(), null);
    }

    public static void closeMenu(ActivityMap2 map, Menu menu) {
        map.menuOpen = false;
        map.resetPanelTimer();
    }

    /**
     * Always consumed; ignored while no map is shown or input is off (during a pan animation).
     */
    public final boolean onMapTouch(MotionEvent event) {
        if (mapController.hasMap() && mapController.isInputEnabled()) drawerTouchHelper.onTouch(event);
        return true;
    }

    /**
     * A key the user assigned to a button runs that button's action.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (actionHelper != null && actionHelper.runShortcut(keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    // ======== MapTouchHandler.MapTouchCallbacks ========

    @Override
    public void scrollBy(float dx, float dy, boolean animate) {
        onMapScroll(dx, dy, true);
    }

    @Override
    public boolean onDrag2(boolean multiTouch, float x, float y, float dx, float dy) {
        if (multiTouch) return false;
        BottomSheetPanel tool = activeTool;
        if (tool instanceof MapTouchListener) {
            MapTouchListener listener = (MapTouchListener) tool;
            if (listener.onDrag2(false, x, y, dx, dy)) return true;
            // A tool that holds the map still (drawing) follows the finger instead.
            if (listener.interceptsScroll() && tool instanceof MapListener) {
                sendMapPoint((MapListener) tool, x, y);
                return true;
            }
        }
        // The map moves with the finger, so it scrolls the other way.
        onMapScroll(-dx, -dy, true);
        return true;
    }

    @Override
    public void recenter() {
        mapController.updateCoordinateInfo();
    }

    @Override
    public void zoomBy(float factor) {
        onMapScale(factor);
    }

    @Override
    public boolean canPinch() {
        return mapController != null && mapController.hasMap();
    }

    @Override
    public boolean canRotate() {
        return mapRotationSwipe && viewMode == 0;
    }

    @Override
    public boolean canFling() {
        BottomSheetPanel tool = activeTool;
        return !(tool instanceof MapTouchListener) || !((MapTouchListener) tool).interceptsScroll();
    }

    @Override
    public boolean isLocked() {
        return screenLocked;
    }

    @Override
    public void rotateBy(float angle) {
        mapController.setRelativeAngle(mapController.getAngle() + angle);
        updateCompassView();
    }

    @Override
    public void beginRotate() {
        mapController.beginMove();
    }

    @Override
    public void endRotate() {
        mapController.endMove();
        updateCompassView();
        redrawMap();
    }

    @Override
    public void beginGesture(float x, float y) {
        lastUserInteraction = System.currentTimeMillis();
        mapController.beginMove();
        if (activeTool instanceof MapTouchListener) {
            ((MapTouchListener) activeTool).beginGesture(x, y);
            ((MapTouchListener) activeTool).onTouchDown(x, y);
        }
    }

    @Override
    public void finishGesture() {
        gestureActive = false;
        mapController.setFilteringEnabled(true);
        mapController.endMove();
    }

    @Override
    public void onScrollFinished() {
        mapController.setFilteringEnabled(true);
        mapController.endMove();
        redrawMap();
    }

    @Override
    public void setScrollTask(MapViewContract.ComputedScrollListener task) {
        setComputedScrollCallback(task);
    }

    @Override
    public Context getContext2() {
        return this;
    }

    @Override
    public boolean consumeDown(float x, float y) {
        return onMapTap(x, y);
    }

    @Override
    public void onSingleTap(float x, float y) {
        releaseDialogHelper();
        resetPanelTimer();
        // An open tool takes the tap: first as a touch, else as a point of the map.
        BottomSheetPanel tool = activeTool;
        if (tool instanceof MapTouchListener && ((MapTouchListener) tool).onSingleTap(false, x, y, 0f, 0f)) return;
        if (tool instanceof MapListener) sendMapPoint((MapListener) tool, x, y);
        else if (mapController.getMapSource() != null) {
            // Else the waypoints, tracks and overlays under the tap show their info, with the
            // buttons onMapButtonClick2 handles.
            int[] mxy = mapController.transformPoint((int) x, (int) y, null);
            List<Waypoint> found = new ArrayList<>();
            mapController.buildClickInfo(found, mxy[0], mxy[1]);
            found.removeIf(w -> !isSelectable(w));
            Dialog info = WaypointInfoBinder.showWaypointList(this, found, mapController.getLocation(), panelButtonClickListener, true, found.size() > 1, false, true, false);
            if (info != null) pendingDialog = info::dismiss;
        }
    }

    /**
     * Hands the map point under screen position x, y (latitude, longitude, ground altitude and
     * map pixel) to a tool.
     */
    public final void sendMapPoint(MapListener tool, float x, float y) {
        TileInfo tile = mapController.getMapSource();
        if (tile == null) return;
        int[] mxy = mapController.transformPoint((int) x, (int) y, null);
        tile.getProjection().pixelToLatLon(mxy[0], mxy[1], doubleBuffer);
        tool.onMapUpdate(null, doubleBuffer[0], doubleBuffer[1], getAltitudeAt(doubleBuffer[0], doubleBuffer[1]), mxy);
    }

    @Override
    public void onTwoPointers(float x1, float y1, float x2, float y2) {
        gestureActive = true;
        if (activeTool instanceof MapTouchListener) ((MapTouchListener) activeTool).onTwoPointers(x1, y1, x2, y2);
    }

    @Override
    public void onScrollEnd() {
        gestureActive = false;
    }

    @Override
    public void endZoom(boolean zoomedOut) {
        // With "zoom ends on a level" the pinch settles on the next level in or out.
        if (pinchZoomEnd) onZoomRequested(!zoomedOut);
        else onZoomReleased();
    }

    // ======== Other listeners this screen implements ========

    @Override
    public void postRunnable(Runnable r) {
        uiHandler.post(r);
    }

    /**
     * Dashboard items are dragged onto each other to swap them, or onto the bin to remove them.
     */
    @Override
    public boolean onDrag(View target, DragEvent event) {
        View dragged = event.getLocalState() instanceof View ? (View) event.getLocalState() : null;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                bottomPanel2.setVisibility(View.VISIBLE);
                return true;
            case DragEvent.ACTION_DROP:
                if (dragged != null && dragged != target) handleDashboardDrop(dragged, target);
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                if (dragged != null) dragged.setVisibility(View.VISIBLE);
                bottomPanel2.setVisibility(View.GONE);
                return true;
            default:
                return true;
        }
    }

    /**
     * Type picked for a new waypoint: the waypoint is created where the user chooses.
     */
    @Override
    public void onWaypointSelected(WaypointIcon icon) {
        pendingWaypointType = icon.type;
        chooseLocationTarget();
    }

    @Override
    public void reloadContent() {
        refreshDashboard(false);
        refreshAll();
        redrawMap();
    }

    /**
     * Automatic night mode from the light sensor.
     */
    public final boolean onLightLevel(int level) {
        if (!aplicacion.settings.autoNightMode) return false;
        // LightSensorMonitor hands -1 below the night level ("nght_lev") and 1 above it.
        final boolean night = level < 0;
        if (night != aplicacion.settings.nightMode) runOnUiThread(() -> setNightMode(night));
        return true;
    }

    /**
     * Circle around the GPS position, on or off.
     */
    public final void toggleDrawCircles() {
        AppSettings settings = aplicacion.settings;
        settings.drawCircles = !settings.drawCircles;
        ProfileUtils.getProfilePrefs(settings.profileName).edit().putBoolean("drawcircles", settings.drawCircles).apply();
        redrawMap();
    }

    /**
     * Drawer entry for a map object: a map of the maps-here list is loaded, a waypoint is shown, a
     * coordinate pair is centred.
     */
    public final void onWaypointObjectSelected(Object target) {
        if (target instanceof MapSource) {
            onMapSourceSelected(target);
        } else if (target instanceof Waypoint) {
            goToWaypoint((Waypoint) target, true, true);
        } else if (target instanceof double[]) {
            double[] coords = (double[]) target;
            setFollowGps(this, false);
            mapController.centerOn(coords[0], coords[1]);
        }
    }

    /**
     * Zoom to show a point at: the zoom in use, or the closest one the current map has there.
     */
    public final float zoomForLocation(double lat, double lon) {
        return mapController.getZoom();
    }

    public final void centerOnLocation(Location location, float zoom) {
        setFollowGps(this, false);
        mapController.centerOn(location.getLatitude(), location.getLongitude());
        if (zoom != mapController.getZoom()) animateScaleSnap(mapController.getZoom(), zoom, false);
        updateCoordinates();
    }

    public static void logError(Throwable error) {
        android.util.Log.e("ActivityMap2", "map task failed", error);
    }

    /**
     * One frame of a scale animation: the map is scaled to the point between from and to.
     */
    public final void onScaleAnimationUpdate(ValueAnimator animator, float from, float to, ValueAnimator update) {
        float target = from + (to - from) * update.getAnimatedFraction();
        float current = mapController.getZoom();
        if (current != 0.0F) mapController.zoomByFactor(target / current);
        redrawMap();
    }

    /**
     * Same as onScaleAnimationUpdate; a cancelled run (state.active) stops moving.
     */
    public final void onSnapScaleAnimationUpdate(ValueAnimator animator, float from, TouchState state, float to, ValueAnimator update) {
        if (state.active) return;
        onScaleAnimationUpdate(animator, from, to, update);
    }

    /**
     * Fraction of the running pan already applied; the pan moves the map by the difference.
     */
    public float panFraction;

    public final void onPanAnimationUpdate(ValueAnimator animator, float dx, float dy, ValueAnimator update) {
        float fraction = update.getAnimatedFraction();
        if (fraction < panFraction) panFraction = 0.0F;
        float step = fraction - panFraction;
        panFraction = fraction >= 1.0F ? 0.0F : fraction;
        mapController.panBy(dx * step, dy * step);
    }

    /**
     * Export of a route or track to a file, to share or keep.
     */
    public final void shareRoute(Track track) {
        if (track == null) {
            safeToast(R.string.err_notrack, 3);
            return;
        }
        TrackExporter.showExportDialog(this, track, Aplicacion.instance.settings.exportDir, false, true, false, true);
    }

    /**
     * Runs a loading task off the UI thread behind a progress dialog; cancelling the dialog
     * cancels the task.
     */
    public final void runWithProgress(LoadTask task) {
        displayProgressDialog(getString(R.string.proceso_largo), dialog -> task.cancel(), false);
        aplicacion.getWorkerPool().execute(task);
    }

    /**
     * Answer "yes" of the load dialog: a route is followed, waypoints are navigated.
     */
    public final void startRouteNavigation(boolean isRoute, DialogInterface dialog, int which) {
        if (isRoute) {
            if (!aplicacion.settings.followingRoute) toggleRouting();
        } else {
            toggleNavigationMode();
        }
    }

    /**
     * "More" of the load dialog: every navigation option for the loaded route.
     */
    public final void showMoreRouteOptions(DialogInterface dialog, int which) {
        final RouteNavigationOptionsScrollView options = new RouteNavigationOptionsScrollView(this, false,
                aplicacion.settings.followingRoute || aplicacion.settings.navigatingWaypoints);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(R.string.opts_route_load).setView(options)
                .setPositiveButton(R.string.ok, (d, w) -> applyRouteNavigationOptions(options, d, w))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Turns the map from one rotation to another (and scale), in 300 ms.
     */
    public final void animateMapTo(float fromAngle, float toAngle, float fromScale, float toScale) {
        if (animatingMap) return;
        animatingMap = true;
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(300L);
        animator.addUpdateListener(update -> {
            float f = update.getAnimatedFraction();
            mapController.setRelativeAngle(fromAngle + (toAngle - fromAngle) * f);
            float scale = fromScale + (toScale - fromScale) * f;
            float current = mapController.getZoom();
            if (current != 0.0F && scale != current) mapController.zoomByFactor(scale / current);
            updateCompassView();
            redrawMap();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animatingMap = false;
                refreshAll();
            }
        });
        animator.start();
    }

    // ======== Members the drawer menus, panels and planner call on this screen ========

    /**
     * Runs a drawer action once the drawer has closed, so the screen it opens is not covered.
     */
    public final void onActionDelayed(int actionId, Object extra) {
        if (closeDrawers()) uiHandler.postDelayed(() -> onAction(actionId, extra), 250L);
        else onAction(actionId, extra);
    }

    public final void scheduleIndicator(boolean show) {
        setAutoCenter(show);
    }

    public final void refreshOverlays() {
        redrawMap();
        refreshAll();
    }

    public final MapStyleManager.MapStyle getActiveMapStyle() {
        return getCurrentMapStyle();
    }

    public final boolean hasMapboxLayers() {
        return hasMbLayer();
    }

    public final boolean isRouteMode2() {
        return isRouteMode();
    }

    public final boolean hasActiveMap() {
        return mapController != null && mapController.getProvider() != null;
    }

    public final int getTopInset() {
        return insetTop;
    }

    /**
     * Landscape with room for a side panel next to the map.
     */
    public final boolean isWideLayout() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || BuildFlags.isTablet;
    }

    /**
     * Edit modes of the route being drawn; only stopping them is left.
     */
    public enum EditMode {
        STOP_ALL_MODES
    }

    /**
     * Waypoint of the route selected on the map for editing.
     */
    public Waypoint selectedPoint;

    public enum MapAction {
        DELETE, STOP_ALL_MODES, REVERSE_ROUTE, SWITCH_ROUTING, SWITCH_WPT_NAV_CURRENT, SWITCH_GEO_NAV_CURRENT, SWITCH_WPT_NAV, ROUTE_ALARM_ON, ROUTE_ALARM_OFF, WPT_ALARM_ON, WPT_ALARM_OFF, NEXT_WPT, PRE_WPT;

        /**
         * Returns a new array on every call, in declaration order.
         */
        public static MapAction[] all() {
            return new MapAction[]{DELETE, STOP_ALL_MODES, REVERSE_ROUTE, SWITCH_ROUTING,
                    SWITCH_WPT_NAV_CURRENT, SWITCH_GEO_NAV_CURRENT, SWITCH_WPT_NAV,
                    ROUTE_ALARM_ON, ROUTE_ALARM_OFF, WPT_ALARM_ON, WPT_ALARM_OFF, NEXT_WPT, PRE_WPT};
        }
    }

    public class MapPagerAdapter extends FragmentStateAdapter {
        /**
         * Page order is fixed: info, graph, two compasses, waypoint list.
         */
        public MapPagerAdapter() {
            super(ActivityMap2.this);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = createPageFragment(position);
            // The page width comes from the second element of the screen size, and the position
            // doubles as the page label.
            setFragmentArgs(fragment, position, ActivityMap2.this.computeTileGrid()[1]);
            return fragment;
        }

        public final Fragment createPageFragment(int pos) {
            switch (pos) {
                case 0:
                    return new InfoPanelFragment();
                case 1:
                    return new GraphFragment();
                case 2:
                    return new CompassFragment();
                case 3:
                    return new CompassVarioFragment();
                case 4:
                    return new WptListFragment();
                default:
                    throw new IllegalArgumentException();
            }
        }

        public final void setFragmentArgs(Fragment fragment, int label, int width) {
            Bundle args = new Bundle();
            args.putBoolean("botones", true);
            args.putInt("label", label);
            args.putFloat("coef", 1.0f);
            args.putInt("ancho", width);
            args.putFloat("coefRelojes", 0.8f);
            args.putDoubleArray("pos", ActivityMap2.this.getCurrentLatLon());
            fragment.setArguments(args);
        }

        @Override
        public int getItemCount() {
            // Must stay equal to the number of cases in createPageFragment. Any other position
            // throws IllegalArgumentException.
            return 5;
        }
    }
}
