/*
 * Builds the fixed list of fifteen expandable navigation entries for the map activity and hands
 * the same array to callers through the getter. Each entry is an anonymous CheckableItem with two
 * overrides. onSelect appends child MenuItem2 entries to the inherited children list, and
 * isAvailable returns a boolean flag. Both read live shared state at call time: the Aplicacion
 * settings singleton, the TrackLogger, RouteTracker, OverlayLayer and MultitrackTracker
 * singletons, build flags, and the activity's map controller. Because of this, toggle entries get
 * a start or stop label that matches the current state. The constructor has to run before the
 * getter, which returns whatever array it stored.
 */
package unnamed;

import unnamed.MenuLib.CheckableItem;
import unnamed.MenuLib.MenuItem2;
import android.location.Location;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.MapController;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;

import unnamed.MenuLib.CheckableItem;
import unnamed.MenuLib.MenuItem2;

/**
 * Holds only the entry array; there is no other state, and every dynamic decision is deferred to
 * the entries' own methods.
 */
public class NavMenuBuilder {

    /**
     * Filled once in the constructor and never reassigned, since it is final; getNavItems returns
     * this same array reference rather than a copy.
     */
    public final CheckableItem[] navItems;

    /**
     * The activity is captured by the anonymous entries below, so every later onSelect or
     * isAvailable call reads that activity's current map controller and view flags.
     */
    public NavMenuBuilder(final ActivityMap2 activity){
        // Both aliases point at the same activity object as the parameter; the map-here and
        // waypoint-tools entries go through them, while other entries use the parameter directly.
        final ActivityMap2 activityRef1 = activity;
        final ActivityMap2 activityRef2 = activity;
        // Fifteen entries in total. The array order here is exactly the order callers receive from
        // getNavItems.
        navItems = new CheckableItem[]{
                // Sensors
                new CheckableItem(R.id.nav_sensors, 0, R.id.nav_conf_gps, 0, R.drawable.botones_configuracion, R.string.qa_sensores, true, null) {
                    // Appends children in a fixed order: one-position recording, then the optional
                    // sensor toggles, then the network entry, the optional barometer calibration,
                    // and finally the GPS tweak entry. Entries that do not depend on a condition
                    // are appended on every call.
                    @Override
                    public void onSelect() {

                        // one-position recording
                        children.add(new MenuItem2(R.id.nav_rec_one, R.drawable.botones_one, Aplicacion.instance.settings.onePositionRecording ? R.string.qa_one_pos_end : R.string.qa_one_pos));

                        // AIS, vario and APRS also require the full-version build flag. The other
                        // seven sensor types depend only on the tracker reporting that type as
                        // available. For example, a build without fullVersion never shows AIS,
                        // even when the tracker supports it.
                        boolean isFreeAis = BuildFlags.fullVersion && Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.AIS);
                        boolean isFreeHr = Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.HEARTLOGGER);
                        boolean isFreeAnt = Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.ANTLOGGER);
                        boolean isFreeCsc = Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.CADENCESPEED);
                        boolean isFreeCyc = Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.CYCLE_POWER);
                        boolean isFreeTempe = Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.TEMPE_HUME);
                        boolean isFreeBaro = Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.BARO_TEMP);
                        boolean isFreeTpms = Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.TPMS);
                        boolean isFreeVario = BuildFlags.fullVersion && Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.VARIO);
                        boolean isFreeAprs = BuildFlags.fullVersion && Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.APRS);

                        // Each sensor toggle is added only when its availability flag is true. Its
                        // label is picked from the matching setting: the stop string while the
                        // sensor is on, the start string otherwise. With antEnabled true, the ANT
                        // entry reads as the stop label.
                        if (isFreeAnt)
                            children.add(new MenuItem2(R.id.ant, R.drawable.botones_ant, Aplicacion.instance.settings.antEnabled ? R.string.qa_trk_stop_ant : R.string.qa_trk_start_ant));
                        if (isFreeHr)
                            children.add(new MenuItem2(R.id.nav_hrm, R.drawable.botones_pulsometro, Aplicacion.instance.settings.heartLoggerActive ? R.string.qa_trk_stop_hr : R.string.qa_trk_start_hr));
                        if (isFreeCsc)
                            children.add(new MenuItem2(R.id.nav_csc, R.drawable.botones_bicycle, Aplicacion.instance.settings.cscActive ? R.string.qa_trk_stop_csc : R.string.qa_trk_start_csc));
                        if (isFreeCyc)
                            children.add(new MenuItem2(R.id.nav_cycle, R.drawable.botones_cycle, Aplicacion.instance.settings.cyclePowerOn ? R.string.qa_trk_stop_cycle : R.string.qa_trk_start_cycle));
                        if (isFreeTpms)
                            children.add(new MenuItem2(R.id.nav_tpms, R.drawable.botones_tires, Aplicacion.instance.settings.tpmsActive ? R.string.qa_trk_stop_tpms : R.string.qa_trk_start_tpms));
                        if (isFreeAis)
                            children.add(new MenuItem2(R.id.nav_ais, R.drawable.botones_ais, Aplicacion.instance.settings.aisOn ? R.string.qa_trk_ais_off : R.string.qa_trk_ais_on));
                        if (isFreeAprs)
                            children.add(new MenuItem2(R.id.nav_aprs, R.drawable.botones_aprs, Aplicacion.instance.settings.aprsOn ? R.string.qa_trk_aprs_off : R.string.qa_trk_aprs_on));
                        if (isFreeVario)
                            children.add(new MenuItem2(R.id.nav_vario, R.drawable.botones_vario, Aplicacion.instance.settings.varioOn ? R.string.qa_trk_vario_off : R.string.qa_trk_vario_on));
                        if (isFreeTempe)
                            children.add(new MenuItem2(R.id.nav_tempe, R.drawable.botones_tempe, Aplicacion.instance.settings.tempeSensorOn ? R.string.stop_sensor_beacons : R.string.start_sensor_beacons));
                        if (isFreeBaro)
                            children.add(new MenuItem2(R.id.nav_baro_temp, R.drawable.botones_baro, Aplicacion.instance.settings.baroTempEnabled ? R.string.qa_trk_stop_baro3 : R.string.qa_trk_start_baro3));

                        // add cell track
                        children.add(new MenuItem2(R.id.nav_network, R.drawable.botones_netw, Aplicacion.instance.settings.netSaving ? R.string.qa_trk_stop_netw : R.string.qa_network));
                        // Barometer calibration is offered only when BarometerManager reports a
                        // barometer; otherwise this child is skipped entirely.
                        if(BarometerManager.hasBarometer())
                            children.add(new MenuItem2(R.id.baro_cal, R.drawable.botones_calibrar_barometro, R.string.pref_gps_pstb));

                        // add gps twk button
                        children.add(new MenuItem2(R.id.save_button, R.drawable.botones_ajustes_gps, R.string.qa_twk_gps3));
                    }

                    // Constant true, so availability never hides the sensors entry; only its
                    // children vary.
                    @Override
                    public boolean isAvailable() {
                        return true;
                    }
                },
                // Maps
                new CheckableItem(R.id.nav_maps, R.id.nav_maps, R.id.nav_conf_maps, R.drawable.botones_site, R.drawable.botones_configuracion, R.string.pref_mapas, true, null) {
                    // When the map controller has no provider, the method returns before adding
                    // anything, which leaves children as they were. Otherwise it builds the map
                    // submenu from the provider's type and from settings.
                    @Override
                    public void onSelect() {
                        MapController controller = activity.getMapController();
                        MapSource mapSource = controller.getProvider();
                        if(mapSource==null) return;
                        // isOnline comes from an instanceof test and picks between two mutually
                        // exclusive children further down: calibration for non-online sources, and
                        // the offline lock toggle for online ones.
                        boolean isOnline = mapSource instanceof OnlineMapSource;
                        // The language entry goes first, and only for sources that isOfType
                        // reports as Mapsforge.
                        if(mapSource.isOfType(MapSource.MapType.MAPSFORGE)) {
                            children.add(new MenuItem2(R.id.mapsforge_lang, R.drawable.botones_mf_lang, R.string.qa_twk_mapsforge_lang));
                        }
                        children.add(new MenuItem2(R.id.nav_move_map, R.drawable.botones_mover_a, R.string.qa_move_map));
                        children.add(new MenuItem2(R.id.nav_map_mode, R.drawable.botones_modo_mapa, R.string.qa_map_mode));
                        // Refresh uses the provider's own isOnlineType answer, not the instanceof
                        // check stored in isOnline.
                        if(mapSource.isOnlineType())
                            children.add(new MenuItem2(R.id.nav_twk_refresh, R.drawable.botones_refresh, R.string.qa_twk_refresh));
                        children.add(new MenuItem2(R.id.nav_twk_tiles, R.drawable.botones_mapas, R.string.pref_reset_cache));
                        children.add(new MenuItem2(R.id.mapsforge_theme_refresh, R.drawable.botones_mapsforge_refresh, R.string.qa_theme_refresh));
                        children.add(new MenuItem2(R.id.button_search_wms2, R.drawable.botones_mark2, R.string.qa_map_wms2));
                        children.add(new MenuItem2(R.id.nav_legend, R.drawable.botones_legend, R.string.qa_legend));
                        children.add(new MenuItem2(R.id.maps_legend, R.drawable.botones_twk_legend, R.string.qa_twk_maps_legend));
                        children.add(new MenuItem2(R.id.mapsforge_theme_legend, R.drawable.botones_twk_legend, R.string.qa_twk_mapsforge_legend));
                        // The theme entry needs route mode and a provider type of exactly
                        // MAPSFORGE or MVT_MBTILES. For example, a Mapsforge map outside route
                        // mode gets no theme entry.
                        if (activity.isRouteMode2() && (mapSource.getMapType()==MapSource.MapType.MAPSFORGE || mapSource.getMapType()==MapSource.MapType.MVT_MBTILES))
                            children.add(new MenuItem2(R.id.nav_vtm_theme, R.drawable.botones_vtm, R.string.qa_vtm_theme));
                        if (!isOnline)
                            children.add(new MenuItem2(R.id.nav_tol_cal, R.drawable.botones_recalibrar, R.string.qa_tol_cal));
                        children.add(new MenuItem2(R.id.nav_map_datum, R.drawable.botones_datum, R.string.qa_map_datum));
                        // The lock label follows OnlineMapSource.isOfflineMode(): the unlock
                        // string while offline mode is on, the lock string otherwise.
                        if (isOnline)
                            children.add(new MenuItem2(R.id.nav_twk_lock, R.drawable.botones_bloquear, OnlineMapSource.isOfflineMode() ? R.string.qa_twk_unlock : R.string.qa_twk_lock));
                        // Both night-mode toggles are always present; their labels flip with
                        // nightMode and autoNightMode respectively.
                        children.add(new MenuItem2(R.id.nav_twk_night, R.drawable.botones_brillo, Aplicacion.instance.settings.nightMode ? R.string.qa_dis_night : R.string.qa_ena_night));
                        children.add(new MenuItem2(R.id.nav_twk_night_auto, R.drawable.botones_brillo_auto, Aplicacion.instance.settings.autoNightMode ? R.string.qa_dis_auto_night : R.string.qa_ena_auto_night));
                        children.add(new MenuItem2(R.id.nav_circ_cur, R.drawable.botones_circ_cur, R.string.qa_circ_cur));
                        // Centring on the GPS position is offered only while gpsActive is set.
                        if (Aplicacion.instance.settings.gpsActive)
                            children.add(new MenuItem2(R.id.nav_circ_gps, R.drawable.botones_circ_gps, R.string.qa_circ_gps));
                        // Centring on the target needs either waypoint navigation or route
                        // following to be active.
                        if (Aplicacion.instance.settings.navigatingWaypoints || Aplicacion.instance.settings.followingRoute)
                            children.add(new MenuItem2(R.id.nav_circ_tgt, R.drawable.botones_circ_tgt, R.string.qa_circ_tgt));
                    }

                    @Override
                    public boolean isAvailable() {
                        return true;
                    }
                },
                // Tracks and routes
                new CheckableItem(R.id.nav_traks, R.id.nav_traks, R.id.nav_conf_tracks, R.drawable.botones_list, R.drawable.botones_configuracion, R.string.pref_tracks, true, null) {

                    // hasWpts is true when the recorded track has any point, and hasRoutes when a
                    // current route exists. Each flag independently unlocks a group of three
                    // children, so both groups can appear together.
                    @Override
                    public void onSelect() {
                        boolean hasWpts = TrackLogger.getInstance().getCurrentTrack().hasAnyPoint();
                        boolean hasRoutes = RouteTracker.getInstance().hasCurrentRoute();
                        if (hasWpts) {
                            // Clearing the track is withheld while recording. For example, a
                            // recording track with points shows the tweak and stats entries but no
                            // delete entry.
                            if (!Aplicacion.instance.settings.recording) {
                                children.add(new MenuItem2(R.id.nav_track_del, R.drawable.botones_borrar_tk, R.string.clean_track));
                            }
                            children.add(new MenuItem2(R.id.nav_tweak_track, R.drawable.botones_track_tweak, R.string.tweak_track));
                            children.add(new MenuItem2(R.id.nav_track_stats, R.drawable.botones_stats_tk, R.string.track_stats));
                        }

                        if (hasRoutes) {
                            children.add(new MenuItem2(R.id.nav_route_del, R.drawable.botones_borrar_rt, R.string.clean_routes));
                            children.add(new MenuItem2(R.id.nav_tweak_routes, R.drawable.botones_tweak_route, R.string.tweak_routes));
                            children.add(new MenuItem2(R.id.nav_route_stats, R.drawable.botones_stats_rut, R.string.route_stats));
                        }

                    }

                    // Uses the same two conditions as onSelect. When it returns false, onSelect's
                    // tests would also add nothing.
                    @Override
                    public boolean isAvailable() {
                        return TrackLogger.getInstance().getCurrentTrack().hasAnyPoint() || RouteTracker.getInstance().hasCurrentRoute();
                    }
                },
                // Waypoints
                new CheckableItem(R.id.nav_wpts, R.id.nav_wpts, R.id.nav_conf_wpts, R.drawable.botones_list_wpt, R.drawable.botones_configuracion, R.string.waypoints, true, null) {

                    // The route-waypoint list needs a current route whose waypoint collection is
                    // non-null. getCurrentRoute is called twice, and the null check short-circuits
                    // before getWaypoints is reached.
                    @Override
                    public void onSelect() {
                        if (RouteTracker.getInstance().getCurrentRoute() != null && RouteTracker.getInstance().getCurrentRoute().getWaypoints() != null)
                            children.add(new MenuItem2(R.id.nav_wpts_ruta, R.drawable.botones_wpt_rutas, R.string.qa_wpt_rlist));
                        // Unlike the route check, the current track itself is not null-checked
                        // here; only its waypoint collection is.
                        if (TrackLogger.getInstance().getCurrentTrack().getWaypoints() != null)
                            children.add(new MenuItem2(R.id.nav_wpts_track, R.drawable.botones_wpt_track, R.string.qa_wpt_list));
                        // The last four children are always added. Their labels follow
                        // clusterWaypoints, RouteTracker.isPaused(),
                        // TrackLogger.isOverlayVisible() and OverlayLayer.canRedo() respectively,
                        // each choosing between a show or hide string.
                        children.add(new MenuItem2(R.id.button_cluster, R.drawable.botones_cluster, Aplicacion.instance.settings.clusterWaypoints ? R.string.ungroup_wpts : R.string.pref_wp_clus));
                        children.add(new MenuItem2(R.id.nav_hide_wpt, R.drawable.botones_wpt_rutas_forbidden, RouteTracker.getInstance().isPaused() ? R.string.qa_show_wpt_rt2 : R.string.qa_hide_wpt_rt2));
                        children.add(new MenuItem2(R.id.nav_hide_wpt_tk, R.drawable.botones_wpt_track_forbidden, TrackLogger.getInstance().isOverlayVisible() ? R.string.qa_show_wpt_tk : R.string.qa_hide_wpt_tk));
                        children.add(new MenuItem2(R.id.nav_hide_wpt_ov, R.drawable.botones_wpt_over_forbidden, OverlayLayer.getInstance().canRedo() ? R.string.qa_show_wpt_ov : R.string.qa_hide_wpt_ov));
                    }

                    @Override
                    public boolean isAvailable() {
                        return true;
                    }
                },
                // perfiles
                new CheckableItem(R.id.nav_perf, 0, R.id.nav_perf_conf, 0, R.drawable.botones_configuracion, R.string.perfiles, true, null) {

                    // Adds one child per name from ProfileManager.getProfileNames(), in the order
                    // that list returns. An empty list adds none.
                    @Override
                    public void onSelect() {
                        ArrayList<String> profiles = ProfileManager.getProfileNames();
                        for (String profile : profiles) {
                            // The two built-in names "default" and "om_default_preferences" are
                            // shown with the localized default-profile string, while any other
                            // name is shown as is.
                            String name = "default".equals(profile) || "om_default_preferences".equals(profile) ? activity.getString(R.string.deff_prof) : profile;
                            // The flag passed to the item is true for every profile that
                            // ProfileUtils does not report as different.
                            boolean enabled = !ProfileUtils.isDifferentProfile(profile);
                            // The visible text may be the localized string, but the raw profile
                            // name is passed as the item's last argument, so the original key
                            // stays with the item.
                            MenuItem2 item2 = new MenuItem2(R.id.nav_perf, 0, 0, 0, 0, 0, name, enabled, profile);
                            children.add(item2);
                        }
                    }

                    @Override
                    public boolean isAvailable() {
                        return true;
                    }
                },
                new CheckableItem(R.id.nav_maps_cur, R.string.map_here2) {
                    // A reusable buffer for the map lookup, owned by this entry and emptied at the
                    // start of every onSelect.
                    public final ArrayList<MapSource> maps = new ArrayList<>();

                    // Asks the application logger for the maps at the controller's current
                    // location, passing the current provider along. It then turns each map found
                    // into a child labelled with its code.
                    @Override
                    public void onSelect() {
                        MapController controller = activityRef1.getMapController();
                        MapSource current = controller.getProvider();
                        Location loc = controller.getLocation();
                        // Clearing first keeps results from an earlier selection from piling up in
                        // the buffer before findMapsAt appends new ones.
                        maps.clear();
                        // The coordinates are passed longitude first, then latitude.
                        Aplicacion.instance.logger.findMapsAt(maps, loc.getLongitude(), loc.getLatitude(), current);
                        for (MapSource mapSource : maps) {
                            // Every map child gets a false flag and carries its MapSource as the
                            // last argument, so the chosen map is available from the item itself.
                            MenuItem2 item2 = new MenuItem2(R.id.nav_map, 0, 0, 0, 0, 0, mapSource.getCode(), false, mapSource);
                            children.add(item2);
                        }
                    }

                    @Override
                    public boolean isAvailable() {
                        return true;
                    }
                },
                // Mapsforge styles
                new CheckableItem(R.id.nav_maps_style, 0, R.id.mapsforge_estilo, 0, R.drawable.botones_configuracion, R.string.qa_twk_mapsforge2, true, null) {

                    // Lists the styles that MapStyleManager returns for the current provider and
                    // route mode, and marks the active one. It returns without adding children
                    // when there is no provider.
                    @Override
                    public void onSelect() {
                        MapController controller = activity.getMapController();
                        MapSource mapsource = controller.getProvider();
                        if(mapsource==null) return;

                        MapStyleManager.MapStyle current = activity.getCurrentMapStyle();
                        for(MapStyleManager.MapStyle style:MapStyleManager.getStylesFor(mapsource, activity.isRouteMode2())) {
                            // The check compares references, so only the very same style object
                            // returned by getCurrentMapStyle gets the true flag. An equal but
                            // separate instance is passed false.
                            if(style==current) {
                                children.add(new MenuItem2(R.id.nav_maps_theme, 0, 0, 0, 0, 0, style.name, true, style));
                            } else {
                                children.add(new MenuItem2(R.id.nav_maps_theme, 0, 0, 0, 0, 0, style.name, false, style));
                            }
                        }
                    }

                    // Besides returning the result, this sets the expanded state to its negation.
                    // A non-Mapsforge or missing provider therefore returns false and calls
                    // setExpanded(true), while a Mapsforge provider returns true and calls
                    // setExpanded(false).
                    @Override
                    public boolean isAvailable() {
                        boolean ena = false;
                        // A null provider leaves ena false, so a missing map counts as not
                        // available.
                        MapSource mapsource = activity.getMapController().getProvider();
                        if (mapsource != null) {
                            ena = mapsource.isOfType(MapSource.MapType.MAPSFORGE);
                        }
                        setExpanded(!ena);
                        return ena;
                    }
                },
                // Mapbox submenu
                new CheckableItem(R.id.nav_mapbox_maps, R.string.mapbox_maps) {

                    // The early return repeats the isAvailable condition, so a build without
                    // either Mapbox flag adds no children even if this method is called.
                    @Override
                    public void onSelect() {
                        if (!(BuildFlags.mapboxGlEnabled || BuildFlags.mapboxEnabled))
                            return;
                        // The 3D view entry is the only child that does not depend on
                        // isMotionTracker.
                        children.add(new MenuItem2(R.id.nav_tresde_new, R.drawable.botones_tresdn, R.string.tresde_view23));
                        // Layer management and the offline entries appear only when isMotionTracker()
                        // is true. Remove and tweak also require existing Mapbox layers.
                        if (activity.getMapController().isMotionTracker()) {
                            children.add(new MenuItem2(R.id.nav_add_mb_layer, R.drawable.botones_capa_mb, R.string.qa_add_mb_layer));
                            // Remove and tweak need existing layers. The add, download and offline
                            // entries need only the isMotionTracker condition.
                            if (activity.hasMapboxLayers()) {
                                children.add(new MenuItem2(R.id.nav_rm_mb_layer, R.drawable.botones_capa_menos_mb, R.string.qa_rm_mb_layer));
                                children.add(new MenuItem2(R.id.nav_tw_mb_layer, R.drawable.botones_capas_tweak_mb, R.string.qa_tw_mb_layer));
                            }
                            children.add(new MenuItem2(R.id.button_down_mb, R.drawable.botones_down, activity.getString(R.string.qa_down_map)));
                            children.add(new MenuItem2(R.id.button_mb_off, R.drawable.botones_bloquear, R.string.qa_mb_offline));
                        }
                    }

                    @Override
                    public boolean isAvailable() {
                        return BuildFlags.mapboxGlEnabled || BuildFlags.mapboxEnabled;
                    }

                },

                new CheckableItem(R.id.nav_maps_overlays, R.string.qa_over2) {

                    // Always appends the same twelve overlay children in a fixed order; only their
                    // labels vary.
                    @Override
                    public void onSelect() {
                        children.add(new MenuItem2(R.id.nav_overlay_tweak, R.drawable.botones_capas_tweak, R.string.qa_overlay_mng));
                        // Each toggle's label comes from current state: shadowsOn, slopesOver,
                        // reliefOver and aspectOverlay settings, the activity's grid and index
                        // flags, and OverlayLayer.hasTrack2(). A true value selects the hide
                        // string.
                        children.add(new MenuItem2(R.id.nav_add_shadows, R.drawable.botones_add_shadows, Aplicacion.instance.settings.shadowsOn ? R.string.qa_hide_shadows3 : R.string.qa_add_shadows3));
                        children.add(new MenuItem2(R.id.nav_add_slopes, R.drawable.botones_slopes, Aplicacion.instance.settings.slopesOver ? R.string.qa_hide_slopes : R.string.qa_add_slopes));
                        children.add(new MenuItem2(R.id.nav_add_relief, R.drawable.botones_relief, Aplicacion.instance.settings.reliefOver ? R.string.qa_hide_relief : R.string.qa_add_relief));
                        children.add(new MenuItem2(R.id.nav_add_aspect, R.drawable.botones_aspect, Aplicacion.instance.settings.aspectOverlay ? R.string.qa_hide_aspect : R.string.qa_add_aspect));
                        // The alpha-tweak label is resolved to a String through the activity here,
                        // rather than passed as a resource id like its neighbours.
                        children.add(new MenuItem2(R.id.nav_tweak_over, R.drawable.botones_layers, activity.getString(R.string.tweak_alpha)));
                        children.add(new MenuItem2(R.id.nav_add_grid, R.drawable.botones_grid, activity.isGridShown() ? R.string.qa_hide_grid : R.string.qa_add_grid3));
                        children.add(new MenuItem2(R.id.nav_add_grid_utm, R.drawable.botones_grid_utm, activity.isUtmGridShown() ? R.string.qa_hide_grid_utm : R.string.qa_add_grid_utm3));
                        children.add(new MenuItem2(R.id.nav_contour, R.drawable.botones_relieve, Aplicacion.instance.settings.showContourLines ? R.string.qa_hide_contour_lines2 : R.string.qa_contour_lines2));
                        children.add(new MenuItem2(R.id.nav_map_index, R.drawable.botones_mapaindex, activity.isMapIndexShown() ? R.string.qa_hide_map_index : R.string.qa_map_index2));
                        children.add(new MenuItem2(R.id.nav_dem_index, R.drawable.botones_demindex, activity.isDemIndexShown() ? R.string.qa_hide_dem_index : R.string.qa_dem_index2));
                        children.add(new MenuItem2(R.id.nav_track_over, R.drawable.botones_crear_track, OverlayLayer.getInstance().hasTrack2() ? R.string.qa_hide_tk_over : R.string.qa_tk_over));
                    }

                    @Override
                    public boolean isAvailable() {
                        return true;
                    }
                },
                // Map tools
                new CheckableItem(R.id.nav_map_tools, R.string.map_tools) {

                    // A static tool list: all eleven children are added on every call, with fixed
                    // labels and no conditions.
                    @Override
                    public void onSelect() {
                        children.add(new MenuItem2(R.id.button_measurement, R.drawable.botones_medir, R.string.route_measure));
                        children.add(new MenuItem2(R.id.nav_adv_ruler, R.drawable.botones_medir_plus, R.string.qa_adv_measure));
                        children.add(new MenuItem2(R.id.button_routeMeasure2, R.drawable.botones_medir_fg, R.string.qa_twk_measure22));
                        children.add(new MenuItem2(R.id.nav_ver_vistas, R.drawable.botones_vistas, R.string.qa_vistas2));
                        children.add(new MenuItem2(R.id.nav_viewshed, R.drawable.botones_vewshed, R.string.qa_viewshed));
                        children.add(new MenuItem2(R.id.nav_tresde_view, R.drawable.botones_tresd, R.string.tresde_view));
                        children.add(new MenuItem2(R.id.nav_map_share, R.drawable.botones_compartir, R.string.qa_map_share));
                        children.add(new MenuItem2(R.id.nav_map_redes, R.drawable.botones_mail_attachment, R.string.qa_map_redes));
                        children.add(new MenuItem2(R.id.button_mapcreator, R.drawable.botones_nuevo, R.string.qa_map_creator));
                        children.add(new MenuItem2(R.id.nav_resume, R.drawable.botones_reanudar, R.string.resume));
                        children.add(new MenuItem2(R.id.nav_cal, R.drawable.botones_map_overlay, R.string.map_cal));
                    }

                    @Override
                    public boolean isAvailable() {
                        return true;
                    }
                },
                // Track tools
                new CheckableItem(R.id.nav_track_tools, R.string.track_tools) {

                    // Loading, route search, manual track creation and profile view are always
                    // offered. The rest depend on whether a track with points or a current route
                    // exists, and on the build flag.
                    @Override
                    public void onSelect() {
                        boolean hasWpts = TrackLogger.getInstance().getCurrentTrack().hasAnyPoint();
                        boolean hasRoutes = RouteTracker.getInstance().hasCurrentRoute();
                        children.add(new MenuItem2(R.id.nav_carga_gpx, R.drawable.botones_route_disk, R.string.qa_load_route));
                        children.add(new MenuItem2(R.id.nav_search_route, R.drawable.botones_search_route, R.string.qa_rut_create2));
                        children.add(new MenuItem2(R.id.nav_crear_trackx, R.drawable.botones_crear_track, R.string.qa_trk_create_hand));
                        children.add(new MenuItem2(R.id.nav_ver_perfil, R.drawable.botones_cut, R.string.qa_trk_perfil));
                        // The areas tool needs either a route or a track with at least one point.
                        if (hasRoutes || hasWpts)
                            children.add(new MenuItem2(R.id.areas, R.drawable.botones_area, R.string.qa_tol_areas2));
                        if (hasRoutes) {
                            children.add(new MenuItem2(R.id.button_routeMeasure, R.drawable.botones_measure_track, R.string.route_measure));
                            MapController controller = activity.getMapController();
                            // The map-along-route download needs three things at once: an online
                            // provider, a downloadable source and a CachedProjection overlay
                            // manager. The && chain stops at the instanceof test, so the cast is
                            // evaluated only when it holds.
                            if (controller.getProvider() instanceof OnlineMapSource && ((OnlineMapSource) controller.getProvider()).isDownloadable() && controller.getOverlayManager() instanceof CachedProjection)
                                children.add(new MenuItem2(R.id.nav_route_map, R.drawable.botones_mapas_popup, R.string.down_map_route));
                        }
                        // The remote search entry appears only in full-version builds; the entry
                        // after it is unconditional.
                        if (BuildFlags.fullVersion)
                            children.add(new MenuItem2(R.id.nav_search_oruxx, R.drawable.sicami_64, R.string.qa_search_orux));
                        children.add(new MenuItem2(R.id.nav_waymarked, R.drawable.botones_search_wmt, R.string.qa_waymarked));
                    }

                    @Override
                    public boolean isAvailable() {
                        return true;
                    }
                },
                // Waypoint tools
                new CheckableItem(R.id.nav_wpt_tools, R.string.wpt_tools) {

                    // Computed once when this entry is constructed. It needs API level 26 (Android
                    // O) or higher and the "show_osm" preference in the active profile, which
                    // defaults to false. Later changes to that preference do not update this final
                    // field.
                    public final boolean showOsm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("show_osm", false);

                    @Override
                    public void onSelect() {
                        // The full-version flag gates the geocache entry as well as the map and
                        // OSM searches further down.
                        boolean isFull = BuildFlags.fullVersion;
                        if (isFull)
                            children.add(new MenuItem2(R.id.nav_caches, R.drawable.botones_geocaches, Aplicacion.instance.getString(R.string.menu_geocache)));
                        children.add(new MenuItem2(R.id.button_search, R.drawable.botones_search_geoc, R.string.qa_wpt_geo2));
                        // Searching overlay waypoints is offered only when OverlayLayer reports
                        // that it has waypoints.
                        if (OverlayLayer.getInstance().hasWaypoints())
                            children.add(new MenuItem2(R.id.button_search_overlay, R.drawable.botones_search_capas, R.string.qa_wpt_geo4));
                        // The controller null check comes before the provider and POI checks. The
                        // map search needs both a provider and a POI file, and the OSM search
                        // needs the showOsm field set at construction.
                        if (isFull && activityRef2.getMapController() != null) {
                            if (activityRef2.getMapController().getProvider() != null && activityRef2.getMapController().getPoiFile() != null)
                                children.add(new MenuItem2(R.id.button_search_mf, R.drawable.botones_search_map, R.string.qa_wpt_geo3));
                            if (showOsm)
                                children.add(new MenuItem2(R.id.button_search_osm, R.drawable.botones_osm, R.string.search_osm, R.string.search_osm_sum));
                        }
                    }

                    // Hidden entirely in restricted builds.
                    @Override
                    public boolean isAvailable() {
                        return !BuildFlags.restricted;
                    }
                },
                // Navegacion
                new CheckableItem(R.id.nav_opt, R.string.qa_nav) {

                    // Backtracking depends only on the recorded track having points. Every
                    // route-related child below needs a non-null current route, and within that
                    // the route's waypoints, points and the navigation mode settings decide which
                    // children appear.
                    @Override
                    public void onSelect() {
                        boolean hasWpts = TrackLogger.getInstance().getCurrentTrack().hasAnyPoint();
                        if (hasWpts)
                            children.add(new MenuItem2(R.id.nav_track_revert, R.drawable.botones_invertir_track, R.string.qa_trk_backtrack));
                        Track track = RouteTracker.getInstance().getCurrentRoute();
                        if (track != null) {
                            // storedWpt and hasTrackPoint test only that the collections are
                            // non-null, not that they hold items.
                            boolean storedWpt = track.getWaypoints() != null;
                            boolean hasTrackPoint = track.getPoints() != null;
                            // Follow is offered while already following, so it can show the stop
                            // label. It is also offered when the route has points and neither
                            // waypoint navigation nor caching is active. For example, if caching
                            // is active and not following, no follow entry appears.
                            if (Aplicacion.instance.settings.followingRoute || (hasTrackPoint && !Aplicacion.instance.settings.navigatingWaypoints && !Aplicacion.instance.settings.cachingActive))
                                children.add(new MenuItem2(R.id.nav_rut_foll, R.drawable.botones_seguir, Aplicacion.instance.settings.followingRoute ? R.string.qa_rut_stop_follow : R.string.qa_rut_foll));
                            // Waypoint navigation needs stored waypoints, plus either navigation
                            // already running or neither following nor caching. Following a route
                            // therefore hides it.
                            if (storedWpt && (Aplicacion.instance.settings.navigatingWaypoints || !(Aplicacion.instance.settings.followingRoute || Aplicacion.instance.settings.cachingActive)))
                                children.add(new MenuItem2(R.id.nav_rut_nav, R.drawable.botones_wpt_nav, R.string.qa_rut_nav));
                            // Next and previous waypoint entries exist only while waypoint
                            // navigation is active.
                            if (Aplicacion.instance.settings.navigatingWaypoints) {
                                children.add(new MenuItem2(R.id.nav_rut_next, R.drawable.botones_wpt_next, R.string.qa_rut_next));
                                children.add(new MenuItem2(R.id.nav_rut_prev, R.drawable.botones_wpt_previous, R.string.qa_rut_prev));
                            }
                            if (Aplicacion.instance.settings.cachingActive)
                                children.add(new MenuItem2(R.id.nav_rut_stop_caching, R.drawable.botones_geocaches, R.string.qa_rut_stop_caching));
                            // The route alarm toggle belongs to following mode; its label flips
                            // with routeAlarm.
                            if (Aplicacion.instance.settings.followingRoute)
                                children.add(new MenuItem2(R.id.nav_rut_ralarm, R.drawable.botones_alarma, Aplicacion.instance.settings.routeAlarm ? R.string.qa_rut_ralarm_off : R.string.qa_rut_ralarm));
                            // The waypoint alarm needs stored waypoints and at least one of the
                            // three modes: following, navigating or caching.
                            if (storedWpt && (Aplicacion.instance.settings.followingRoute || Aplicacion.instance.settings.navigatingWaypoints || Aplicacion.instance.settings.cachingActive))
                                children.add(new MenuItem2(R.id.nav_rut_walarm, R.drawable.botones_walarma, Aplicacion.instance.settings.wptAlertActive ? R.string.qa_rut_walarm_off : R.string.qa_rut_walarm));
                            // Competitor sync is offered while following or while recording.
                            if (Aplicacion.instance.settings.followingRoute || Aplicacion.instance.settings.recording)
                                children.add(new MenuItem2(R.id.nav_rut_competitor, R.drawable.dash_delay, R.string.qa_sync_comp));
                            if (hasTrackPoint)
                                children.add(new MenuItem2(R.id.nav_rut_inv, R.drawable.botones_invertir, R.string.nav_rut_inv2));
                        }
                    }

                    // Available when either a current route exists or the recorded track has
                    // points; onSelect can still add nothing if only a route exists without those
                    // collections.
                    @Override
                    public boolean isAvailable() {
                        return RouteTracker.getInstance().hasCurrentRoute() || TrackLogger.getInstance().getCurrentTrack().hasAnyPoint();
                    }
                },
                // Live
                new CheckableItem(R.id.nav_live, R.string.qa_live) {

                    // The multitrack, user and status entries are always added. Alarms and the
                    // three live-tracking services depend on their enable settings, and each
                    // toggle's label is chosen by whether that service is currently running.
                    @Override
                    public void onSelect() {
                        children.add(new MenuItem2(R.id.nav_multi, R.drawable.botones_multitracking, R.string.qa_trk_multitrack2));
                        children.add(new MenuItem2(R.id.nav_user_lt, R.drawable.botones_configuracion, R.string.mutitracking_us, R.string.intro_to_select));
                        {
                            MenuItem2 item2 = new MenuItem2(R.id.nav_mtt_status, R.drawable.botones_message, R.string.mtt_status);
                            children.add(item2);
                        }
                        // Both proximity alarms appear only while multitracking is active. The
                        // near and far labels follow MultitrackTracker's alarm flags.
                        if (Aplicacion.instance.settings.multitrackActive) {
                            children.add(new MenuItem2(R.id.nav_alarm_mmt_cer, R.drawable.botones_bell, MultitrackTracker.getInstance().isAlarm1Enabled() ? R.string.stop_multitracking_near_alarm : R.string.start_alarm_near_mmt));
                            children.add(new MenuItem2(R.id.nav_alarm_mmt_lej, R.drawable.botones_bell, MultitrackTracker.getInstance().isAlarm2Enabled() ? R.string.stop_multitracking_far_alarm : R.string.start_alarm_far_mmt));
                        }
                        // Each live service needs its enabled setting before its entry appears; a
                        // separate active flag then picks the stop or start label.
                        if (Aplicacion.instance.settings.mmtEnabled)
                            children.add(new MenuItem2(R.id.nav_mmt, R.drawable.botones_mmt, Aplicacion.instance.settings.liveTrackingActive ? R.string.stop_mmt_live : R.string.qa_trk_start_mmt2));
                        if (Aplicacion.instance.settings.okmapEnabled)
                            children.add(new MenuItem2(R.id.nav_okmap, R.drawable.botones_okmap, Aplicacion.instance.settings.okMapTrackingActive ? R.string.stop_ok_live : R.string.qa_trk_start_ok2));
                        if (Aplicacion.instance.settings.gpsgateEnabled)
                            children.add(new MenuItem2(R.id.nav_gpsgate, R.drawable.botones_gpsgate, Aplicacion.instance.settings.gpsGateLiveOn ? R.string.stop_gp_live : R.string.qa_trk_start_gpsgate2));
                    }

                    @Override
                    public boolean isAvailable() {
                        // Like the waypoint tools, hidden in restricted builds.
                        return !BuildFlags.restricted;
                    }
                },
                // Herramientas
                new CheckableItem(R.id.nav_tools, R.string.qa_other_tools) {

                    @Override
                    public void onSelect() {
                        // SOS needs both active recording and a full-version build. The label
                        // flips with sosRunning, so stopping is offered only while recording
                        // continues.
                        if (Aplicacion.instance.settings.recording && BuildFlags.fullVersion)
                            children.add(new MenuItem2(R.id.nav_start_sos, R.drawable.botones_sos, Aplicacion.instance.settings.sosRunning ? R.string.qa_sos_stop : R.string.qa_sos_start));
                        children.add(new MenuItem2(R.id.button_radar, R.drawable.botones_radar, R.string.qa_tol_radar2));
                        // The weather entry is also limited to full-version builds; the other
                        // children here are unconditional.
                        if (BuildFlags.fullVersion)
                            children.add(new MenuItem2(R.id.nav_weather, R.drawable.botones_weather, R.string.weather));
                        children.add(new MenuItem2(R.id.nav_dem_down, R.drawable.botones_down, R.string.dem_down));
                        children.add(new MenuItem2(R.id.nav_coord_tool, R.drawable.botones_trans, R.string.qa_coord_tool2));
                        // The dashboard sort entry picks the close or start label from the
                        // activity's immersive flag.
                        children.add(new MenuItem2(R.id.nav_sort_dash, R.drawable.botones_sort, activity.isImmersive() ? R.string.sort_dash_close : R.string.sort_dash_start));
                    }

                    @Override
                    public boolean isAvailable() {
                        return true;
                    }
                },
        };

    }

    /**
     * Returns the array stored by the constructor; changes that callers make to its elements are
     * seen by every other holder of it.
     */
    public CheckableItem[] getNavItems() {
        return navItems;
    }
}
