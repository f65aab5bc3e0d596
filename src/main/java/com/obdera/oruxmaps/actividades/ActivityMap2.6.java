package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.RotatingViewView;
import com.obdera.oruxmaps.misviews.pintables.CursorGpsPintable;
import com.obdera.oruxmapsIGN.R;

import java.io.File;

import unnamed.AreaCalculator;
import unnamed.BatteryOptimizationUtil;
import unnamed.BitmapSource;
import unnamed.BottomSheetPanel;
import unnamed.BuildFlags;
import unnamed.ChartLongPressMenu;
import unnamed.CompSelector;
import unnamed.CompassTracker;
import unnamed.CoordinateInputDialog;
import unnamed.Datum;
import unnamed.DatumRegistry;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.DisplayOptions;
import unnamed.GeoPhoto;
import unnamed.GeoPoint;
import unnamed.IconLoader;
import unnamed.LoadTask;
import unnamed.MapSource;
import unnamed.MapStyleManager;
import unnamed.MapTileLoader;
import unnamed.MapsforgeBitmapSource;
import unnamed.MediaCaptureUtils;
import unnamed.MessageDialogFragment;
import unnamed.MockLocationProvider;
import unnamed.OverlayLayer;
import unnamed.PreferenceStore;
import unnamed.RouteLabelOverlay;
import unnamed.RouteTracker;
import unnamed.ScreenCapture2;
import unnamed.SensorCheck;
import unnamed.SensorSubscriber;
import unnamed.TileManager;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackExporter;
import unnamed.TrackLogger;
import unnamed.TrackerService;
import unnamed.ViewPositioner;
import unnamed.Waypoint;
import unnamed.WaypointTypeDialog;

/**
 * Map screen activity. It is also the listener for compass, chart, selection, coordinate, touch,
 * bottom-sheet, shortcut, drag and waypoint-type callbacks, so all of those handlers share this
 * activity's fields.
 */
