/*
 * Brings the map screen's options menu in line with the app's current state by showing, hiding and
 * retitling items in its tracks, waypoints, routes, maps and more submenus. updateMapMenu first
 * reads recording and GPS settings, tracker availability, the current track and route, overlays
 * and the active map source into local flags, then applies those flags submenu by submenu. Toggle
 * items get one of two titles depending on whether their feature is on, so the same item serves to
 * start and stop it. tintMenuIcons sets the five top-level action icons to one colour chosen from
 * a theme number. Neither method keeps state, so each call works only from the settings and
 * singletons as they are at that moment.
 */
package unnamed;

import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.MapController;
import com.obdera.oruxmapsIGN.R;

/**
 * Holds only static methods and no fields, so nothing carries over from one menu refresh to the
 * next.
 */
public abstract class ActivityMapMenuHelper {

    /**
     * Computes every flag before touching the menu, then walks the submenus in a fixed order. Most
     * findItem results are used without a null check, so the inflated menu must contain those ids;
     * only the items checked against null below may be missing.
     */
    public static void updateMapMenu(Menu menu, ActivityMap2 activityMap2) {
        Aplicacion app = Aplicacion.instance;
        MapController mm = activityMap2.getMapController();
        TrackLogger tl = TrackLogger.getInstance();
        // True when the track being recorded already holds at least one point; this gates the
        // delete, stats, tweak, areas and revert items.
        boolean currentTrack = tl.getCurrentTrack().hasAnyPoint();
        // APRS, AIS and vario are not offered in restricted builds
        boolean aprsVisible = !BuildFlags.restricted
                && app.tracker.isAvailable(TrackerService.TrackerType.APRS);
        // The restricted build flag is checked first, so the tracker is not even queried for these
        // types in restricted builds.
        boolean aisVisible = !BuildFlags.restricted
                && app.tracker.isAvailable(TrackerService.TrackerType.AIS);
        boolean hrmVisible = app.tracker.isAvailable(TrackerService.TrackerType.HEARTLOGGER);
        boolean antVisible = app.tracker.isAvailable(TrackerService.TrackerType.ANTLOGGER);
        boolean cadVisible = app.tracker.isAvailable(TrackerService.TrackerType.CADENCESPEED);
        boolean cycleVisible = app.tracker.isAvailable(TrackerService.TrackerType.CYCLE_POWER);
        boolean tempeHumeVisible = app.tracker.isAvailable(TrackerService.TrackerType.TEMPE_HUME);
        boolean tpmsVisible = app.tracker.isAvailable(TrackerService.TrackerType.TPMS);
        boolean baroTempVisible = app.tracker.isAvailable(TrackerService.TrackerType.BARO_TEMP);
        // Depends on the device having environment sensors, not on the tracker; the vario and
        // barometer calibration items use it.
        boolean barometerVisible = BarometerManager.hasEnvironmentSensors();
        boolean varioVisible = !BuildFlags.restricted
                && app.tracker.isAvailable(TrackerService.TrackerType.VARIO);
        Track ruta = RouteTracker.getInstance().getCurrentRoute();
        // Every later route flag is guarded by routePresent, so none of them is derived from a
        // null route.
        boolean routePresent = ruta != null;
        boolean rutasWpt = routePresent && ruta.getPoints() != null;
        boolean rutasTrkpt = routePresent && ruta.getWaypoints() != null;
        boolean trksWpt = tl.getCurrentTrack().getWaypoints() != null;
        boolean exists_map = mm.hasMap();
        boolean hayOvFile = OverlayLayer.getInstance().hasTracks();
        boolean hayOvWpt = OverlayLayer.getInstance().hasWaypoints();
        MapSource ms = mm.getProvider();
        // The map source must be an OnlineMapSource for lock and resume; this instanceof test is
        // what makes the cast on the next line valid, because && stops when it is false.
        boolean hayMapa = exists_map && ms instanceof OnlineMapSource;
        boolean hayReanudar = hayMapa && ((OnlineMapSource) ms).isDownloadable();
        // exists_map comes first so isOfType is only asked of the provider when a map is loaded.
        boolean hayDem = exists_map && ms.isOfType(MapSource.MapType.MAPSFORGE);
        boolean hayPOIs = mm.getPoiFile() != null;

        Menu submenuTrk = menu.findItem(R.id.action_tracks).getSubMenu();

        // setVisible, setTitle and setIcon each return the MenuItem, which lets the three settings
        // chain; the GPS item is hidden while recording and shows the on or off title and tinted
        // icon from gpsActive.
        submenuTrk.findItem(R.id.nav_start_gps2).setVisible(!app.settings.recording)
                .setTitle(app.settings.gpsActive ? R.string.qa_trk_gps_off : R.string.qa_trk_gps)
                .setIcon(IconUtil.tint(app.settings.gpsActive ? R.drawable.botones_gps_on : R.drawable.botones_gps_off, Aplicacion.instance.settings.iconColor));

        final MenuItem btgps = submenuTrk.findItem(R.id.btgps);
        // The Bluetooth GPS item is offered only while the GPS is off and Bluetooth GPS is enabled
        // in settings.
        btgps.setVisible(!app.settings.gpsActive && app.settings.useBluetoothGps
        );
        final MenuItem qaOnePos = submenuTrk.findItem(R.id.nav_rec_one);
        // This item may be absent from the menu, so it is only updated when found.
        if (qaOnePos != null) {
            qaOnePos.setTitle(app.settings.onePositionRecording ? R.string.qa_one_pos_end : R.string.qa_one_pos)
                    .setVisible(!app.settings.recording);
        }
        // While recording, the same item becomes the stop action with a tinted stop icon.
        if (app.settings.recording) {
            menu.findItem(R.id.nav_start_rec2).setVisible(true).setTitle(R.string.qa_trk_stp).setIcon(IconUtil.tint(R.drawable.botones_tracklogging_stop, Aplicacion.instance.settings.iconColor));
        } else {
            // When not recording, the icon is not tinted; one of two drawables is picked by
            // whether the icon colour equals the dark icon colour.
            menu.findItem(R.id.nav_start_rec2).setVisible(true)
                    .setTitle(R.string.qa_trk_rec)
                    .setIcon(Aplicacion.instance.settings.iconColor == Aplicacion.instance.settings.iconColorDark ? R.drawable.rec_d : R.drawable.rec_l);
        }

        // A track can only be deleted when it has points and is not being recorded; stats and
        // tweaking need points only.
        submenuTrk.findItem(R.id.nav_track_del).setVisible(currentTrack && !app.settings.recording);
        submenuTrk.findItem(R.id.nav_track_stats).setVisible(currentTrack);
        submenuTrk.findItem(R.id.nav_tweak_track).setVisible(currentTrack);

        // SOS
        submenuTrk.findItem(R.id.nav_start_sos)
                .setVisible((BuildFlags.sosPrimary || BuildFlags.sosSecondary || BuildFlags.sosTertiary || BuildFlags.sosQuaternary) && app.settings.recording)
                .setTitle(app.settings.sosRunning ? R.string.qa_sos_stop : R.string.qa_sos_start);

        // sensors
        if (!aprsVisible
                && !aisVisible
                && !cadVisible
                && !hrmVisible
                && !antVisible
                && !varioVisible
                && !tpmsVisible
                && !tempeHumeVisible
                && !cycleVisible
                && !baroTempVisible
                && !app.settings.recording) {
            // The sensors group is hidden only when no sensor type is available and nothing is
            // recording; recording alone keeps it, because the network item inside depends on it.
            submenuTrk.findItem(R.id.nav_sensors).setVisible(false);
        } else {
            Menu sensors = submenuTrk.findItem(R.id.nav_sensors).getSubMenu();
            sensors.findItem(R.id.nav_ais).setVisible(aisVisible).setTitle(app.settings.aisOn ? R.string.qa_trk_ais_off : R.string.qa_trk_ais_on);
            sensors.findItem(R.id.nav_aprs).setVisible(aprsVisible).setTitle(app.settings.aprsOn ? R.string.qa_trk_aprs_off : R.string.qa_trk_aprs_on);
            // Vario needs both tracker support and barometer hardware, so the group can be visible
            // while this item stays hidden.
            sensors.findItem(R.id.nav_vario).setVisible(varioVisible && barometerVisible).setTitle(app.settings.varioOn ? R.string.qa_trk_vario_off : R.string.qa_trk_vario_on);
            sensors.findItem(R.id.nav_hrm).setVisible(hrmVisible).setTitle(app.settings.heartLoggerActive ? R.string.qa_trk_stop_hr : R.string.qa_trk_start_hr);
            sensors.findItem(R.id.ant).setVisible(antVisible).setTitle(app.settings.antEnabled ? R.string.qa_trk_stop_ant : R.string.qa_trk_start_ant);
            sensors.findItem(R.id.nav_csc).setVisible(cadVisible).setTitle(app.settings.cscActive ? R.string.qa_trk_stop_csc : R.string.qa_trk_start_csc);

            sensors.findItem(R.id.nav_tpms).setVisible(tpmsVisible).setTitle(app.settings.tpmsActive ? R.string.qa_trk_stop_tpms : R.string.qa_trk_start_tpms);
            sensors.findItem(R.id.nav_tempe).setVisible(tempeHumeVisible).setTitle(app.settings.tempeSensorOn ? R.string.stop_sensor_beacons : R.string.start_sensor_beacons);
            sensors.findItem(R.id.nav_baro_temp).setVisible(baroTempVisible).setTitle(app.settings.baroTempEnabled ? R.string.qa_trk_stop_baro3 : R.string.qa_trk_start_baro3);
            sensors.findItem(R.id.nav_cycle).setVisible(cycleVisible).setTitle(app.settings.cyclePowerOn ? R.string.qa_trk_stop_cycle : R.string.qa_trk_start_cycle);

            // Network saving is tied to recording, not to a sensor type.
            sensors.findItem(R.id.nav_network).setVisible(app.settings.recording).setTitle(app.settings.netSaving ? R.string.qa_trk_stop_netw : R.string.qa_network);

        }

        // live
        Menu live = submenuTrk.findItem(R.id.nav_live).setVisible(BuildFlags.fullEdition).getSubMenu();
        // The live submenu is still obtained in other builds, but its items are only updated in
        // the full edition.
        if (BuildFlags.fullEdition) {
            live.findItem(R.id.nav_multi).setTitle(app.settings.multitrackActive ? R.string.stop_multitracking : R.string.start_multitracking);
            // The near and far alarm items make sense only during multitracking, so they are
            // hidden otherwise; their titles follow each alarm's enabled state.
            if (app.settings.multitrackActive) {
                live.findItem(R.id.nav_alarm_mmt_cer).setTitle(MultitrackTracker.getInstance().isAlarm1Enabled() ? R.string.stop_multitracking_near_alarm : R.string.start_alarm_near_mmt).setVisible(true);
                live.findItem(R.id.nav_alarm_mmt_lej).setTitle(MultitrackTracker.getInstance().isAlarm2Enabled() ? R.string.stop_multitracking_far_alarm : R.string.start_alarm_far_mmt).setVisible(true);
            } else {
                live.findItem(R.id.nav_alarm_mmt_cer).setVisible(false);
                live.findItem(R.id.nav_alarm_mmt_lej).setVisible(false);
            }
            // Each live service item appears only when that service is enabled in settings, and
            // its title switches to stop while it is active.
            live.findItem(R.id.nav_mmt).setTitle(app.settings.liveTrackingActive ? R.string.stop_mmt_live : R.string.qa_trk_start_mmt2).setVisible(app.settings.mmtEnabled);
            live.findItem(R.id.nav_okmap).setTitle(app.settings.okMapTrackingActive ? R.string.stop_ok_live : R.string.qa_trk_start_ok2).setVisible(app.settings.okMapEnabled);
            live.findItem(R.id.nav_gpsgate).setTitle(app.settings.gpsGateLiveOn ? R.string.stop_gp_live : R.string.qa_trk_start_gpsgate2).setVisible(app.settings.gpsGateEnabled);
        }


        submenuTrk.findItem(R.id.baro_cal).setVisible(barometerVisible);


        Menu submenuWpt = menu.findItem(R.id.action_wpts).getSubMenu();
        // Waypoint list items appear only when the current track or route has a waypoint list.
        submenuWpt.findItem(R.id.nav_wpts_track).setVisible(trksWpt);
        submenuWpt.findItem(R.id.nav_wpts_ruta).setVisible(rutasTrkpt);
        // POI search needs a POI file attached to the map controller.
        submenuWpt.findItem(R.id.button_search_mf).setVisible(hayPOIs);
        submenuWpt.findItem(R.id.button_cluster).setTitle(app.settings.clusterWaypoints ? R.string.ungroup_wpts : R.string.pref_wp_clus);
        submenuWpt.findItem(R.id.nav_hide_wpt).setTitle(RouteTracker.getInstance().isPaused() ? R.string.qa_show_wpt_rt2 : R.string.qa_hide_wpt_rt2);
        submenuWpt.findItem(R.id.nav_hide_wpt_tk).setTitle(tl.isOverlayVisible() ? R.string.qa_show_wpt_tk : R.string.qa_hide_wpt_tk);
        submenuWpt.findItem(R.id.nav_hide_wpt_ov).setTitle(OverlayLayer.getInstance().canRedo() ? R.string.qa_show_wpt_ov : R.string.qa_hide_wpt_ov);
        MenuItem osmMenu = submenuWpt.findItem(R.id.button_search_osm);
        if (osmMenu != null) {
            // OSM search requires Android 8.0 (API 26) or later and the profile preference
            // show_osm, which counts as false when unset.
            osmMenu.setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("show_osm", false)
            );
        }

