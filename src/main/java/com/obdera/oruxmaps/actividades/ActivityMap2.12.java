package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.pintables.CursorGpsPintable;
import com.obdera.oruxmapsIGN.R;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Stream;

import unnamed.AlertDialogWrapper;
import unnamed.AlternateRouteCalculator;
import unnamed.AntSensorLogger;
import unnamed.AppBarUtils;
import unnamed.BRouterTask;
import unnamed.BottomSheetPanel;
import unnamed.BuildFlags;
import unnamed.ChartLongPressMenu;
import unnamed.CheckListDialogs;
import unnamed.CompSelector;
import unnamed.CompassFragment;
import unnamed.CompassFragment2;
import unnamed.CompassTracker;
import unnamed.CoordinateInputDialog;
import unnamed.Dashboard;
import unnamed.DashboardManager;
import unnamed.DefaultRouteCalculator;
import unnamed.DialogFactory;
import unnamed.GraphFragment;
import unnamed.IMapLayerController;
import unnamed.InfoPanelFragment;
import unnamed.InitDialogFactory;
import unnamed.KeyedEvent;
import unnamed.MapChangeListener;
import unnamed.MapImageOverlay;
import unnamed.MapSource;
import unnamed.MapboxLayerController;
import unnamed.MessageDialogFragment;
import unnamed.OnlineMapSource;
import unnamed.OverlayFiles;
import unnamed.OverlayLayer;
import unnamed.PointVisitable;
import unnamed.ProfileUtils2;
import unnamed.Providers;
import unnamed.QuickActionMenu;
import unnamed.ResultCallback3;
import unnamed.RouteCalculator;
import unnamed.RouteCreatorLayer;
import unnamed.RouteManager;
import unnamed.RoutePlan;
import unnamed.RouteTypes;
import unnamed.Schedulers3;
import unnamed.SensorSubscriber;
import unnamed.ServiceState;
import unnamed.TileCache;
import unnamed.TrackManager;
import unnamed.TrackRepository;
import unnamed.ViewshedTool;
import unnamed.VtmThemes;
import unnamed.Waypoint;
import unnamed.WaypointTypeDialog;
import unnamed.WptFolders;
import unnamed.WptListFragment;

/**
 * Main map screen. It receives compass, chart, touch, shortcut, drag and dialog callbacks and
 * coordinates the map controller, track and route managers and the tool panels.
 */