public class ActivityMap2 extends MiSherlockFragmentActivity
        implements CompassTracker.OrientationListener,
        ChartLongPressMenu.ChartSettingsListener,
        CompSelector.SelectionListener,
        CoordinateInputDialog.OnCoordinatesSetListener,
        MiSherlockFragmentActivity.UiThreadRunner,
        MapTouchHandler.MapTouchCallbacks,
        BottomSheetPanel.FragmentHost,
        ShortcutManager.ActionListener,
        View.OnDragListener,
        WaypointTypeDialog.OnWaypointSelectedListener {

    // ======== View references ========
    public ImageView centerImage;
    public ImageView compassView;
    public RotatingViewView rotatingView;
    public FrameLayout mainMapFrame;
    public ViewGroup container;

    // ======== Compass state ========
    public int currentMode2 = 1;
    public int centerIconMode;

    public int gpsMode;
    public int gpsStatus;
    public double latitude;

    // ======== Dashboard ========
    public boolean dashboardLong;
    public int dashboardMaxHeight;
    public int dashboardAvailableWidth;

    public int pendingRequest;
    public boolean busy2;
    public boolean centerOnFix;

    public Handler uiHandler;
    public MapController mapController;

    // ======== Map settings ========
    public int mapLayerIndex;
    public float mapScale;
    public boolean mapCentered;
    public boolean bearingFollowMode;
    public boolean autoCenter;
    public boolean mapLocked;
    public int leftPadding;
    public int layerIndex;
    public boolean fullscreen;
    public int bottomInset;
    public boolean framesMap;
    public float scaleFactor;

    public MediaCaptureUtils.CaptureRequest photoUri;

    // ======== Track state ========
    public TrackLogger routeManager;
    public RouteTracker routeManager2;
    public OverlayLayer routeManager3;
    public RouteLabelOverlay drawTool;
    public Location lastLocation;
    public double lastDistance;

    // ======== Screen metrics ========
    public int screenHeight;
    public int leftInset;
    public int chartHeight;
    public boolean keepScreenOn;
    public boolean ignoreGpsLocation;

    public final SensorSubscriber mapState = new SensorSubscriber();
    public boolean upGraphAlt;
    public int rightInset;

    public boolean locationLoggingEnabled;
    public CursorGpsPintable gpsCursor;
    public int trackedObject;

    public ViewPositioner actionResolver;
    public boolean autoFollow;
    public boolean chartEnabled;
    public BitmapSource activeNavigator;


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

        String deviceAddress = Aplicacion.instance.settings.powerDeviceAddress;
        boolean secondPreference = aplicacion.settings.powerAutoConnect;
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
                    ActivityMap2.trackLoggerOf(ActivityMap2.this).setTrack(loadedTrack);
                    // A null last point means the loaded track has no points, so there is nothing
                    // to center on and the map is only redrawn.
                    GeoPoint lastPoint = ActivityMap2.trackLoggerOf(ActivityMap2.this).getCurrentTrack().getLastPoint();
                    if (lastPoint != null) {
                        scheduleIndicator(false);
                        ActivityMap2.mapControllerOf(ActivityMap2.this).centerOn(lastPoint.latitude, lastPoint.longitude);
                        ActivityMap2.refreshOverlays(ActivityMap2.this);
                    } else {
                        redrawMap();
                    }
                    ActivityMap2.refreshTrackState(ActivityMap2.this);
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
                ActivityMap2.uiHandlerOf(ActivityMap2.this).post(() -> onLoaded(track));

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
        if (aplicacion.settings.useAltRecorder) {
            routeManager.stopConnectivityMonitoring();
        } else {
            routeManager.startNetworkMonitoring();
        }
        refreshAll();
    }

    public final void handleGpsTrackingButton() {
        DisplayOptions settings = aplicacion.settings;
        if (settings.gpsEnabled) {
            if (settings.logging) {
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
        ScreenCapture2.captureMap(activeNavigator, mapView, addFiles, mapController.getCurrentSource().getCode(), dialogTitles[2], urls[2]);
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
        MapSource currentSource = mapController.getCurrentSource();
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
        boolean centered = show && mapController.hasFix();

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
        if (SensorCheck.isSupported()) {
            dispatchCommand(106);
        }
    }

    /**
     * Creates a new track segment
     */
    public final void createNewSegment() {
        if (aplicacion.settings.logging) {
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
        if (aplicacion.settings.logging) {
            setLocationLogging(!locationLoggingEnabled);
            if (!aplicacion.settings.gpsEnabled) {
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
            if (routeManager.getCurrentTrack().hasTrackPoints()) {
                dispatchCommand(1);
            } else {
                enableGpsMode(0, true);
            }
        }
    }


    /**
     * Opens the POI database for the current map area
     */
    public void openPoiDatabase(boolean checkAndRun) {
        if (mapController.getCurrentSource() != null) {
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
        if (navigator instanceof MapsforgeBitmapSource) {
            return ((MapsforgeBitmapSource) navigator).getStyle();
        }
        // Only a Mapsforge navigator has its own style. For any other navigator, the controller's
        // Mapsforge database is used.
        return mapController.getMapsforgeDatabase();
    }

    public final void startTripComputerDefault() {
        startTripComputer(false);
    }

    public final void exportWaypointTrack(Waypoint waypoint, DialogInterface dialog, int which) {
        TrackExporter.showExportDialog(this, waypoint.track, Aplicacion.instance.settings.exportPath, false, true, false, true);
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
                    scheduleIndicator(false);
                    mapController.centerOn(firstPoint.latitude, firstPoint.longitude);
                    onTrackTasks();
                }
                break;
            case 3:
                scheduleIndicator(false);
                mapController.centerOnCurrent();
                onTrackTasks();
                break;
            case 4:
                if (lastLocation != null) {
                    mapController.centerOn(lastLocation.getLatitude(), lastLocation.getLongitude());
                    onTrackTasks();
                }
                break;
        }
        // Runs after every action, including the cases that did nothing because there was no point
        // or no last location.
        scheduleIndicator(false);
    }

    public final void enableBearingFollow() {
        bearingFollowMode = true;
        mapController.setRotationEnabled(true);
        mapController.setRotationAngle(routeManager.getHeading());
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
        DisplayOptions settings = aplicacion.settings;
        settings.circleCenter = !settings.circleCenter;
        // The toggle is kept in memory and also stored in the current profile's preferences, so it
        // persists.
        PreferenceStore.forProfile(settings.profileName).edit().putBoolean("circle_center", aplicacion.settings.circleCenter).apply();
        redrawMap();
    }

    public final void goToNextWaypoint() {
        applyModeAction(ModeAction.NEXT_WPT);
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
        Location voiceLocation = aplicacion.settings.gpsEnabled && !ignoreGpsLocation ? routeManager.getCurrentLocation() : null;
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
        mapController.setRotationAngle(0.0F);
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
        float density = aplicacion.settings.uiScale;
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

    public final void showLanguageDialog() {
        TileManager provider = mapController.getTileProvider();
        if (mapController.getCurrentSource() == null || !(provider instanceof MapTileLoader))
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
        DisplayOptions options = Aplicacion.instance.settings;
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
        DisplayOptions settings = aplicacion.settings;
        if (settings.sosEnabled) {
            if (settings.sosTriggered) {
                routeManager.resetSosAlarm();
            } else {
                routeManager.isSosAlarmActive();
            }
            refreshAll();
        } else {
            safeToast(R.string.err_sos3, 3);
        }
    }

    public final void startCameraCapture() {
        Location photoLocation = aplicacion.settings.gpsEnabled && !ignoreGpsLocation ? routeManager.getCurrentLocation() : null;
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

}