        submenuWpt.findItem(R.id.button_search_overlay).setVisible(hayOvWpt);

        submenuWpt.findItem(R.id.nav_caches).setVisible(BuildFlags.fullEdition);

        Menu submenuRutas = menu.findItem(R.id.action_routes).getSubMenu();
        submenuRutas.findItem(R.id.nav_route_del).setVisible(routePresent);
        submenuRutas.findItem(R.id.nav_tweak_routes).setVisible(routePresent);
        submenuRutas.findItem(R.id.nav_route_stats).setVisible(routePresent);
        final MenuItem extItem = submenuRutas.findItem(R.id.nav_route_map);
        // The route map item may be absent, hence the null check.
        if (extItem != null) extItem.setVisible(routePresent);
        Menu submenuRTTrack = submenuRutas.findItem(R.id.nav_track_tools).getSubMenu();
        submenuRTTrack.findItem(R.id.nav_search_oruxx).setVisible(Aplicacion.instance.hasCredentials());
        submenuRTTrack.findItem(R.id.button_routeMeasure).setVisible(routePresent);
        // Area tools work on either a route or a recorded track, so either one is enough.
        submenuRTTrack.findItem(R.id.areas).setVisible(routePresent || currentTrack);
        // With neither a route nor a track there is nothing to navigate, so the whole navigation
        // submenu is hidden and its children are left untouched.
        if (!routePresent && !currentTrack) {
            submenuRutas.findItem(R.id.nav_nav_opts).setVisible(false);
        } else {
            Menu submenuRutasRNav = submenuRutas.findItem(R.id.nav_nav_opts).getSubMenu();
            // Following is offered while active, so it can be stopped, or when the route has
            // points and neither waypoint navigation nor caching is running, which keeps these
            // modes apart.
            submenuRutasRNav.findItem(R.id.nav_rut_foll).setVisible(app.settings.followingRoute || (rutasWpt && !app.settings.navigatingWaypoints && !app.settings.cachingActive)).setTitle(app.settings.followingRoute ? R.string.qa_rut_stop_follow : R.string.qa_rut_foll);
            submenuRutasRNav.findItem(R.id.nav_rut_nav).setVisible(rutasTrkpt && !app.settings.followingRoute && !app.settings.cachingActive).setTitle(app.settings.navigatingWaypoints ? R.string.qa_rut_stop_wptnav : R.string.qa_rut_nav);
            submenuRutasRNav.findItem(R.id.nav_rut_next).setVisible(rutasTrkpt && app.settings.navigatingWaypoints);
            submenuRutasRNav.findItem(R.id.nav_rut_prev).setVisible(rutasTrkpt && app.settings.navigatingWaypoints);
            submenuRutasRNav.findItem(R.id.nav_rut_stop_caching).setVisible(rutasTrkpt && app.settings.cachingActive);

            final MenuItem circTgt = submenuRutasRNav.findItem(R.id.nav_circ_tgt);
            // && binds tighter than ||, so this is shown whenever waypoint navigation is active,
            // or when the route has waypoints and is being followed.
            if (circTgt != null) circTgt.setVisible(rutasTrkpt && app.settings.followingRoute || app.settings.navigatingWaypoints);

            submenuRutasRNav.findItem(R.id.nav_rut_ralarm).setVisible(rutasWpt && app.settings.followingRoute).setTitle(app.settings.routeAlarmOn ? R.string.qa_rut_ralarm_off : R.string.qa_rut_ralarm);
            // The waypoint alarm applies in any of the three guidance modes, provided the route
            // has waypoints.
            submenuRutasRNav.findItem(R.id.nav_rut_walarm).setVisible(rutasTrkpt && (app.settings.followingRoute || app.settings.navigatingWaypoints || app.settings.cachingActive)).setTitle(app.settings.wptAlertActive ? R.string.qa_rut_walarm_off : R.string.qa_rut_walarm);
            submenuRutasRNav.findItem(R.id.nav_rut_inv).setVisible(rutasWpt);
            // Competitor mode needs both route following and recording at once.
            submenuRutasRNav.findItem(R.id.nav_rut_competitor).setVisible(app.settings.followingRoute && app.settings.recording);
            submenuRutasRNav.findItem(R.id.nav_track_revert).setVisible(currentTrack);
        }


