package com.obdera.oruxmaps.actividades;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import com.github.mikephil.charting.charts.LineChart;
import com.obdera.oruxmaps.Aplicacion;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import unnamed.MapStyleManager;
import unnamed.KeyedEvent;
import unnamed.ActivityNav;
import unnamed.OverlayLayer;
import unnamed.TrackerService;
import unnamed.ListDialogBuilder;
import unnamed.GpxExporter;
import unnamed.Track;
import unnamed.CompassTracker;
import unnamed.DialogWrapper;
import unnamed.ChartLongPressMenu;
import unnamed.VibrationHelper;
import unnamed.RoutePlannerActivityFragment;
import unnamed.CompSelector;
import unnamed.TrackRepository;
import unnamed.Waypoint;
import unnamed.GeoPhoto;
import unnamed.RouteTracker;
import unnamed.PageTransition;
import unnamed.GpsToolsHelper;
import unnamed.TrackLogger;
import unnamed.TrackExporter;
import unnamed.CacheCleanDialogs;
import unnamed.CoordinateInputDialog;
import unnamed.WaypointTypeDialog;
import unnamed.BottomSheetPanel;
import unnamed.MapSource;
import unnamed.SlopeLegend;
import unnamed.ShareMapDialog;
import unnamed.ProfileUtils2;
import unnamed.WptFolders;
import unnamed.LightSensorMonitor;
import unnamed.SensorSubscriber;
import unnamed.RouteLabelOverlay2;

public class ActivityMap2 extends MiSherlockFragmentActivity implements CompassTracker.OrientationListener, ChartLongPressMenu.ChartSettingsListener, CompSelector.SelectionListener, CoordinateInputDialog.OnCoordinatesSetListener, MiSherlockFragmentActivity.UiThreadRunner, MapTouchHandler.MapTouchCallbacks, BottomSheetPanel.FragmentHost, ShortcutManager.ActionListener, View.OnDragListener, WaypointTypeDialog.OnWaypointSelectedListener {
    public boolean busy;
    public int buttonSize;
    public boolean autoScrolling;
    public boolean legendVisible;
    public boolean dashboardVisible;
    public boolean trackingRotation;
    public boolean fullScreen;
    public boolean firstResume;
    public boolean gpsRequested;
    public RouteLabelOverlay2 drawingCanvas;
    public boolean centered;
    public int screenOrientation;
    public boolean initialized;
    public BottomSheetPanel activeTool;
    public boolean mapLocked;
    public TextView statusText;
    public boolean keepScreenOn;
    public boolean compassEnabled;
    public boolean animating;
    public boolean overlayOpen;
    public int currentPage;
    public boolean rebuilt;
    public MapController mapController;
    public boolean touching;
    public float mapBearing;
    public boolean exiting;
    public int chartHeight;
    public double lastDistance;
    public int displayMode;
    public int followMode;
    public boolean ready;
    public ViewGroup pagerContainer;
    public Dialog activeDialog;
    public ShortcutManager actionHelper;
    public ViewGroup overlayContainer;
    public int gpsStatus;
    public Waypoint currentWaypoint;
    public Waypoint selectedWaypoint;
    public View altitudeChart;
    public int centerIconMode;
    public int mapScale;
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
    public long lastTapTime;
    public OverlayLayer overlayLayer;
    public PowerManager.WakeLock wakeLock;
    public int autoScrollMs;
    public boolean needsGsRefresh;
    public boolean firstRun;
    public int layoutMarginPx;
    public boolean autoCenter;
    public final SensorSubscriber mapState = new SensorSubscriber();
    public final int[] mapOffset = {0, 0};
    public final double[] doubleBuffer = new double[2];
    public boolean firstTimeCenter = true;
    public int viewMode = 1;
    public final LightSensorMonitor.Listener lightSensorListener;

    public static class TouchState {
        public boolean active;
        public float startX;
        public float startY;
        public float endX;
        public float endY;
    }

