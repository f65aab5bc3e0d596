package com.obdera.oruxmaps.actividades;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewpager2.widget.ViewPager2;

import com.obdera.oruxmapsIGN.R;

import unnamed.MapStyleManager;
import unnamed.MultitrackTracker;
import unnamed.CompassTracker;
import unnamed.ChartLongPressMenu;
import unnamed.MapImageOverlay;
import unnamed.CompSelector;
import unnamed.RouteTracker;
import unnamed.CoordinateInputDialog;
import unnamed.WaypointTypeDialog;
import unnamed.DemLegendDialog;
import unnamed.BottomSheetPanel;
import unnamed.SensorSubscriber;

/**
 * Map activity that registers itself as the listener for many components; onAction below routes
 * shortcut and menu ids to the matching handler.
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

    /**
     * Index of the pager page on screen. The wrap arithmetic in goToPreviousPage assumes it lies
     * in 0..4.
     */
    public int currentPage;
    public final SensorSubscriber mapState = new SensorSubscriber();

    public ViewGroup pagerContainer;

    public RouteTracker routeManager2;
    public MapController mapController;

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
            updateOrientation();
        } else if (actionId == R.id.go_home) {
            goToHomeScreen();
        } else if (actionId == R.id.nav_maps_theme) {
            // extra must be a MapStyleManager.MapStyle, or the cast throws ClassCastException.
            finishDialogAction((MapStyleManager.MapStyle) extra);
        } else if (actionId == R.id.zoom_mas_button) {
            zoomOut(zoomLevel);
        } else if (actionId == R.id.zoom_menos_button) {
            zoomIn(zoomLevel);
        } else if (actionId == R.id.button_mapcreator) {
            startRouteEditor();
        } else if (actionId == R.id.button_routeMeasure) {
            startNavigation(null);
        } else if (actionId == R.id.button_routeMeasure2) {
            startMeasureTool();
        } else if (actionId == R.id.button_down_mb) {
            openOfflineMapbox();
        } else if (actionId == R.id.button_mb_off) {
            toggleMapboxStack();
        } else if (actionId == R.id.button_mapas_curr) {
            centerOnCurrentLocation();
        } else if (actionId == R.id.button_measurement) {
            toggleMeasure();
        } else if (actionId == R.id.button_search) {
            openSearch();
        } else if (actionId == R.id.button_search_overlay) {
            openOverlaySearch();
        } else if (actionId == R.id.button_search_osm) {
            // Below API 26 the search is skipped, but the action still counts as handled and
            // returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                openOsmSearch();
            }
        } else if (actionId == R.id.button_search_mf) {
            openMapsforgeSearch(false);
        } else if (actionId == R.id.button_search_wms) {
            pickWmsLayer();
        } else if (actionId == R.id.button_search_wms2) {
            requestLocation();
        } else if (actionId == R.id.button_scroll) {
            toggleMode();
        } else if (actionId == R.id.areas) {
            openAreas();
        } else if (actionId == R.id.button_radar) {
            startTripComputer(true);
        } else if (actionId == R.id.button_gpsstatus) {
            openHelp();
        } else if (actionId == R.id.inmersion) {
            toggleOverlayFlag();
        } else if (actionId == R.id.tts_on) {
            toggleTts();
        } else if (actionId == R.id.button_chart) {
            handleTrackAction();
        } else if (actionId == R.id.zoom_eq_button) {
            refreshRotation();
        } else if (actionId == R.id.waypoint_view_button) {
            onMenuPressed();
        } else if (actionId == R.id.save_button) {
            openSettingsScreen();
        } else if (actionId == R.id.side_dash) {
            onResumeTasks();
        } else if (actionId == R.id.new_segment) {
            startNewSegment();
        } else if (actionId == R.id.start_wear) {
            startWearService();
        } else if (actionId == R.id.ant) {
            onMenuAction();
        } else if (actionId == R.id.btgps) {
            toggleGpsTracking();
        } else if (actionId == R.id.mockgps) {
            toggleMockGps();
        } else if (actionId == R.id.baro_cal) {
            calibrateBarometer();
        } else if (actionId == R.id.mapsforge_tema) {
            showMapsforgeDetails();
        } else if (actionId == R.id.mapsforge_estilo) {
            enableDisplayMode();
        } else if (actionId == R.id.mf_down) {
            openMapHelp();
        } else if (actionId == R.id.mapsforge_lang) {
            selectMapsforgeLanguage();
        } else if (actionId == R.id.mapsforge_theme_legend) {
            openLegendsAdmin();
        } else if (actionId == R.id.mapsforge_theme_refresh) {
            exportMapInBackground();
        } else if (actionId == R.id.maps_legend) {
            openMapLegends();
        } else if (actionId == R.id.nav_wpts_ruta) {
            showRouteWaypoints();
        } else if (actionId == R.id.nav_wpts_track) {
            disableDisplayMode();
        } else if (actionId == R.id.nav_search_route) {
            searchRoute();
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
            scrollAndRefresh();
        } else if (actionId == R.id.nav_about) {
            openAbout();
        } else if (actionId == R.id.nav_user) {
            openMyProfile();
        } else if (actionId == R.id.nav_start_gps2 || actionId == R.id.nav_start_gps3 || actionId == R.id.nav_start_gps) {
            resetNavigation();
        } else if (actionId == R.id.nav_ais) {
            toggleAis();
        } else if (actionId == R.id.nav_aprs) {
            toggleAprs();
        } else if (actionId == R.id.enable_tracklog_button || actionId == R.id.nav_start_rec2 || actionId == R.id.nav_start_rec3 || actionId == R.id.nav_start_rec) {
            setLayoutFlag(true);
        } else if (actionId == R.id.nav_multi) {
            toggleMultitracking();
        } else if (actionId == R.id.nav_mtt_status) {
            showMultitrackStatus();
        } else if (actionId == R.id.nav_user_lt) {
            startMultitrackIfAllowed();
        } else if (actionId == R.id.nav_alarm_mmt_cer) {
            // Flips the singleton's current alarm state. Reading and writing go through separate
            // getInstance() calls.
            MultitrackTracker.getInstance().setAlarm1Enabled(!MultitrackTracker.getInstance().isAlarm1Enabled());
        } else if (actionId == R.id.nav_alarm_mmt_lej) {
            MultitrackTracker.getInstance().setAlarm2Enabled(!MultitrackTracker.getInstance().isAlarm2Enabled());
        } else if (actionId == R.id.nav_vario) {
            startVarioSensor();
        } else if (actionId == R.id.nav_tpms) {
            startTpmsSensor();
        } else if (actionId == R.id.nav_hrm) {
            showHeartDialog();
        } else if (actionId == R.id.nav_rec_one) {
            toggleRecording(true);
        } else if (actionId == R.id.nav_track_del) {
            startCleanMode();
        } else if (actionId == R.id.action_more) {
            openDrawer();
        } else if (actionId == R.id.nav_track_stats) {
            openTrackStats();
        } else if (actionId == R.id.nav_crear_trackx) {
            startRecordingTrack();
        } else if (actionId == R.id.nav_tweak_routes) {
            showRoutesSheet();
        } else if (actionId == R.id.nav_waymarked) {
            openWayMarkedTrails();
        } else if (actionId == R.id.nav_tweak_track) {
            showMapSheet();
        } else if (actionId == R.id.nav_adv_ruler) {
            startNavigationHere();
        } else if (actionId == R.id.nav_ver_perfil) {
            hideDrawer();
        } else if (actionId == R.id.nav_ver_vistas) {
            showRouteSelector();
        } else if (actionId == R.id.nav_viewshed) {
            openViewshed();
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
            openNetworkSettings();
        } else if (actionId == R.id.nav_cycle) {
            openCycleSettings();
        } else if (actionId == R.id.nav_tempe) {
            startTempeHumeSensor();
        } else if (actionId == R.id.nav_start_sos) {
            startSosMode();
        } else if (actionId == R.id.nav_maps) {
            openMapSelector();
        } else if (actionId == R.id.nav_tresde_view) {
            openTresdeView();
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
            showHelpScreen();
        } else if (actionId == R.id.nav_map_share) {
            showMapInfo();
        } else if (actionId == R.id.nav_map_redes) {
            openSnapshotView(false);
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
            requestGpsStatus();
        } else if (actionId == R.id.nav_circ_cur) {
            showCurrentCircle();
        } else if (actionId == R.id.nav_circ_gps) {
            toggleDrawCircles();
        } else if (actionId == R.id.nav_circ_tgt) {
            toggleCircleWaypoints();
        } else if (actionId == R.id.nav_resume) {
            openMapDownloader();
        } else if (actionId == R.id.nav_dem_down) {
            refreshMapOverlays();
        } else if (actionId == R.id.nav_cal) {
            openCalibration();
        } else if (actionId == R.id.nav_conf_maps) {
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_5");
        } else if (actionId == R.id.nav_conf_mapsforge) {
            openScreenSettings();
        } else if (actionId == R.id.nav_multi_con) {
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_13");
        } else if (actionId == R.id.nav_map_index) {
            toggleDrawingPoint();
        } else if (actionId == R.id.nav_dem_index) {
            toggleDrawingLine();
        } else if (actionId == R.id.nav_twk_lock) {
            clearTrack();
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
            openRssActivity();
        } else if (actionId == R.id.nav_weather) {
            showForecast();
        } else if (actionId == R.id.nav_side_pan) {
            closeDrawer();
        } else if (actionId == R.id.nav_overlay_create) {
            startGpsNavigation();
        } else if (actionId == R.id.nav_tol_cal) {
            showCurrentLocation();
        } else if (actionId == R.id.nav_map_datum) {
            requestReload();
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
            resetAndRedraw();
        } else if (actionId == R.id.nav_add_grid_utm) {
            refreshMap();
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
            if (aplicacion.displayOptions.autoNightMode) {
                safeToast(R.string.wrn_auto_mode, 2);
            } else {
                // Inverts whatever night-mode state is stored in the display options.
                setNightMode(!aplicacion.displayOptions.nightMode);
            }
        } else if (actionId == R.id.nav_twk_night_auto) {
            toggleNgMode();
        } else if (actionId == R.id.nav_new_wpt) {
            chooseLocationTarget();
        } else if (actionId == R.id.nav_new_photo) {
            addPhotoWaypoint();
        } else if (actionId == R.id.nav_new_audio) {
            addAudioWaypoint();
        } else if (actionId == R.id.nav_wpts) {
            showWaypoints(false, false);
        } else if (actionId == R.id.nav_caches) {
            openCaches();
        } else if (actionId == R.id.nav_conf_wpts) {
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_7");
        } else if (actionId == R.id.nav_carga_gpx) {
            loadOverlay(false, false);
        } else if (actionId == R.id.nav_route_del) {
            deleteRoute();
        } else if (actionId == R.id.nav_rut_competitor) {
            clearRoute();
        } else if (actionId == R.id.nav_track_over) {
            openTrackOverlay();
        } else if (actionId == R.id.nav_carga_r) {
            showLoadRouteMenu();
        } else if (actionId == R.id.button_cluster) {
            toggleWaypointClustering();
        } else if (actionId == R.id.nav_route_stats) {
            openStats();
        } else if (actionId == R.id.nav_route_map) {
            // routeManager2 must already be set, or this throws NullPointerException. The current
            // route is handed over exactly as returned.
            shareRoute(routeManager2.getCurrentRoute());
        } else if (actionId == R.id.nav_rut_inv) {
            reverseRoute();
        } else if (actionId == R.id.nav_rut_foll) {
            toggleRouting();
        } else if (actionId == R.id.nav_rut_nav) {
            toggleRouteNavigation();
        } else if (actionId == R.id.nav_rut_next) {
            nextWaypoint();
        } else if (actionId == R.id.nav_rut_prev) {
            addPreWaypoint();
        } else if (actionId == R.id.nav_rut_stop_caching) {
            toggleGeoNav();
        } else if (actionId == R.id.nav_rut_ralarm) {
            toggleRouteAlarm();
        } else if (actionId == R.id.nav_rut_walarm) {
            toggleWaypointAlarm();
        } else if (actionId == R.id.nav_conf_tracks) {
            openPreferenceScreen("com.oruxmaps.prefs.PREFS_6");
        } else if (actionId == R.id.nav_search_oruxx) {
            openOruxSearch();
        } else if (actionId == R.id.nav_camino_santiago) {
            openSantiagoRoute();
        } else if (actionId == R.id.nav_twk_map) {
            toggleMapLayer();
        } else if (actionId == R.id.nav_tweak_over) {
            tweakOverlays();
        } else if (actionId == R.id.nav_contour) {
            toggleContours();
        } else if (actionId == R.id.nav_tweak_poi) {
            // extra must be a MapImageOverlay, or the cast throws.
            loadTracks((MapImageOverlay) extra);
        } else {
            // An unknown id falls through to false, so the caller sees it as not consumed.
            return false;
        }
        return true;
    }
}