        Menu submenuMapas = menu.findItem(R.id.action_maps).getSubMenu();
        Menu submenuCapas = submenuMapas.findItem(R.id.nav_capas).getSubMenu();
        submenuCapas.findItem(R.id.nav_overlay_remove).setVisible(hayOvFile);
        submenuCapas.findItem(R.id.nav_add_shadows)
                .setTitle(app.settings.shadowsOn ? R.string.qa_hide_shadows3 : R.string.qa_add_shadows3);
        // Slopes, relief, aspect, contour and DEM index items are only retitled in the full
        // edition; in other builds they keep their inflated titles.
        if (BuildFlags.fullEdition)
            submenuCapas.findItem(R.id.nav_add_slopes)
                    .setTitle(app.settings.slopesOver ? R.string.qa_hide_slopes : R.string.qa_add_slopes);
        if (BuildFlags.fullEdition)
            submenuCapas.findItem(R.id.nav_add_relief)
                    .setTitle(app.settings.reliefOver ? R.string.qa_hide_relief : R.string.qa_add_relief);
        if (BuildFlags.fullEdition)
            submenuCapas.findItem(R.id.nav_add_aspect)
                    .setTitle(app.settings.aspectOverlay ? R.string.qa_hide_aspect : R.string.qa_add_aspect);
        submenuCapas.findItem(R.id.nav_add_grid)
                .setTitle(activityMap2.isGridShown() ? R.string.qa_hide_grid : R.string.qa_add_grid3);