    public final void onMapButtonClick2(View view) {
        Waypoint info = (Waypoint) view.getTag();
        if (info == null) return;
        int id = view.getId();
        if (id == com.obdera.oruxmapsIGN.R.id.bt_load_tk) {
            loadTracksById(new long[]{info.trackId}, false, false);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonGE) {
            Track track = info.track;
            if (track != null || info.trackId >= 0) {
                GpxExporter.export(track, info.trackId, 2, true);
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
            if (track != null && track.id > -1 || info.trackId > -1) {
                // Active route tracks get a three-option menu. Other stored tracks go straight to
                // the route editor (request code 18) and leave editOptions null, so no menu is
                // shown.
                if (track != null && rutaController.isRoute(track)) {
                    editOptions = new String[]{getString(com.obdera.oruxmapsIGN.R.string.add_search), getString(com.obdera.oruxmapsIGN.R.string.add_create), getString(com.obdera.oruxmapsIGN.R.string.edit_prop)};
                } else {
                    Intent intent = new Intent(ActivityMap2.this, ActivityRouteCreation.class);
                    Track t2 = info.track;
                    // Prefer the id of the loaded track object and fall back to the stored id when
                    // no object is attached.
                    intent.putExtra("track_id", t2 != null ? t2.id : info.trackId);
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
            intent.putExtra("poi_id", info.poiId);
            startActivityForResult(intent, 9);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonDelete) {
            Waypoint.OVERLAY overlay = info.overlay;
            if (overlay == Waypoint.OVERLAY.EDITABLE) {
                new DialogWrapper.DialogBuilder(this).setMessage(com.obdera.oruxmapsIGN.R.string.confirma_borrado).setPositiveButton(com.obdera.oruxmapsIGN.R.string.yes, (di, which) -> onDeleteConfirmed(info, di, which)).setNegativeButton(com.obdera.oruxmapsIGN.R.string.no, null).create().show();
            } else if (overlay == Waypoint.OVERLAY.TRACK || overlay == Waypoint.OVERLAY.POLYGON) {
                // Short-circuit order: removal as the active route is tried first, and overlay
                // removal only when that fails. If neither removes the track, both error toasts
                // are shown.
                if (info.track != null && (rutaController.removeRoute(info.track) || overlayLayer.removeTracks(Collections.singletonList(info.track)))) {
                    // Once no route remains, the DELETE mode action runs before the redraw.
                    if (!rutaController.hasRoute())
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
            if (mapController == null || mapController.getLayer() == null) return;
            Location l = new Location("");
            l.setLatitude(info.latitude);
            l.setLongitude(info.longitude);
            double[] bounds = mapController.getBounds();
            new ShareMapDialog().showDialog(this, info.getName(), info.getDescription(), l, null, bounds, mapController.getLayer().zoomLevel);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonHidde) {
            info.setVisible(!info.isVisible());
            overlayLayer.refresh();
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonIrAGoogleNav) {
            currentWaypoint = info;
            dispatchCommand(103);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonGeocache) {
            // Navigation needs a route to exist, so an empty one is created before switching to
            // navigation mode.
            if (rutaController.getRoute() == null) {
                Track newRoute = new Track();
                rutaController.setRoute(newRoute);
            }
            switchToNavMode(info);
            startRouteNavigation(false, -1);
            safeToast(com.obdera.oruxmapsIGN.R.string.geocaching_on, 4);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonNavto) {
            dispatchCommand(134, info);
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonDist) {
            Location l = manager.getLastLocation();
            if (l != null) {
                aplicacion.getWorkerPool().submit(StartupTasks.wrapShowDistance(info.latitude, info.longitude, l.getLatitude(), l.getLongitude()));
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonAddMap) {
            // A negative poiId means the waypoint is not stored yet. It is given a folder and
            // persisted asynchronously before it is added to the route.
            if (info.poiId < 0) {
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
                rutaController.setRoute(info.track);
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
                            .getStartTime()));
                // Stored tracks go straight to the export dialog. Unsaved ones first ask whether
                // to export to a file or to the database.
                if (info.track.id > -1) {
                    TrackExporter.showExportDialog(this, info.track, Aplicacion.instance.settings.exportFormat, false, true, false, true);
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
                    manager.getManager().update(mapController.getMapSource(), mapController.getLayerIndex());
                } else {
                    rutaController.refreshTrack(info.track);
                    rutaController.getManager().update(mapController.getMapSource(), mapController.getLayerIndex());
                }
            }
        } else if (id == com.obdera.oruxmapsIGN.R.id.ButtonLegend) {
            SlopeLegend.show(this);
        }
        // Runs after every branch, including ones that did nothing.
        resetView();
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
        trackingRotation = true;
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
        int preselected = ProfileUtils2.getProfilePrefs(aplicacion.settings.profileName).getInt("__lt_sd", 0);
        vp.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                ActivityMap2.setSelectedIndex(ActivityMap2.this, position);
                // Swiping is disabled while page 1 is selected and enabled on every other page.
                vp.setUserInputEnabled(ActivityMap2.getSelectedIndex(ActivityMap2.this) != 1);
                // The selected page is saved per profile under "__lt_sd" so it can be restored on
                // the next setup.
                ProfileUtils2.getProfileEditor(ActivityMap2.this.aplicacion.settings.profileName).putInt("__lt_sd", position).apply();
            }
        });
        // Posted so the restore runs after the pager has taken the new adapter. It falls back to
        // page 0 when nothing was saved.
        vp.post(() -> setPagerItem(vp, preselected));
    }

    public final void finishDialogAction(MapStyleManager.Action ad) {
        ad.execute();
        processLongTask();
    }

    public final void toggleNgMode() {
        aplicacion.settings.nightMode = !aplicacion.settings.nightMode;
        // The toggled value is saved per profile under "at_ng_mod".
        ProfileUtils2.getProfilePrefs(aplicacion.settings.profileName).edit().putBoolean("at_ng_mod", aplicacion.settings.nightMode).apply();
        // The light sensor listens only while night mode is on.
        if (aplicacion.settings.nightMode) {
            LightSensorMonitor.getInstance().start(lightSensorListener);
        } else {
            LightSensorMonitor.getInstance().stop();
        }
        refreshAll();
    }

    public final void startTempeHumeSensor() {
        showConnectionResult(TrackerService.SensorType.TEMPE_HUME, true, aplicacion.settings.beaconsEnabled, com.obdera.oruxmapsIGN.R.string.sensor_beacons, 80);
    }

    public final void openWunderLinqApp() {
        GpsToolsHelper.openOrInstallApp(this, "com.blackboxembedded.WunderLINQ");
    }

    public final void hideActionBar() {
        getSupportActionBar().l();
    }

    public final void refreshMapAsync() {
        mapController.reload();
        // runOnUiThread runs the refresh at once on the UI thread and queues it from any other
        // thread.
        runOnUiThread(() -> onMainRefresh());
    }

    public final void onMapViewClick(View v) {
        // Taps are ignored, with a loading toast, until the map is ready.
        if (!mapController.isReady()) {
            safeToast(com.obdera.oruxmapsIGN.R.string.loading, 4);
            return;
        }
        lastTapTime = System.currentTimeMillis();
        if (aplicacion.settings.vibrateOnTap) VibrationHelper.vibrateTick();
        onAction(v.getId(), null);
    }

    public final void openMarketDonate() {
        openUrl2("market://details?id=com.obdera.oruxmapsDonate");
    }

    public final void showNearbyMaps(Location loc) {
        MapSource currentSource = mapController.getMapSource();
        if (currentSource == null) return;
        // findMapsAt takes longitude before latitude.
        ArrayList out = aplicacion.logger.findMapsAt(new ArrayList<>(), loc.getLongitude(), loc.getLatitude(), currentSource);
        int count1 = out.size();
        if (count1 == 0) {
            safeToast(com.obdera.oruxmapsIGN.R.string.no_mapas, 3);
        } else {
            // The path of the current layer and the current zoom go along with the matches.
            sendListCommand(out, count1, currentSource.layers[mapController.getLayerIndex()].path, mapController.getZoom());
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
        chart.getAxisRight().g(false);
        chart.setBackgroundColor(Aplicacion.instance.settings.chartBackgroundColor);
        chart.getDescription().setText("");
        // Chart height is 120 dp in pixels, for example 240 px at density 2.0. It is 0 only for
        // GONE, so an INVISIBLE chart still takes up its space.
        chartHeight = (visibility == View.GONE) ? 0 : (int) (Aplicacion.instance.settings.density * 120.0F);
        updateChartLayout();
    }

    public final void loadProfile(final Object target) {
        String profile = (String) target;
        // Reloading the current profile is a no-op.
        if (ProfileUtils2.isDifferentProfile(profile)) {
            ProfileUtils2.setProfile(profile);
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
            manager.setScheduledStart(0L);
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
        showConnectionResult(TrackerService.SensorType.TPMS, true, aplicacion.settings.tpmsEnabled, com.obdera.oruxmapsIGN.R.string.pref_tire_press, 76);
    }

    public final void zoomIn(int velocity) {
        // Zoom requests are dropped while an animation runs, so steps do not stack.
        if (animating) return;
        float currentZoom = mapController.getZoom();
        float targetZoom = mapController.getNextZoomIn(currentZoom);
        // A velocity below 2 passes true.
        animateMapTo(currentZoom, targetZoom, (velocity < 2));
    }

    public final void stopFollowing() {
        autoScrolling = false;
        // The bearing resets to north only when neither tracking rotation nor busy is set. The
        // compass view is updated in every case.
        if (!trackingRotation && !busy) {
            mapBearing = 0.0F;
            resetRotation();
            refreshAll();
        }
        updateCompassView();
    }

    public final void resetScroll() {
        // Skipped while the activity is paused.
        if (!paused) mapController.moveBy(0.0F, 0.0F);
    }

    public final void showProgressMessage(final KeyedEvent ev) {
        if (activeDialog != null) {
            // Only dialogs that contain a view with id tv get the message.
            TextView tv = (TextView) activeDialog.findViewById(com.obdera.oruxmapsIGN.R.id.tv);
            if (tv != null) tv.setText(ev.message);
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
                    rutaController.getManager().update(null, -1);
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
                planner.addPoint(psel, psel.latitude, psel.longitude, psel.bearing, new int[2]);
            } else if(intent.getBooleanExtra("wpt_directto", false)){
                selectWaypoint((Waypoint)inPoiData, false, false);
            } else if(intent.getBooleanExtra("wpt_show", false)){
                scheduleIndicator(false);
                ((Waypoint) inPoiData).overlay = Waypoint.OVERLAY.NORMAL;
                rutaController.addWaypoint((Waypoint)inPoiData);
            } else if(intent.getBooleanExtra("wpt_create", false)){
                manager.addWaypoint((Waypoint)inPoiData, false);
                refreshAll();
            }
            // Track tasks and centering run for every single waypoint, even when no flag matched.
            onTrackTasks();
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
        showConnectionResult(TrackerService.SensorType.VARIO, false, aplicacion.settings.varioEnabled, com.obdera.oruxmapsIGN.R.string.qa_vario, 0);
    }

    public final void zoomOut(int velocity) {
        if (animating) return;
        float currentZoom = mapController.getZoom();
        float targetZoom = mapController.getNextZoomOut(currentZoom);
        animateMapTo(currentZoom, targetZoom, (velocity < 2));
    }

    public final void hideOverlayPanel() {
        drawingCanvas.setDrawing(false);
        drawingCanvas.setOptions(false, false, false, false);
        centered = false;
        statusText.setVisibility(View.GONE);
    }

    public final void showLoadedMaps(final LinkedHashMap maps) {
        dismissProgressDialog();
        // Closing the cache dialog triggers a scroll reset.
        new CacheCleanDialogs().showCleanCacheDialog(this, maps, () -> resetScroll());
    }
}
