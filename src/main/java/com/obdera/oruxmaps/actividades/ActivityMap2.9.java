package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import unnamed.ActionResolver;
import unnamed.ActivityNav;
import unnamed.AppSettings;
import unnamed.BitmapSource;
import unnamed.BluetoothConnectionState;
import unnamed.BottomSheetPanel;
import unnamed.BuildFlags;
import unnamed.ChartHelper;
import unnamed.ChartPanel;
import unnamed.ChartSettingsDialog;
import unnamed.ColorResources;
import unnamed.CompSelector;
import unnamed.CompassTracker;
import unnamed.ContourDialogs;
import unnamed.ContourLayerRenderer;
import unnamed.CoordinateInputDialog;
import unnamed.DashboardItemView;
import unnamed.Dismissable;
import unnamed.DragLineOverlay;
import unnamed.GraphFragment;
import unnamed.GraphSettings;
import unnamed.ImageOverlay;
import unnamed.IntentHelper;
import unnamed.LayeredNavigator;
import unnamed.MapDelegate;
import unnamed.MapGeometry;
import unnamed.MapObserver;
import unnamed.MapOverlay;
import unnamed.MapSource;
import unnamed.MapState;
import unnamed.OverlayLayer;
import unnamed.PopupFactory;
import unnamed.ProfileUtils2;
import unnamed.RouteLabelOverlay2;
import unnamed.RouteTracker;
import unnamed.TileInfo;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackLogger;
import unnamed.UpdateChecker;
import unnamed.VibrationHelper;
import unnamed.Waypoint;
import unnamed.WaypointPicker;
import unnamed.us6;

/**
 * Main map screen of the app.
 */