        submenuCapas.findItem(R.id.nav_add_grid_utm)
                .setTitle(activityMap2.isUtmGridShown() ? R.string.qa_hide_grid_utm : R.string.qa_add_grid_utm3);

        if (BuildFlags.fullEdition)
            submenuCapas.findItem(R.id.nav_contour)
                    .setTitle(app.settings.contourLinesOn ? R.string.qa_hide_contour_lines2 : R.string.qa_contour_lines2);

        submenuCapas.findItem(R.id.nav_track_over)
                .setTitle(OverlayLayer.getInstance().hasTrack2() ? R.string.qa_hide_tk_over : R.string.qa_tk_over);
        submenuCapas.findItem(R.id.nav_map_index)
                .setTitle(activityMap2.isMapIndexShown() ? R.string.qa_hide_map_index : R.string.qa_map_index2);
        if (BuildFlags.fullEdition)
            submenuCapas.findItem(R.id.nav_dem_index)
                    .setTitle(activityMap2.isDemIndexShown() ? R.string.qa_hide_dem_index : R.string.qa_dem_index2);
        Menu submenuMapasTools = submenuMapas.findItem(R.id.nav_map_tools).getSubMenu();
        submenuMapasTools.findItem(R.id.nav_resume).setVisible(hayReanudar);
        // Vector theme options apply when VTM rendering is on and the map is either Mapsforge or
        // MVT MBTiles; for example, a loaded MVT_MBTILES map with VTM enabled gives true even
        // though hayDem is false.
        boolean vtmMapsforge = activityMap2.isVtmEnabled() && (hayDem || (exists_map && ms.isOfType(MapSource.MapType.MVT_MBTILES)));
        Menu submenuMapasAjustes = submenuMapas.findItem(R.id.nav_map_tweaks).getSubMenu();
        submenuMapasAjustes.findItem(R.id.mapsforge_tema).setVisible(hayDem);
        // In restricted builds this item's visibility is not changed here.
        if (!BuildFlags.restricted)
            submenuMapasAjustes.findItem(R.id.nav_vtm_theme).setVisible(vtmMapsforge);
        // The style item serves both plain Mapsforge maps and VTM rendering.
        submenuMapasAjustes.findItem(R.id.mapsforge_estilo).setVisible(hayDem || vtmMapsforge);
        submenuMapasAjustes.findItem(R.id.mapsforge_lang).setVisible(hayDem);
        submenuMapasAjustes.findItem(R.id.nav_twk_refresh).setVisible(exists_map && ms.isOnlineType());
        // The lock title reflects the global offline mode of online sources, but the item is only
        // visible for an online map.
        submenuMapasAjustes.findItem(R.id.nav_twk_lock).setVisible(hayMapa).setTitle(OnlineMapSource.isOfflineMode() ? R.string.qa_twk_unlock : R.string.qa_twk_lock);
        submenuMapasAjustes.findItem(R.id.nav_twk_night)
                .setTitle(app.settings.nightMode ? R.string.qa_dis_night : R.string.qa_ena_night);
        if (BuildFlags.fullEdition)
            submenuMapasAjustes.findItem(R.id.nav_twk_night_auto)
                    .setTitle(app.settings.autoNightMode ? R.string.qa_dis_auto_night : R.string.qa_ena_auto_night);
        submenuMapasAjustes.findItem(R.id.button_scroll)
                .setTitle(activityMap2.autoFollow ? R.string.qa_no_move_gps : R.string.qa_move_gps);

