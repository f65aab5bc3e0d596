package com.obdera.oruxmaps.actividades;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.RotatingView;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.pintables.CursorGpsPintable;
import com.obdera.oruxmaps.weather.pojos.ForecastWeather;
import java.util.ArrayList;
import java.util.List;
import unnamed.CoordinateFormatter;
import unnamed.GeoPoint;
import unnamed.OverlayLayer;
import unnamed.Track;
import unnamed.MapGeometry;
import unnamed.ConfirmDialog;
import unnamed.CompassTracker;
import unnamed.BitmapSource;
import unnamed.StatsDrawerPanel;
import unnamed.ChartLongPressMenu;
import unnamed.DisplayOptions;
import unnamed.ColorResources;
import unnamed.ViewshedCalculator;
import unnamed.GridOverlay;
import unnamed.CompSelector;
import unnamed.TileInfo;
import unnamed.SurfaceTypeDialogs;
import unnamed.CompositeElevationProvider;
import unnamed.Waypoint;
import unnamed.RouteTracker;
import unnamed.StatusBarView;
import unnamed.MapHelper;
import unnamed.TrackLogger;
import unnamed.CoordinateInputDialog;
import unnamed.GeoMath;
import unnamed.WaypointTypeDialog;
import unnamed.StatusItemView;
import unnamed.PreferenceUtils;
import unnamed.BuildFlags;
import unnamed.BottomSheetPanel;
import unnamed.MapSource;
import unnamed.ProfileUtils2;
import unnamed.CachedProjection;
import unnamed.UrlMovementMethod;
import unnamed.SensorSubscriber;
import unnamed.InfoPanel;
import unnamed.DrawerMenu;
import unnamed.DragLineOverlay;
import unnamed.WeatherDialog;
import unnamed.MapLoader2;
import unnamed.ScaleBarHelper;
import unnamed.EventLogger;
import unnamed.RouteLabelOverlay2;

