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

import unnamed.AlarmMonitor;
import unnamed.AlertEventListener;
import unnamed.AppPreferences;
import unnamed.BottomSheetPanel;
import unnamed.ChartUtils;
import unnamed.ChoiceList;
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
import unnamed.DrawerMenu;
import unnamed.ExportHelper;
import unnamed.FileImporter;
import unnamed.FriendTracker;
import unnamed.LayerPicker;
import unnamed.LayerPickerAdapter;
import unnamed.MapEventListener;
import unnamed.NavigationEventListener;
import unnamed.OverlayProfile;
import unnamed.PhotoHelper;
import unnamed.PositionEventListener;
import unnamed.RouteEventListener;
import unnamed.SearchPanel;
import unnamed.SensorHub;
import unnamed.TypedMessage;
import unnamed.ServiceEventListener;
import unnamed.SideDrawerPanel;
import unnamed.StandardDrawerMenu;
import unnamed.StatusEventListener;
import unnamed.SyncClient;
import unnamed.TaskQueue;
import unnamed.TileCache;
import unnamed.TileDownloader;
import unnamed.TrackEventListener;
import unnamed.TripComputer;
import unnamed.UnitFormatter;
import unnamed.ViewRecycler;
import unnamed.Viewport;
import unnamed.VoiceGuide;
import unnamed.WaypointEventListener;
import unnamed.WaypointTypeDialog;

/**
 * Main map screen. It implements many listener interfaces and also holds its own listener
 * instances as final fields.
 */