        boolean cpanelVis = activityMap2.isMbPanelVisible();
        MenuItem mmt = submenuMapas.findItem(R.id.nav_mb);
        // The nav_mb item may be absent; when present it follows the panel's visibility.
        if (mmt != null) mmt.setVisible(cpanelVis);

        // Its layer items are only updated when the item exists, the panel is shown and the build
        // is not restricted; both need an existing layer.
        if (mmt != null && cpanelVis && !BuildFlags.restricted) {
            final boolean mb_layer = activityMap2.hasMbLayer();
            Menu submenu_mb = mmt.getSubMenu();
            submenu_mb.findItem(R.id.nav_rm_mb_layer).setVisible(mb_layer);
            submenu_mb.findItem(R.id.nav_tw_mb_layer).setVisible(mb_layer);
        }

        Menu submenuMas = menu.findItem(R.id.action_more).getSubMenu();
        // User and weather items exist only in the full edition.
        submenuMas.findItem(R.id.nav_user).setVisible(BuildFlags.fullEdition);
        submenuMas.findItem(R.id.nav_weather).setVisible(BuildFlags.fullEdition);
        submenuMas.findItem(R.id.nav_lock_display).setTitle(
                activityMap2.autoRotate ? R.string.unlock_display : R.string.lock_display2);

    }

    /**
     * Theme 0, or theme 1 with dark bar icons enabled, selects the dark base colour; any other
     * case selects the light one. For example, theme 1 with darkBarIcons false, or theme 2, gives
     * base_l.
     */
    public static void tintMenuIcons(Menu menu, int theme) {
        int ic_color;
        if (theme == 0 || theme == 1 && Aplicacion.instance.settings.darkBarIcons)
            ic_color = R.color.base_d;
        else
            ic_color = R.color.base_l;
        // The colour resource is resolved to an ARGB int once and applied to all five top-level
        // icons.
        int colorInt = Aplicacion.instance.getResources().getColor(ic_color);
        menu.findItem(R.id.action_tracks).setIcon(IconUtil.tint(R.drawable.botones_bar_track, colorInt));
        menu.findItem(R.id.action_wpts).setIcon(IconUtil.tint(R.drawable.botones_bar_wpt, colorInt));
        menu.findItem(R.id.action_routes).setIcon(IconUtil.tint(R.drawable.botones_bar_rutas, colorInt));
        menu.findItem(R.id.action_maps).setIcon(IconUtil.tint(R.drawable.botones_site, colorInt));
        menu.findItem(R.id.action_more).setIcon(IconUtil.tint(R.drawable.ic_action_overflow, colorInt));

    }

}