public class ActivityMap2 extends MiSherlockFragmentActivity implements CompassTracker.OrientationListener,
        ChartLongPressMenu.ChartSettingsListener, CompSelector.SelectionListener, CoordinateInputDialog.OnCoordinatesSetListener,
        MiSherlockFragmentActivity.UiThreadRunner, MapTouchHandler.MapTouchCallbacks, BottomSheetPanel.DismissListener,
        ShortcutManager.ActionListener, View.OnDragListener, WaypointTypeDialog.OnWaypointSelectedListener {
    /**
     * This is static, so it is shared by all instances and the hint is offered once per process.
     * showOnce also keys it by name.
     */
    public static boolean firstTapHint = true;
    public boolean busy;
    public int rotatingViewState;
    public boolean navigationActive;
    public RotatingView bearingView;
    public boolean autoScrolling;
    public RotatingViewView rotatingView;
    public boolean bearingFollowMode;
    public CursorGpsPintable gpsCursor;
    public boolean fullScreen;
    public int maxScrollX;
    public RouteLabelOverlay2 routeLabel;
    public boolean showRouteLabel;
    public int currentPage;
    public int maxScrollY;
    public DragLineOverlay drawingLayer;
    public boolean routeLabelLocked;
    public int currentMode;
    public GridOverlay gridOverlay;
    public float minMoveDistance;
    public View navIndicator;
    public boolean menuOpen;
    public BitmapSource activeNavigator;
    public View dragHandle;
    public boolean userMovedMap;
    public DrawerMenu drawerHelper;
    public int pendingRequest;
    public boolean mapCentered;
    public TextView distanceLabel;
    public long lastDelayedTime;
    public TextView bearingLabel;
    public boolean refreshPending;
    public long lastOrientationTime;
    public MapController mapController;
    public float currentAzimuth;
    public StatsDrawerPanel statsPanel;
    public float lastAzimuth;
    public Location lastLocation;
    public Animation fadeInAnimation;
    public long lastAlarmTime;
    public ViewGroup overlayContainer;
    public Animation leftPanelSlideAnim;
    public Animation rightPanelSlideAnim;
    public double metersPerPixel;
    public StatusBarView statusBar;
    public int gpsStatus;
    public boolean autoCenter;
    public ImageView scaleBarImage;
    public TextView etaLabel;
    public int mapFlag;
    public int defWptAskTwo;
    public ImageView altitudeIcon;
    public boolean canRotate;
    public int defWptNight;
    public ShortcutManager actionHelper;
    public ViewGroup leftPanel;
    public ViewGroup rightPanel;
    public Waypoint lastWpt;
    public int askWptMode;
    public int dashboardAvailableWidth;
    public double lastDistance;
    public boolean pauseMode;
    public TrackLogger routeManager;
    public RouteTracker routeManager2;
    public long lastUpdateMillis;
    public OverlayLayer routeManager3;
    public long lastTapTime;
    public boolean chartSuppressed;
    public FloatingActionButton fab;
    public int dashboardMaxHeight;
    public Handler uiHandler;
    public boolean diffAltitudeMode;
    public TextView attributionText;
    public TextView scaleBarText;
    public LinearLayout bottomBar2;
    public final SensorSubscriber mapState = new SensorSubscriber();
    public final int[] mapOffset = {0, 0};
    public final double[] doubleBuffer = new double[2];
    public boolean autoFollow = true;
    public int activeMapMode = 1;
    public ArrayList statusItems = new ArrayList<>();
    public final MapHelper mapHelper;
    public final Runnable delayTask;

    public interface IntCallback {
        void onResult(int value);
    }

    public static class DragState {
        public boolean active;
        public float startX;
        public float startY;
        public float endX;
        public float endY;
    }

    public final void updateNextPoiLabel(InfoPanel.Value value) {
        // Only these three value types update a label. All others are ignored.
        switch (value.type) {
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
        Track track = routeManager2.getCurrentTrack();
        if (track != null) {
            // Prefers the track start and falls back to its end. Coordinates are refreshed even
            // when neither exists.
            GeoPoint point = track.getStart();
            if (point != null) {
                setFollowing(false);
                mapController.centerOn(point.latitude, point.longitude);
            } else {
                GeoPoint end = track.getEnd();
                if (end != null) {
                    setFollowing(false);
                    mapController.centerOn(end.latitude, end.longitude);
                }
            }
            updateCoordinates();
        }
    }

    public final void toggleWaypointClustering() {
        DisplayOptions settings = aplicacion.settings;
        // Toggles the flag. The new value is saved to the profile and both overlays reload so they
        // pick it up.
        settings.clusterWaypoints ^= true;
        ProfileUtils2.editProfilePrefs(settings.profile).putBoolean("wp_clus", Aplicacion.instance.settings.clusterWaypoints).apply();
        routeManager3.reload(null);
        routeManager2.reload(null);
        safeToast(Aplicacion.instance.settings.clusterWaypoints ? com.obdera.oruxmapsIGN.R.string.clustered_wpts
                : com.obdera.oruxmapsIGN.R.string.unclustered_wpts, 4);
    }

    public final void onMapSourceSelected(Object source) {
        if (source instanceof MapSource) {
            MapController controller = mapController;
            // Switching source keeps the current centre, scale and zoom level. The new source
            // picks its own layer for that zoom.
            if (controller != null && controller.isReady() && mapController.getMapSource() != null) {
                Location location = mapController.getCenterLocation();
                int zoom = mapController.getMapSource().layers[mapController.getLayerIndex()].zoom;
                float scale = mapController.getScale();
                MapController controller2 = mapController;
                MapSource mapSource = (MapSource) source;
                controller2.loadMapSource(mapSource, mapSource.getLayer(zoom), scale, true, false, location);
                updateMapInfo();
            }
        }
    }

    public final void showSurfaceTypeDialog() {
        SurfaceTypeDialogs.show(this);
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
                mapController.setMapRotation(newAzimuth);
            }
            if (busy) {
                // The dial shows the compass heading relative to the rotated map, so it reads zero
                // when the map already faces the compass direction.
                rotatingView.setDireccion(mapController.getMapRotation() - currentAzimuth);
                rotatingView.invalidate();
            }
            if (lastLocation != null) {
                // The cursor arrow uses the GPS bearing, while its view cone uses the compass.
                // Both are relative to the map rotation.
                gpsCursor.setDirection(mapController.getMapRotation() - lastLocation.getBearing());
                gpsCursor.setViewAngle(mapController.getMapRotation() - currentAzimuth);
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
        Aplicacion.instance.showMessage(com.obdera.oruxmapsIGN.R.string.nothing_to_delete, 0, 4);
        dismissProgressDialog();
    }

    public final void onMapLoaderReady(MapLoader2 loader) {
        Aplicacion.instance.setMapLoader(loader);
        Aplicacion.instance.mapManager.refresh(1);
        if (!paused) {
            ActivityMap2 map = this;
            // The reload is posted to the UI thread and skipped entirely while paused.
            runOnUiThread(() -> map.reloadMap());
        }
    }

    public final void onSearchLinkClick(String link) {
        openSearchLink(link);
    }

    public final void centerOnTrackPoint(int index) {
        Track track = routeManager2.getCurrentTrack();
        if (track == null) {
            return;
        }
        List list = track.getWaypoints();
        // An index at or past the end is ignored.
        if (list.size() > index) {
            GeoPoint point = (Waypoint) list.get(index);
            setFollowing(false);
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
        Location location = mapController.getCenterLocation();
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
                MapGeometry geometry = controller.getProjection();
                // Without a projection nothing can be placed, and the dashboard is not updated for
                // this fix either.
                if (geometry == null) {
                    return;
                }
                // The map turns to the GPS bearing only while following. Once the user has moved
                // the map by hand it keeps its rotation.
                if (bearingFollowMode && autoFollow && !userMovedMap) {
                    mapController.setMapRotation(location.getBearing());
                }
                if (busy) {
                    rotatingView.setDireccion(mapController.getMapRotation() - currentAzimuth);
                    rotatingView.invalidate();
                }
                int[] pixel;
                // This pixel is kept and reused further down, so the projection runs at most once
                // per fix.
                if (showRouteLabel && !routeLabelLocked) {
                    pixel = geometry.toPixel(location.getLatitude(), location.getLongitude(), new int[2]);
                    routeLabel.setPosition(pixel[0], pixel[1], location);
                    updateCoordinates();
                } else {
                    pixel = null;
                }
                gpsCursor.setDirection(mapController.getMapRotation() - location.getBearing());
                gpsCursor.setViewAngle(mapController.getMapRotation() - currentAzimuth);
                if (autoFollow && !userMovedMap) {
                    if (mapCentered) {
                        mapController.centerOn(location.getLatitude(), location.getLongitude());
                    } else {
                        if (pixel == null) {
                            pixel = geometry.toPixel(location.getLatitude(), location.getLongitude(), new int[2]);
                        }
                        // Small moves only redraw, medium moves scroll, large moves recenter
                        int[] center = mapController.getCenterPixel(null);
                        int[] offset = mapController.toScreenOffset(pixel[0] - center[0], pixel[1] - center[1]);
                        float dx = Math.abs(offset[0]);
                        float dy = Math.abs(offset[1]);
                        float minDistance = minMoveDistance;
                        // Both axes must be under minMoveDistance for a plain redraw. If either
                        // axis reaches it, the map scrolls or recenters.
                        if (dx < minDistance && dy < minDistance) {
                            redrawMap();
                        } else if (dx < maxScrollX && dy < maxScrollY) {
                            scrollMapBy(offset[0], offset[1], false);
                        } else {
                            mapController.centerOn(location.getLatitude(), location.getLongitude());
                        }
                    }
                } else {
                    redrawMap();
                }
                updateDashboard();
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
        Aplicacion.instance.showMessage(com.obdera.oruxmapsIGN.R.string.nothing_to_delete, 0, 4);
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
            aplicacion.getExecutor().execute(() -> map.loadWaypointAndCenter(waypointId));
        } else {
            setFollowing(false);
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
                routeManager2.stopAllModes();
                refreshEditPanel(false);
                refreshLayers();
                break;
            case 1:
                {
                    DisplayOptions settings = aplicacion.settings;
                    if (!settings.measuring && !settings.drawingTrack && !settings.drawingRoute) {
                        // With no measuring or drawing active this returns early and skips the
                        // final redraw.
                        return;
                    }
                    routeManager2.finishDrawing();
                    drawingLayer.setDrawing(false);
                    refreshEditPanel(false);
                    refreshLayers();
                    break;
                }
            case 2:
                {
                    routeManager2.toggleStatistics();
                    StatsDrawerPanel panel = statsPanel;
                    if (panel != null) {
                        panel.update();
                    }
                    break;
                }
            case 3:
                routeManager2.startMoveMode();
                refreshEditPanel(false);
                refreshLayers();
                break;
            case 4:
            case 5:
            case 6:
                {
                    drawingLayer.setDrawing(true);
                    // The current centre pixel is stored in mapOffset when drawing starts. Cases 4
                    // to 6 share this path.
                    mapController.getCenterPixel(mapOffset);
                    refreshEditPanel(false);
                    refreshLayers();
                    break;
                }
            case 7:
                routeManager2.startInsertMode();
                refreshEditPanel(false);
                refreshLayers();
                break;
            case 8:
                routeManager2.startDeleteMode();
                refreshEditPanel(false);
                refreshLayers();
                break;
            case 9:
                routeManager2.startJoinMode();
                refreshEditPanel(false);
                refreshLayers();
                break;
            case 10:
                routeManager2.startSplitMode();
                refreshEditPanel(false);
                refreshLayers();
                break;
            case 11:
                {
                    // Moving the selection only updates the drawn point and does not refresh the
                    // panel or layers.
                    routeManager2.selectNextPoint();
                    Waypoint point = routeManager2.getSelectedPoint();
                    drawingLayer.setPoint(point);
                    break;
                }
            case 12:
                {
                    routeManager2.selectPreviousPoint();
                    Waypoint point = routeManager2.getSelectedPoint();
                    drawingLayer.setPoint(point);
                    break;
                }
            default:
                break;
        }
        redrawMap();
    }

    public final void requestTrackCleanup() {
        // Cleanup is refused while recording. It needs a loaded track that has points.
        if (aplicacion.settings.recording) {
            safeToast(com.obdera.oruxmapsIGN.R.string.error_clean, 3);
        } else if (!routeManager.getCurrentTrack().hasPoints()) {
            safeToast(com.obdera.oruxmapsIGN.R.string.no_track_oaded, 3);
        } else {
            dispatchCommand(11);
        }
    }

    public final void openMapPreferences() {
        openPreferences("com.oruxmaps.prefs.PREFS_5", "scr_mps");
    }

    public final void closeCurrentRoute() {
        routeManager2.closeRoute();
    }

    public final boolean hasLocationPermission(boolean background) {
        // A result of 0 means granted. Background location is a separate permission from API 29
        // on, and below that fine location is enough.
        return ColorResources.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0 && (!background
                || Build.VERSION.SDK_INT < 29
                || ColorResources.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0);
    }

    public final void resumeDrawing() {
        DisplayOptions settings = aplicacion.settings;
        if (settings.drawingTrack || settings.drawingRoute) {
            drawingLayer.setDrawing(true);
            Waypoint point = routeManager2.getSelectedPoint();
            if (point != null) {
                drawingLayer.setPoint(point);
            }
        }
    }

    public final void showViewshed(Track track) {
        // Results that arrive after the activity is destroyed are dropped.
        if (!destroyed) {
            routeManager3.clear();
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
        ConfirmDialog.show(this, null, linkAction, message, string, pointAction);
    }

    public final void startEditingWaypoint(Waypoint waypoint, boolean focus, boolean openPanel) {
        // Any running edit mode is stopped before another waypoint is selected.
        applyEditMode(EditMode.STOP_ALL_MODES);
        routeManager2.setSelectedWaypoint(waypoint);
        if (focus) {
            focusWaypoint(waypoint);
        } else {
            showWaypointOfTrack(routeManager2.getCurrentTrack(), waypoint, true);
        }
        openWaypointPanel(openPanel, -1);
        // Drawers are closed only while GPS is off.
        if (!aplicacion.settings.gpsOn) {
            closeDrawers();
        }
    }

    public final void updateScaleBar(boolean updateAttribution) {
        TileInfo tileInfo = mapController.getTileInfo();
        if (tileInfo != null) {
            float scale = mapController.getScale();
            Location location = mapController.getCenterLocation();
            // The field keeps metres per pixel. Times 100 gives the ground length of a 100 px bar.
            // For example, 1.5 m/px with both factors at 1 and scale 2 gives 1.5 * 100 / 2 = 75 m.
            double d1 = (metersPerPixel = tileInfo.getMetersPerPixel(location.getLatitude(), location.getLongitude())) * 100.0;
            DisplayOptions settings = aplicacion.settings;
            double meters = d1 * settings.unitFactor * settings.densityFactor / scale;
            ScaleBarHelper.update(scaleBarText, scaleBarImage, meters);
            if (updateAttribution) {
                MapSource source = mapController.getMapSource();
                // With no map source the attribution is empty rather than null.
                String attribution = source != null ? source.getAttribution() : "";
                // Any URL tag from the previous attribution is cleared before new text is set.
                attributionText.setTag(com.obdera.oruxmapsIGN.R.id.tag_url, null);
                attributionText.setText(Html.fromHtml(attribution));
                attributionText.setMovementMethod(UrlMovementMethod.getInstance());
            }
        }
    }

    public final void onToolsClick() {
        openTools();
    }

    public final void openRss() {
        startActivity(new Intent(this, ActivityRss.class));
    }

    public final void shareScreen(boolean full) {
        View mapView = mapController.getMapView();
        View container = full ? overlayContainer : bottomBar2;
        String[] coords = CoordinateFormatter.format(mapController.getCenterLocation(), aplicacion.settings.coordFormat, MapSource.getDefaultDatum(), null);
        // When the chosen format is already 0 the first result is reused instead of formatting
        // twice.
        String[] coordsDefault = aplicacion.settings.coordFormat == 0 ? coords : CoordinateFormatter.format(mapController.getCenterLocation(), 0, MapSource.getDefaultDatum(), null);
        // Rendering is frozen and the grid hidden before capture. The capture is posted to the map
        // view so it runs after the current UI message finishes.
        mapController.freezeRendering();
        gridOverlay.setHidden(true);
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
        SharedPreferences preferences = ProfileUtils2.getProfilePrefs(aplicacion.settings.profile);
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
        Location location = mapController.getCenterLocation();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // -9999 or less means no elevation at the centre, so the costly calculation is skipped.
        if (CompositeElevationProvider.getInstance().getElevation(latitude, longitude) <= -9999.0F) {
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
            MapGeometry geometry = CachedProjection.forZoom(Math.max(mapController.getTileInfo().zoom, 11), mapController.getMapSource().getProjection());
            int[] pixel = geometry.toPixel(latitude, longitude, new int[2]);
            bottomLeft = geometry.toLatLon(pixel[0] - size, pixel[1] + size, new double[2]);
            topRight = geometry.toLatLon(pixel[0] + size, pixel[1] - size, new double[2]);
        } else {
            // The radius is in metres. Latitude span comes from the point due north and longitude
            // span from the point due east, because a degree of longitude shrinks with latitude.
            // For example, 1000 m north is about 0.009 degrees.
            double distance = radius;
            double[] north = GeoMath.destination(latitude, longitude, 0.0, distance);
            double[] east = GeoMath.destination(latitude, longitude, 90.0, distance);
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
            Aplicacion.instance.showMessage(com.obdera.oruxmapsIGN.R.string.no_dem, 1, 3);
        }
    }

    public final boolean onShareLongClick(View view) {
        shareScreen(true);
        return true;
    }

    public final void onSearchResults(ArrayList list) {
        if (!destroyed && !isFinishing()) {
            setPendingAction(null);
            showSearchResults(list, true, false);
        }
    }

    public final void selectWaypointById(long waypointId, long trackId) {
        Waypoint waypoint = routeManager2.findWaypoint(waypointId, trackId);
        if (waypoint == null) {
            displayProgressDialog(getString(com.obdera.oruxmapsIGN.R.string.proceso_largo), null, false);
            ActivityMap2 map = this;
            aplicacion.getExecutor().execute(() -> map.loadWaypointAndSelect(waypointId));
        } else {
            // If the track is not loaded, a new empty Track is created to hold the waypoint so a
            // current track always exists.
            Track track = routeManager2.getTrackById(trackId);
            if (track == null) {
                track = new Track();
            }
            track.addWaypoint(waypoint, false);
            routeManager2.setCurrentTrack(track);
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
            ProfileUtils2.getDefaultPrefs().edit().putLong("__ld_ck", lastAlarmTime).apply();
        }
    }

    public final void openPreferenceScreen(String screen) {
        openPreferences(screen, null);
    }

    public final void toggleWaypointCircle() {
        DisplayOptions settings = aplicacion.settings;
        settings.showWaypointCircle ^= true;
        ProfileUtils2.getProfilePrefs(settings.profile).edit().putBoolean("circle_wpt", aplicacion.settings.showWaypointCircle).apply();
        redrawMap();
    }

    public final void onStatusItemClick(View view) {
        // Only the first item whose view matches is selected.
        for (StatusItemView item : (ArrayList<StatusItemView>) statusItems) {
            if (item.getView() == view) {
                selectInfoItem(item.item);
                break;
            }
        }
    }

    public void redrawMap() {
        mapController.invalidateMap();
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
        if (aplicacion.settings.gpsOn && lastLocation != null) {
            restartDelayedTask();
        }
    }

    public final void searchAsync(String query) {
        ArrayList list = routeManager3.search(query);
        ActivityMap2 map = this;
        runOnUiThread(() -> map.onSearchResults(list));
    }

    public final boolean hasNoElevationData() {
        CompositeElevationProvider provider = CompositeElevationProvider.getInstance();
        Location location = mapController.getCenterLocation();
        // Written as "not greater than", so a NaN elevation also counts as missing.
        return !(provider.getElevation(location.getLatitude(), location.getLongitude()) > -9999.0F);
    }

    public final void showToolbar() {
        getSupportActionBar().F();
        if (refreshPending) {
            // Message 12 is sent 10 seconds later, and only when a refresh is pending.
            uiHandler.sendEmptyMessageDelayed(12, 10000L);
        }
    }
}