public class ActivityMap2 extends MiSherlockFragmentActivity implements CompassTracker.OrientationListener,
        FileImporter.Listener, CompSelector.SelectionListener, CoordinateInputDialog.OnCoordinatesSetListener,
        MiSherlockFragmentActivity.UiThreadRunner, MapTouchHandler.MapTouchCallbacks,
        BottomSheetPanel.DismissListener, MapSidebar.Callbacks, View.OnDragListener,
        WaypointTypeDialog.OnWaypointSelectedListener {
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
    public RotatingView rotatingView;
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
    public LayerPicker layerPicker;
    public boolean mapLocked;
    public int viewMode;
    public int panelHeight;
    public LayerPickerAdapter layerPickerAdapter;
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
    public UnitFormatter unitFormatter;
    public View infoBar;
    public boolean navigating;
    public boolean animating;
    public Toolbar toolbar;
    public ImageView lockIcon;
    public boolean following;
    public boolean recordingPaused;
    public DrawerMenu drawerMenu;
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
    public boolean dashboardVisible;
    public float storedAngle;
    public DashboardManager dashboardManager;
    public SideDrawerPanel sideDrawerPanel;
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
    public VoiceGuide voiceGuide;
    public PiracyChecker piracyChecker;
    public boolean pinchZooming;
    public ExportHelper exportHelper;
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
    public int screenHeight;
    public boolean hasNotch;
    public ViewGroup leftPanel;
    public Viewport primaryViewport;
    public LinearLayout buttonsBar;
    public Viewport secondaryViewport;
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
    public SyncClient syncClient;
    public View scaleView;
    public long lastSaveTime;
    public int routeColor;
    public AlarmMonitor alarmMonitor;
    public View compassView;
    public long lastTapTime;
    public boolean doubleTapZoom;
    public FloatingActionButton actionButton;
    public PhotoHelper.PendingPhoto pendingPhoto;
    public boolean waypointPending;
    public TripComputer tripComputer;
    public SearchPanel searchPanel;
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
    public int zoomStep;
    public LinearLayout popupContainer;
    public final ViewRecycler viewRecycler = new ViewRecycler();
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
    public final TaskQueue taskQueue = new TaskQueue();
    public final LinearLayoutObservable.SizeListener statusBarSizeListener;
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
                        ActivityMap2.setServiceReady(ActivityMap2.this, true);
                        ActivityMap2.this.refreshService();
                    } catch (Exception e) {}
                } else if (type == TypedMessage.MessageType.COORDENADAS) {
                    ActivityMap2 activityMap = ActivityMap2.this;
                    if (activityMap.paused) {
                        return;
                    }
                    ActivityMap2.getMapController(activityMap).refreshCoordinates();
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
                        new DialogWrapper.Builder(ActivityMap2.this).setMessage(string)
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
                    if (activityMap.aplicacion.prefs.autoCenterGps && !ActivityMap2.isCenterButtonPinned(activityMap)) {
                        ActivityMap2.getCenterButton(ActivityMap2.this).setVisibility(4);
                    }
                    ActivityMap2.updateTrackingState(ActivityMap2.this, false);
                    ActivityMap2.refreshGpsButtons(ActivityMap2.this);
                    MiSherlockFragmentActivity activity = ActivityMap2.this;
                    if (!activity.paused) {
                        if (activity.aplicacion.prefs.autoCenterGps) {
                            activity.safeToast(com.obdera.oruxmapsIGN.R.string.gps_tracking, 4);
                        }
                        // With no GPS fix yet, the map recenters on its own current center, so the
                        // map still gets a centerAt call.
                        if (ActivityMap2.getLastGpsLocation(ActivityMap2.this) != null) {
                            ActivityMap2.getMapController(ActivityMap2.this)
                                    .centerAt(ActivityMap2.getLastGpsLocation(ActivityMap2.this).getLatitude(),
                                    ActivityMap2.getLastGpsLocation(ActivityMap2.this).getLongitude());
                        } else {
                            Location location = ActivityMap2.getMapController(ActivityMap2.this).getCenterLocation();
                            ActivityMap2.getMapController(ActivityMap2.this)
                                    .centerAt(location.getLatitude(), location.getLongitude());
                        }
                        ActivityMap2.centerOnGps(ActivityMap2.this);
                    }
                }
            }
        };
        toolClickListener = view -> map.onToolClick(view);
        toolLongClickListener = view -> map.onToolLongClick(view);
        panelClickListener = view -> map.onPanelClick(view);
        panelButtonClickListener = view -> map.onPanelButtonClick(view);
        alertListener = event -> map.onAlertEvent(event);
        friendListener = update -> map.onFriendUpdate(update);
    }

    public static void dispatchItemsPicked(ActivityMap2 map, int first, int second, List list) {
        map.onItemsPicked(first, second, list);
    }

    /**
     * The simple route path passes NaN as the value and false as the flag.
     */
    private void launchRouteAction() {
        if (aplicacion.prefs.advancedRouteMode) {
            startAdvancedRoute();
        } else {
            runRouteTask(Float.NaN, false);
        }
    }

    public static String labelOf(ChoiceList.Choice choice) {
        return choice.label;
    }

    private void runRouteTask(float value, boolean flag) {
        // Without a loaded map, this returns silently with no toast and no background work.
        if (mapController.getCurrentMap() == null) {
            return;
        }
        safeToast(com.obdera.oruxmapsIGN.R.string.proceso_largo, 4);
        ActivityMap2 map = this;
        // The route task runs on the application executor, off the UI thread.
        aplicacion.getExecutor().execute(() -> map.executeRouteTask(value, flag));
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
        aplicacion.getExecutor().execute(() -> map.loadTrackInBackground(trackId));
    }

    private void applyWindowMode() {
        Window window = getWindow();
        if (aplicacion.prefs.fullScreen) {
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
        mapController.pauseRendering();
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(300L);
        ActivityMap2 map = this;
        animator.addUpdateListener(animation -> map.onPanAnimationUpdate(animator, dx, dy, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The map is invalidated only when the caller asked for a redraw.
                if (redraw) {
                    ActivityMap2.getMapController(ActivityMap2.this).invalidateMap();
                }
                ActivityMap2.getMapController(ActivityMap2.this).setTouchEnabled(true);
                ActivityMap2.getMapController(ActivityMap2.this).resumeRendering();
                // The offset is reset to zero after rendering resumes, so the pan offset exists
                // only while the animation runs.
                ActivityMap2.getMapController(ActivityMap2.this).setOffset(0.0F, 0.0F);
                ActivityMap2.setAnimating(ActivityMap2.this, false);
            }
        });
        animator.start();
    }

    public static void dispatchSearchError(ActivityMap2 map, Throwable error) {
        map.onSearchError(error);
    }

    public static String labelFor(ChoiceList.Choice choice) {
        return choice.label;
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
            pendingPhoto = (PhotoHelper.PendingPhoto) bundle.getSerializable("photoUriS");
            setIntent(new Intent("android.intent.action.MAIN"));
        }
    }

    public static void dispatchLoadError(ActivityMap2 map, Throwable error) {
        map.onLoadError(error);
    }

    public static void dispatchSearchResults(ActivityMap2 map, LinkedHashMap results) {
        map.showSearchResults(results);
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
        AppPreferences prefs = aplicacion.prefs;
        DrawerMenu menu;
        // The compact menu is used when either the compact or the tablet preference is set. The
        // standard menu is used only when both are off.
        if (!prefs.compactMenu && !prefs.tabletMenu) {
            menu = new StandardDrawerMenu();
        } else {
            menu = new CompactDrawerMenu();
        }
        drawerMenu = menu;
        menu.setup(toolbar, drawerLayout, this, new DrawerMenu.Listener() {
            @Override
            public void onDrawerClosed() {
                if (ActivityMap2.getSideDrawerPanel(ActivityMap2.this) != null) {
                    ActivityMap2.getSideDrawerPanel(ActivityMap2.this)
                            .onClosed((AllowChildInterceptTouchEventDrawerLayout) ActivityMap2.getDrawerLayout(ActivityMap2.this));
                }
            }

            @Override
            public void onDrawerOpened() {
                // The side panel is created and inflated lazily, on the first time the drawer
                // opens. onDrawerClosed must therefore tolerate a null panel.
                if (ActivityMap2.getSideDrawerPanel(ActivityMap2.this) == null) {
                    ActivityMap2 map = ActivityMap2.this;
                    ActivityMap2.setSideDrawerPanel(map, new SideDrawerPanel(map));
                    ActivityMap2.getSideDrawerPanel(ActivityMap2.this)
                            .inflate(ActivityMap2.this.getLayoutInflater(),
                            (ViewGroup) ActivityMap2.this.findViewById(com.obdera.oruxmapsIGN.R.id.drawer_list_container2));
                }
                ActivityMap2.getSideDrawerPanel(ActivityMap2.this)
                        .onOpened((AllowChildInterceptTouchEventDrawerLayout) ActivityMap2.getDrawerLayout(ActivityMap2.this));
            }
        });
    }

    public static Location getLastGpsLocation(ActivityMap2 map) {
        return map.lastGpsLocation;
    }

    public static int getCurrentTool(ActivityMap2 map) {
        return map.currentTool;
    }

    public static void selectOverlayProfile(List list, DialogInterface dialog, int which) {
        // Position 0 of the dialog is a "none" entry that clears the overlay profile. Any other
        // position maps to the list one lower, so which = 3 selects list.get(2).
        Aplicacion.instance.mapServices.getOverlayManager()
                .select(which > 0 ? (OverlayProfile) list.get(which - 1) : null);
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

    public static SideDrawerPanel getSideDrawerPanel(ActivityMap2 map) {
        return map.sideDrawerPanel;
    }

    private void applyInsets() {
        // When the right panel is docked it takes the right inset as its own margin. In that case
        // the map frame gets no right padding, so the inset is never applied twice.
        mapFrame.setPadding(this.insetLeft, insetTop, rightPanelDocked ? 0 : this.insetRight, insetBottom);
        if (rightPanelDocked) {
            applyMargins(sidePanel, 0, insetTop, this.insetRight, insetBottom);
        }
        ViewGroup.MarginLayoutParams layoutParams = (DrawerLayout.LayoutParams) leftDrawer.getLayoutParams();
        layoutParams.setMargins(0, insetTop, 0, insetBottom);
        // Drawer width is 320 dp plus the left inset, and the inset goes back in as padding so the
        // content stays clear of it. At density 2 with a 48 px inset, the width is 688 px.
        float leftWidth = aplicacion.prefs.density * 320.0F;
        int left = this.insetLeft;
        layoutParams.width = (int) (leftWidth + left);
        leftDrawer.setPadding(left, 0, 0, 0);
        leftDrawer.setLayoutParams(layoutParams);
        ViewGroup.MarginLayoutParams layoutParams1 = (DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
        layoutParams1.setMargins(0, insetTop, 0, insetBottom);
        // The right drawer follows the same rule with 280 dp and the right inset. At density 2
        // with a 48 px inset, the width is 608 px.
        float rightWidth = aplicacion.prefs.density * 280.0F;
        int right = this.insetRight;
        layoutParams1.width = (int) (rightWidth + right);
        rightDrawer.setPadding(0, 0, right, 0);
        rightDrawer.setLayoutParams(layoutParams1);
        // Runs after both drawers are resized, so controls are laid out against the new sizes.
        relayoutControls();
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
                        setupTrackMode();
                    }
                } else {
                    setupCourseMode();
                }
            } else {
                setupCompassMode();
            }
        } else if (resetOnNormalMode) {
            mapController.resetRotation(true);
        }
        // Runs for every mode, including unknown ones, after the mode-specific setup.
        mapController.setViewMode(mode);
    }

    public static SyncClient getSyncClient(ActivityMap2 map) {
        return map.syncClient;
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
        DashboardItem source = null;
        DashboardItem destination = null;
        // The dragged and target views are matched against the dashboard items by view identity. A
        // swap happens once both ends are found, and only the first swap is applied, because of
        // the break.
        for (DashboardItem item : (ArrayList<DashboardItem>) dashboardItems) {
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
                DashboardManager.swap(source.id, destination.id);
                rebuildDashboard(true);
                break;
            }
        }
    }

    public static CursorGpsPintable getGpsCursor(ActivityMap2 map) {
        return map.gpsCursor;
    }

    public static void dispatchItemsLoaded(ActivityMap2 map, List list) {
        map.applyLoadedItems(list);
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
        SideDrawerPanel panel = sideDrawerPanel;
        if (panel != null) {
            panel.destroy();
        }
        mapController.release();
        dismissPopups();
        gpsCursor.setDrawing(false);
        // The application-wide screen lock is released only if this activity recorded that it
        // holds it.
        if (screenLockHeld) {
            aplicacion.screenLock.release();
        }
        releaseSensors();
        clearOverlays();
        viewRecycler.recycle(dashboardItems);
        SensorHub.getInstance().stop();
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
        ChartUtils.refresh((LineChart) chartView);
    }

    public static void setAnimating(ActivityMap2 map, boolean value) {
        map.animating = value;
    }
}