public class ActivityMap2 extends MiSherlockFragmentActivity implements CompassTracker.OrientationListener,
        ChartLongPressMenu.ChartSettingsListener, CompSelector.SelectionListener,
        CoordinateInputDialog.OnCoordinatesSetListener, MiSherlockFragmentActivity.UiThreadRunner,
        MapTouchHandler.MapTouchCallbacks, BottomSheetPanel.DismissListener, ShortcutManager.ActionListener,
        View.OnDragListener, WaypointTypeDialog.OnWaypointSelectedListener {
    public boolean compassViewVisible;
    public FrameLayout mainMapFrame;
    public ImageView centerImage;
    public boolean bearingFollowMode;
    public boolean centerOnFix;
    public RotatingViewView rotatingView;
    public boolean compassAlways;
    public boolean infoBarVisible;
    public CursorGpsPintable gpsCursor;
    public boolean navigationActive;
    public int currentMode;
    public int dashboardMaxHeight;
    public BottomSheetPanel activeTool;
    public boolean autoCenter;
    public boolean showCenterMark;
    public boolean hideCenterMark;
    public IMapLayerController layerController;
    public boolean autoFollow;
    public Toolbar toolbar;
    public boolean bottomBarVisible;
    public boolean screenLocked;
    public DrawerLayout drawerLayout;
    public boolean autoHideBars;
    public boolean timedRefresh;
    public MapController mapController;
    public float compassAzimuth;
    public Location lastLocation;
    public LinearLayout bottomBar2;
    public boolean practiceMode;
    public ViewGroup container;
    public long endTime;
    public AppBarLayout appBar;
    public double metersPerPixel;
    public int gpsMode;
    public boolean mapLocked;
    public int defWptAskTwo;
    public Dialog activeDialog;
    public ShortcutManager actionHelper;
    public boolean showPoiArea;
    public ViewGroup overlayContainer;
    public int pendingRequest;
    public double lastDistance;
    public float densityScale;
    public boolean canRoute;
    public TrackManager trackManager;
    public RouteManager routeManager;
    public long timestamp;
    public long lastTimestamp;
    public FloatingActionButton fab;
    public PowerManager.WakeLock wakeLock;
    public int fps;
    public Handler uiHandler;
    public boolean fabEnabled;
    public boolean framesMap;
    public boolean gpsPaintEnabled;
    public LinearLayout bottomBar;
    public final SensorSubscriber mapState = new SensorSubscriber();
    public final int[] mapOffset = {0, 0};
    public final double[] doubleBuffer = new double[2];
    public boolean firstRun = true;
    /**
     * Starts at 1; switchMode compares against this value.
     */
    public int selectedMode = 1;
    public final List intCallbacks = new ArrayList<>();
    public final MapChangeListener mapChangeListener;
    public final ResultCallback3 loadListener;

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

    public final void loadTracks(MapImageOverlay view) {
        List mapDirs = OverlayFiles.getPaths(view);
        loadFiles(mapDirs, false, false);
    }

    public final void reloadInBackground() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // The map refresh runs on the application executor, not the UI thread.
        aplicacion.getExecutor().execute(this::refreshMapAsync);
    }

    public final void showInfoDialog(DialogInterface.OnCancelListener list) {
        // The listener is registered before the dialog is shown, so events raised while it is open
        // reach it.
        aplicacion.eventBus.register(KeyedEvent.TYPE, loadListener);
        activeDialog = new InitDialogFactory().create(this, list);
        activeDialog.show();
    }

    /**
     * Switches only when mode switching is enabled, the mode actually changes and the map is
     * ready; a mode of -1 is the one case that passes true to applyMode. It returns true if it
     * switched or was already in that mode, and false if a different mode was refused.
     */
    public final boolean switchMode(int mode) {
        if (aplicacion.settings.modeSwitching && selectedMode != mode && mapController.isReady()) {
            applyMode(mode == -1);
            selectedMode = mode;
            return true;
        }
        return selectedMode == mode;
    }

    public final void cancelRouting(RouteCalculator calculator, DialogInterface dialog) {
        calculator.cancel();
        dismissProgressDialog();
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
        if (routeManager.getCurrentRoute() != null && defWptAskTwo == 0) {
            MessageDialogFragment dlg = MessageDialogFragment.newInstanceWithButtons(getString(R.string.options), getString(R.string.to_what), true, R.string.to_track, R.string.to_route);
            dlg.setOnPositive(() -> convertToTrack(waypoint));
            dlg.setOnNegative(() -> convertToRoute(waypoint));
            dlg.showDialog(getSupportFragmentManager(), "c_w", true);
        } else {
            if (routeManager.getCurrentRoute() != null && defWptAskTwo == 2) {
                routeManager.addTrack(waypoint);
                // Only waypoints with a parent (parentId of 0 or more) are written back to the
                // repository.
                if (waypoint.parentId > -1)
                    TrackRepository.updateAsync(waypoint);
            } else {
                trackManager.load(waypoint, true);
            }
            mapController.centerOn(waypoint.lat, waypoint.lon);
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
            if (centerOnFix) setFollowGps(false);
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
        if (OverlayLayer.getInstance().isRunning()) OverlayLayer.getInstance().stop();
        else {
            String[] dirnames = WptFolders.getFolderPaths();
            // With several folders the user picks them, all unchecked at first. With one folder or
            // none, the list is loaded as is.
            if (dirnames.length > 1) {
                CheckListDialogs.showMultiChoice(this, getString(R.string.select_folder), WptFolders.getFolderNames(), new boolean[dirnames.length], true, true,
                        (names, check) -> onFoldersSelected(dirnames, names, check));
            } else loadFilesInBackground(dirnames);
            drawerLayout.i();
        }
    }

    public final void openRouteCreator() {
        showRouteCreator(false, true);
    }

    public final void loadTracksAsync() {
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        // Loading is subscribed on the io provider and results are observed on the main scheduler,
        // so the callbacks can touch views.
        TileCache.getInstance().loadFolders().observeOn(Schedulers3.getMainScheduler()).subscribeOn(Providers.io())
                .subscribe(result -> onTracksLoaded(this, (LinkedHashMap) result),
                        error -> onTracksError(this, (Throwable) error), () -> onLoadFinished());
    }

    public final void showOnePosDialog() {
        View dialog = View.inflate(this, R.layout.one_pos_rec, null);
        EditText et_sec = dialog.findViewById(R.id.et_sec);
        // Defaults to "20" when the preference has never been saved.
        et_sec.setText(ProfileUtils2.getPreferences().getString("def_one_pos_v", "20"));
        DialogFactory dw = new DialogFactory.Builder(this)
                .setCustomView(dialog)
                .setTitleRes(R.string.qa_one_pos)
                .setConfirmButtonRes(R.string.ok, (di, i) -> applyPositionOffset(et_sec, di, i))
                .setCancelButtonRes(R.string.cancel, null)
                .create();
        dw.show();
    }

    public final void addSelectedLayer(OnlineMapSource[] maps, DialogInterface dialog, int which) {
        IMapLayerController layer = layerController;
        if (layer instanceof MapboxLayerController) {
            ((MapboxLayerController) layer).addLayer(maps[which]);
            refreshMap();
            // A size of 1 means this was the first layer added, so the options menu is rebuilt
            // only then.
            if (((MapboxLayerController) layerController).getLayers().size() == 1)
                supportInvalidateOptionsMenu();
        }
    }

    public final void updateLocation(PointVisitable location) {
        // Only a BRouter tool is updated, and it receives the map center, not the given point.
        if (activeTool instanceof BRouterTask) {
            Location locCurrent = mapController.getCenter();
            ((BRouterTask) activeTool).setLocation(locCurrent);
        }
    }

    /**
     * PRIMARY and SECONDARY use the alternate calculator and every other type uses the default
     * one. The boolean passed to calculate is true only for PRIMARY and TERTIARY.
     */
    public final void calculateRoute(RoutePlan plan, int routeType, String profile, String options) {
        RouteCalculator calculator;
        if (routeType != RouteTypes.PRIMARY && routeType != RouteTypes.SECONDARY) {
            calculator = new DefaultRouteCalculator();
        } else {
            calculator = new AlternateRouteCalculator();
        }
        final RouteCalculator task = calculator;
        // Cancelling the progress dialog cancels this calculator, so the dialog must be shown
        // before the calculation starts.
        displayProgressDialog(getString(R.string.calculando_ruta), dialog -> cancelRouting(task, dialog), true);
        try {
            // The calculator gets its own list of the plan's points. It reports back through
            // uiHandler.
            calculator.calculate(new ArrayList<>(plan.getPoints()), uiHandler,
                    routeType == RouteTypes.PRIMARY || routeType == RouteTypes.TERTIARY, profile, options);
        } catch (Exception e) {
            // A synchronous failure has no result to close the dialog, so it is dismissed here.
            dismissProgressDialog();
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
        setFollowGps(centerOnFix);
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

    @Override
    public void onAzimuthChanged(float azimuth) {
        mapController.setAzimuth(azimuth);
        if (lastLocation != null) {
            // Both cursor angles are taken relative to the map rotation. For example, rotation 30
            // and GPS bearing 90 give a direction of -60. Heading uses the stored compassAzimuth,
            // not the azimuth argument.
            gpsCursor.setDirection(mapController.getRotation() - lastLocation.getBearing());
            gpsCursor.setHeading(mapController.getRotation() - compassAzimuth);
        }
        if (compassViewVisible) {
            rotatingView.setDireccion(-compassAzimuth + mapController.getRotation());
            rotatingView.invalidate();
        }
    }

    public final void chooseDashboardItem(Dashboard.Item current) {
        CompSelector.show(new CompSelector.SelectionListener() {
            @Override
            public void onCancel() {}

            @Override
            public void onSelected(Dashboard.Item selected) {
                DashboardManager.replaceItem(ActivityMap2.getDashboardItems(ActivityMap2.this), current, selected);
                ActivityMap2.setDashboardChanged(ActivityMap2.this, true);
            }
        }, this, DashboardManager.getAvailableItems());
    }

    public final void selectVtmTheme() {
        if (!isVtmAvailable()) {
            safeToast(R.string.no_vtm, 3);
            return;
        }
        VtmThemes.Theme[] themes = VtmThemes.getThemes(false, true);
        String[] names = Stream.of(themes).map(theme -> getThemeName(theme)).toArray(size -> newThemeNameArray(size));
        new AlertDialogWrapper.Builder(getActivityContext()).setTitle(getString(R.string.sel_vtm_theme))
                .setItems(names, (dialog, which) -> onThemeSelected(themes, dialog, which))
                .setNegativeButton(R.string.cancel, null).create().styleAndShow();
    }

    public final void startRoutePlanning() {
        // The built-in planner opens only when not already planning and no external planner is
        // set. Otherwise action 120 is dispatched.
        if (!routeManager.isPlanning() && !aplicacion.settings.externalPlanner) {
            openPlanner(0);
        } else {
            dispatchAction(120);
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
        if (AntSensorLogger.getInstance().needsConfiguration(hr, cad, bike, bal, band, walk, power)) {
            safeToast(R.string.ant_not_conf, 3);
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_8");
        } else if (hr || cad || bike || bal || band || walk || power) {
            safeToast(R.string.title_connecting, 4);
            aplicacion.tracker.start(ServiceState.ServiceType.ANTLOGGER, hr, cad, bike, bal, band, walk, power);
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

    public final void resetMapRotation() {
        mapController.resetRotation();
        mapController.redraw();
    }

    public final void setDefaultMapMode(DialogInterface dialog, int item) {
        currentMode = item;
        // The mode is stored as a string under the current profile. The old mode is stopped before
        // the new one is set.
        ProfileUtils2.getEditor(Aplicacion.instance.settings.profileName)
                .putString("app_def_map_mode", String.valueOf(currentMode)).apply();
        stopCurrentMode();
        setMode(currentMode);
    }

    public final void openHeightMap() {
        MapSource currentMap = mapController.getCurrentMap();
        if (currentMap == null) return;
        // These map types are rejected before any extras are built, so the height-map screen only
        // ever receives tile-based maps.
        if (currentMap.type == MapSource.MapType.MAPBOX_MBTILES ||
                currentMap.type == MapSource.MapType.MVT_MBTILES ||
                currentMap.type == MapSource.MapType.ONLINE_SUSCRIPTION) {
            safeToast(R.string.err_nofear, 3);
            return;
        }

        Intent i = new Intent(this, ActivityHeightMap.class);
        // mapOffset is a reused two-element buffer that getCenterPixel fills with x and y.
        mapController.getCenterPixel(mapOffset);
        i.putExtra("x", mapOffset[0]);
        // The y offset is shifted down by half the dashboard height. For example, a center pixel y
        // of 400 with dashboardMaxHeight 200 sends 500.
        i.putExtra("y", mapOffset[1] + dashboardMaxHeight / 2);
        Location loc = mapController.getCenter();
        i.putExtra("lat", loc.getLatitude());
        i.putExtra("lon", loc.getLongitude());
        i.putExtra("tileSize", currentMap.getTileSize());
        i.putExtra("escala", (float) currentMap.tiles[mapController.getZoomIndex()].getScale());
        i.putExtra("mapa", currentMap.getFolder() + currentMap.getFileName());
        i.putExtra("indiceMapa", mapController.getZoomIndex());
        startActivityForResult(i, 66);
    }

    public final void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            hideSystemBars();
            hideActionBar();
        } else {
            applySystemUiFlags();
            postDelayedRefresh();
        }
        mainMapFrame.requestLayout();
    }

    public final void showSvSelector() {
        // Same opening sequence as the route creator, with the viewshed tool as the active panel.
        if (hideMapPanels()) {
            centerImage.setVisibility(View.VISIBLE);
            if (centerOnFix) setFollowGps(false);
            ViewshedTool tool = new ViewshedTool(this, mapController, this::onLayerSelected);
            activeTool = tool;
            tool.show(container, 0, 0);
            mapChangeListener.onMapChanged(null);
        }
    }

    public interface IntCallback {
        void onResult(int value);
    }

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
            setFragmentArgs(fragment, position, ActivityMap2.getScreenSize(ActivityMap2.this)[1]);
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
                    return new CompassFragment2();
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
            args.putDoubleArray("pos", ActivityMap2.getCurrentPosition(ActivityMap2.this));
            fragment.setArguments(args);
        }

        @Override
        public int getItemCount() {
            // Must stay equal to the number of cases in createPageFragment. Any other position
            // throws IllegalArgumentException.
            return 5;
        }
    }

    public static class TouchState {
        public float startX;
        public float startY;
        public float endX;
        public float endY;
        public boolean active;
    }
}