public class ActivityMap2 extends MiSherlockFragmentActivity
        implements CompassTracker.OrientationListener, ChartSettingsDialog.ChartSettingsListener,
        CompSelector.SelectionListener, CoordinateInputDialog.OnCoordinatesSetListener,
        MiSherlockFragmentActivity.UiThreadRunner, MapTouchHandler.MapTouchCallbacks,
        BottomSheetPanel.FragmentHost, ShortcutManager.ActionListener,
        View.OnDragListener, WaypointPicker.OnWaypointSelectedListener {

    /**
     * Request code used for the Bluetooth permission request in ensureBluetooth.
     */
    private static final int PER_REQ_BLUETOOTH = 20;

    public static boolean firstResume = true;
    public boolean busy;
    public boolean drawingMode;
    public FrameLayout mainMapFrame;
    public ImageView centerImage;
    public boolean navigationActive;
    public boolean centerOnFix;
    public boolean autoScrolling;
    public boolean bearingFollowMode;
    public boolean mapCentered;
    public boolean pendingRecenter;
    public boolean gpsActive;
    public int dashboardAvailableWidth;
    // Drawing/measurement overlay
    public RouteLabelOverlay2 drawingCanvas;
    public boolean centered;
    public int dashboardMaxHeight;
    public DragLineOverlay drawingLayer;
    public boolean measuring;
    public BottomSheetPanel activeTool;
    public TextView statusText;
    public boolean centerModeAuto;
    public boolean chartEnabled;
    public View navIndicator;
    public boolean toolbarHidden;
    public boolean chartAutoScale;
    public BitmapSource activeNavigator;
    public View dragHandle;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public boolean chartShown;
    public long lastChartUpdate;
    public MapController mapController;
    public Location lastLocation;
    public View chartLegend;
    public boolean useAltChart;
    public boolean immersive;
    public long lastTapTime;
    public double navCanvasPixelsPerMeter;
    public boolean resetNavOnResume;
    public Dismissable pendingDialog;
    public int gpsMode;
    public boolean resetNavPending;
    public ImageView altitudeIcon;
    public boolean chartMode;
    public int activeMapMode;
    public boolean backPressedOnce;
    public ViewGroup mapContainer;
    public ShortcutManager actionHelper;
    public boolean upGraphAlt;
    public ViewGroup overlayContainer;
    public int gpsStatus;
    public boolean clipboardDb;
    public Waypoint currentWaypoint2;
    public int layerIndex;
    public View altitudeChart;
    public double lastValue;
    public int bottomInset;
    public View altitudeChartLegend;
    public double latitude;
    public float densityScale;
    public int topInset;
    public View altChartView;
    public TrackLogger routeManager;
    public RouteTracker routeManager2;
    public OverlayLayer routeManager3;
    public boolean menuOpen;
    public FloatingActionButton fab;
    public ActionResolver actionResolver;
    public boolean gestureActive;
    public Handler uiHandler;
    public boolean autoRotate;
    public final MapState mapState = new MapState();
    /** Scratch buffer for the map centre in pixels. */
    public final int[] mapOffset = {0, 0};
    /** Scratch array for coordinate conversion. */
    public final double[] doubleBuffer = new double[2];
    public int currentMode2 = 1;
    public ArrayList dashboardItems = new ArrayList<>();
    public final MapObserver mapObserver;
    public final MapDelegate mapDelegate;
    public final View.OnClickListener onSlideClick;
    public final View.OnClickListener onMenuClick;
    public final DashboardItemView.DashboardListener infoListener;

    public final void updateAltitudeChart() {
        // Both candidate views are cast to LineChart, so whichever one useAltChart selects must be
        // a chart.
        LineChart chart = (LineChart) (useAltChart ? altChartView : altitudeChart);
        boolean chartVisible = chart.getVisibility() != View.GONE;
        if (chartEnabled) {
            AppSettings settings = aplicacion.settings;
            if (settings.routingActive && settings.gpsOn) {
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
    public void onChartSettingsChanged(GraphSettings gs) {
        // Forward the new settings to the first graph fragment.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof GraphFragment) {
                ((ChartSettingsDialog.ChartSettingsListener) f).onChartSettingsChanged(gs);
                // Only the first GraphFragment found receives the settings; any others keep their
                // old ones.
                break;
            }
        }
    }

    public final void toggleRouting() {
        Track track = routeManager2.getRoute();
        // Starting routing needs a route that carries route data. Stopping is always allowed.
        if (!aplicacion.settings.routingActive && (track == null || track.getRoute() == null)) {
            safeToast(R.string.not_allowed_here, 3);
            return;
        }
        // Navigation is reset only when routing is being started while GPS is off.
        if (!aplicacion.settings.routingActive && !aplicacion.settings.gpsOn) resetNavigation();
        applyModeAction(aplicacion.settings.routingActive ? MapAction.STOP_ALL_MODES : MapAction.SWITCH_ROUTING);
    }

    public final void updateRoutingMenu() {
        if (!hasRouteLayers()) return;
        ((LayeredNavigator) activeNavigator).removeTopLayer();
        // The options menu is rebuilt only once the last layer has been removed.
        if (((LayeredNavigator) activeNavigator).getLayers().isEmpty()) {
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
        return activeNavigator instanceof LayeredNavigator;
    }

    public final void selectItem(int idx) {
        enableGpsMode(idx, false);
    }

    // Stats buttons open their screens; any other view runs the resolved action.
    public void fabClick(View v) {
        int id = v.getId();
        if      (id == R.id.nav_track_stats) openTrackStats();
        else if (id == R.id.nav_route_stats) openStats();
        else IntentHelper.open(this, actionResolver.getAction());
    }

    public final void onRecenterClick2(View v) {
        if (autoScrolling) return;
        animateMapTo(mapController.getCurrentAngle(), !mapCentered ? -mapController.getBearing() : 0f,
                mapController.getScale(), mapController.getScale());
    }

    public final void onListenerChanged(BottomSheetPanel caller, boolean mode) {
        if (!centerModeAuto)
            centerImage.setVisibility(View.INVISIBLE);
        if (centerOnFix)
            updateCenterFix(true);
    }

    public final void refreshMapState() {
        prepareRefresh();
        refreshDashboard(false);
        mapState.apply(dashboardItems);
        aplicacion.tracker.refresh();
        mapController.refreshLayers();
        if (bearingFollowMode) mapController.setBearing(routeManager.getBearing());
        if (aplicacion.settings.gpsOn) {
            Location loc = routeManager.getLastLocation();
            if (loc != null) onLocationUpdated(loc);
        }
        if (aplicacion.settings.navigatingToWaypoint) {
            Waypoint wp = routeManager2.getTargetWaypoint();
            if (wp != null) drawingLayer.setTarget(wp);
        }
        if (aplicacion.settings.navigatingToWaypoint || aplicacion.settings.routingActive)
            routeManager2.refresh();
        onTrackTasks();
        if (busy || navigationActive || autoScrolling) hasFeatureAccess();
        refreshAll();
        clearDashboardItems();
        // resetNavPending is cleared afterwards, so this reset happens at most once per pending
        // request.
        if (resetNavPending && resetNavOnResume && !aplicacion.settings.gpsOn) {
            resetNavigation();
            resetNavPending = false;
        }
        updateAltitudeInfo(true);
        refreshDrawing();
        // firstResume is static, so the update prompt and the pending notice run once per process,
        // not once per activity instance.
        if (firstResume) {
            firstResume = false;
            if (BuildFlags.checkOnStart || BuildFlags.promptOnStart)
                UpdateChecker.prompt(this, null);
            if ((BuildFlags.showNotice || BuildFlags.checkOnStart || BuildFlags.noticeOnStart) &&
                 !aplicacion.settings.startupNoticeDisabled) {
                UpdateChecker.notifyPending();
            }
        }
    }

    public final boolean refreshLocationView() {
        // Without a fix and outside measuring this returns false and changes nothing; drawing mode
        // alone does not bypass it.
        if (!measuring && lastLocation == null) return false;
        drawingCanvas.setDrawing(drawingMode || measuring);
        drawingCanvas.setFlags(true, drawingMode || measuring, true, !clipboardDb);
        MapGeometry prj = mapController.getGeometry();
        // In drawing or measuring mode, or when no geometry is available, the line starts at the
        // map centre; otherwise it starts at the last fix.
        if (drawingMode || measuring || prj == null) {
            Location c = mapController.getCenterLocation();
            mapController.getCenterPixel(mapOffset);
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
        if (activeTool instanceof ChartPanel) ((ChartPanel) activeTool).startFling();
        refreshMap();
    }

    public final void toggleGeoNav() {
        // Navigation is reset only when geo navigation is being started with GPS off, and the
        // reset comes before the target check.
        if (!aplicacion.settings.geoNavActive && !aplicacion.settings.gpsOn) resetNavigation();
        if (aplicacion.settings.geoNavActive) {
            applyModeAction(MapAction.STOP_ALL_MODES);
        } else {
            Waypoint wp = routeManager2.getTargetWaypoint();
            // Without a target waypoint nothing starts and no message is shown.
            if (wp != null) {
                routeManager2.setTargetWaypoint(wp);
                applyModeAction(MapAction.SWITCH_GEO_NAV_CURRENT);
            }
        }
    }

    public final void onOverlayDeleted() {
        routeManager3.removeAll();
        refreshMap();
        refreshAll();
        safeToast(R.string.ovelay_deleted, 4);
    }

    public final void deleteCurrentRoute() {
        Track t = routeManager.getCurrentTrack();
        // A negative id marks an unsaved track, which cannot be deleted or reloaded.
        if (t.id > -1L) {
            applyModeAction(MapAction.DELETE);
            // The same id is reloaded right after the DELETE action.
            loadTracksById(new long[]{t.id}, true, false);
        } else
            safeToast(R.string.error_backtrack, 3);
    }

    public final void bindViewClicks(View v) {
        v.setOnLongClickListener(v1 -> startDragView(v1));
        v.setOnDragListener(this);
        v.setOnClickListener(v1 -> onMapItemClicked(v1));
    }

    /**
     * Requests the Bluetooth permissions (Android 12+) or asks the user to switch Bluetooth on.
     */
    public final boolean ensureBluetooth(int mode) {
        if (Build.VERSION.SDK_INT >= 31 &&
                (ColorResources.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                 ColorResources.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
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
        intent.putExtra("track_id", t.id);
        // Tracks with a negative id never open the editor.
        if (t.id >= 0L) startActivityForResult(intent, 18);
    }

    public final void onClearClick(View v) {
        processSelection(null);
    }

    public final void resetMapOffset() {
        mapController.panBy(0f, 0f);
    }

    public final void createTrackFromFile(MapSource map) {
        Track t = new Track();
        t.setName(map.getName());
        // The centre is the midpoint of corners 0 and 1 of the first tile, so lons 2.0 and 4.0
        // give 3.0. The map must have at least one tile.
        double lon = ((map.tiles[0].getCorner(0).lon
                + map.tiles[0].getCorner(1).lon) / 2.0);
        double lat = ((map.tiles[0].getCorner(0).lat
                + map.tiles[0].getCorner(1).lat) / 2.0);
        ImageOverlay esp = new ImageOverlay(map, t, 0, 0, lat, lon);
        esp.setLonStart(map.tiles[0].getCorner(0).lon);
        esp.setLonEnd(map.tiles[0].getCorner(1).lon);
        esp.setLatStart(map.tiles[0].getCorner(0).lat);
        esp.setLatEnd(map.tiles[0].getCorner(1).lat);
        // For OTRK maps the path is a directory joined with the map name; for other types the path
        // is the file itself.
        File file = map.getType().equals(MapSource.Type.OTRK) ?
                new File(map.getPath(), map.getName()) :
                new File(map.getPath());
        esp.filePath = file.getAbsolutePath();
        t.addOverlay(esp);
        routeManager3.addTrack(t, true, false, true);
        mapController.centerOn(lon, lat);
        refreshAll();
    }

    public Handler getHandler() {
        return uiHandler;
    }

    @Override
    public void onLongPress2(float x, float y) {
        if ((!autoRotate || !menuOpen) && !paused && mainMapFrame != null) {
            BottomSheetPanel tool = activeTool;
            if (tool == null || tool.acceptsMapInput()) {
                if (autoRotate && menuOpen) {
                    showLowPowerWarning();
                    return;
                }
                if (!paused && mainMapFrame != null) {
                    BottomSheetPanel currentTool = activeTool;
                    if (currentTool == null || currentTool.acceptsMapInput()) {
                        TileInfo tile = mapController.getTileInfo();
                        if (tile != null) {
                            int ly = (int) y;
                            int lx = (int) x;
                            int[] mxy = mapController.screenToMap(lx, ly, null);
                            tile.getProjection().toLatLon(mxy[0], mxy[1], doubleBuffer);

                            ArrayList sobjsAux = new ArrayList<>();
                            MapOverlay.ViewParams param = mapController.findItemsAt(sobjsAux, mxy[0], mxy[1]);
                            // Only selectable items are kept, and every found item is cast to
                            // Waypoint.
                            List sobjs = (List) sobjsAux.stream()
                                    .filter(item -> isSelectable((Waypoint) item))
                                    .collect(Collectors.toList());

                            if (activeTool != null) activeTool.onItemsFound(sobjs, param);

                            // Waypoints o líneas
                            if (sobjs.size() == 1) {
                                Waypoint wpt = (Waypoint) sobjs.get(0);
                                // The shift is 35 scaled by screen density and divided by map
                                // scale: density 2 at scale 1 gives 70 map pixels, and at scale 2
                                // gives 35. It is then rotated by the map rotation.
                                int offset = (int) (aplicacion.settings.screenDensity * 35.0F / mapController.getScale());
                                float[] vector2d = mapController.rotateVector(offset, offset, mapController.getRotation());
                                wpt.moveTo((int) (wpt.screenX - vector2d[0]), (int) (wpt.screenY - vector2d[1]));
                                VibrationHelper.vibrateWarning();
                                refreshMap();
                                // These fields together with gpsActive make startFling confirm
                                // this waypoint's position when the gesture ends.
                                currentWaypoint2 = wpt;
                                lastValue = wpt.lon;
                                latitude = wpt.lat;
                                densityScale = wpt.scale;
                                gpsActive = true;
                                if (activeTool != null) activeTool.onWaypointSelected(wpt);
                            } else {
                                // Zero or several hits open the popup at the press point instead
                                // of picking a waypoint.
                                pendingDialog = PopupFactory.show(lx, ly, mainMapFrame, layerIndex, mapController, onSlideClick);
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
        applyOverlayFlag(aplicacion.settings.overlayEnabled);
    }

    public final void toggleAspectOverride() {
        // Turning the aspect overlay on requires DEM data, while turning it off is always allowed.
        // Otherwise the drawers close and command 110 is dispatched.
        if (aplicacion.settings.aspectOverlay || !hasNoDemData()) {
            aplicacion.settings.aspectOverlay = !aplicacion.settings.aspectOverlay;
            ProfileUtils2.getPreferences(aplicacion.settings.profile).edit()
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
        us6.F0(findViewById(android.R.id.content),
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
        onQuickAction();
    }

    public final void updateNavigationPanel() {
        if (aplicacion.settings.gpsOn && aplicacion.settings.navPanelEnabled &&
                (aplicacion.settings.routingActive || aplicacion.settings.navigatingToWaypoint)) {
            navIndicator.setVisibility(View.VISIBLE);
            // While the panel is shown, the listener receives the three next-point fields; in
            // every other case it is unsubscribed.
            aplicacion.messenger.subscribe(infoListener, DashboardItemView.FieldType.ETE_NEXTPOI.id,
                    DashboardItemView.FieldType.RUMBO_NEXTPOINORTEVERDADERO.id,
                    DashboardItemView.FieldType.DISTANCIA_NEXTPOI.id);
        } else {
            navIndicator.setVisibility(View.GONE);
            aplicacion.messenger.unsubscribe(infoListener);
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
        animateRotationTo(centerX, centerY, true);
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
        ProfileUtils2.getPreferences(aplicacion.settings.profile).edit()
                .putBoolean("enable_tts", aplicacion.settings.ttsEnabled).apply();
        aplicacion.showToastResourceOnMain(
                aplicacion.settings.ttsEnabled ? R.string.tts_on : R.string.tts_off,
                0, 4);
    }

    public final void toggleContours() {
        if (aplicacion.settings.contoursEnabled) {
            aplicacion.settings.contoursEnabled = false;
            toggleRoute(true);
        } else if (ContourLayerRenderer.getProvider() == null) {
            closeDrawers();
            ContourDialogs.show(this, () -> enableContours());
        } else {
            aplicacion.settings.contoursEnabled = true;
            toggleRoute(true);
        }
        // The flag is persisted in all three branches.
        ProfileUtils2.getPreferences(aplicacion.settings.profile).edit()
            .putBoolean("mf_contours", aplicacion.settings.contoursEnabled).apply();
    }

    public final void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().w(false);
        getSupportActionBar().D("");
        getSupportActionBar().v(true);
    }

    public boolean hasRouteLayers() {
        BitmapSource navigator = activeNavigator;
        return navigator instanceof LayeredNavigator && !((LayeredNavigator) navigator).getLayers().isEmpty();
    }

    public final void updateStateNow(boolean z) {
        updateState(z, false);
    }

    public final void onTrackLoaded(Track t) {
        dismissProgressDialog();
        // Empty tracks are not added, but the progress dialog is dismissed either way.
        if (!t.getPoints().isEmpty()) {
            OverlayLayer.getInstance().addTrack(t, true, true, true);
            refreshMap();
            refreshAll();
        }
    }
}
