/*
 * Builds the fixed set of navigation menu groups for the map screen, each an anonymous
 * CheckableItem with its own ids, icons and localized title. Every group overrides isAvailable,
 * which checks live app state (tracker sensors, the loaded map source, the current track and
 * route, and settings flags) to decide whether the group applies. It also overrides onSelect,
 * which appends MenuItem2 children to the inherited children list to match that same state. The
 * array is built once in the constructor and returned as is by getNavGroups. Children are produced
 * only when onSelect runs, so they reflect state at that moment rather than at construction.
 */
package unnamed;

import unnamed.MenuLib.CheckableItem;
import unnamed.MenuLib.MenuItem2;
import static unnamed.TrackerService.TrackerType.ANTLOGGER;
import static unnamed.TrackerService.TrackerType.BARO_TEMP;
import static unnamed.TrackerService.TrackerType.CADENCESPEED;
import static unnamed.TrackerService.TrackerType.HEARTLOGGER;
import static unnamed.TrackerService.TrackerType.TEMPE_HUME;

import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.MapController;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;

import unnamed.MapSource.MapType;
import unnamed.MapStyleManager.MapStyle;
import unnamed.MenuLib.CheckableItem;
import unnamed.MenuLib.MenuItem2;

public class NavMenuFactory {
    /**
     * Holds the groups in the order they are listed in the constructor; the array is public and
     * final, but its slots can still be overwritten by any holder of the reference.
     */
    public final CheckableItem[] navGroups;

    /**
     * The activity is copied into a final local so each anonymous group can reach it. Group titles
     * are resolved once here, while child labels are resolved each time onSelect runs.
     */
    public NavMenuFactory(ActivityMap2 map2) {
        final ActivityMap2 activity =  map2;
        navGroups = new CheckableItem[]{
                new CheckableItem(
                 R.id.nav_sensors, 0, R.id.nav_conf_gps, 0,
                 R.drawable.botones_configuracion, activity.getString(R.string.qa_sensores), true, null){
                // Adds one child for each sensor type the tracker reports as available, in the
                // fixed order R.id.ant, nav_hrm, nav_csc, nav_tempe, nav_baro_temp. For example,
                // with only HEARTLOGGER and BARO_TEMP available, the children are nav_hrm and then
                // nav_baro_temp. Note that ant holds the HEARTLOGGER result and ant2 the ANTLOGGER
                // result.
                @Override
                public void onSelect() {
                    boolean ant = Aplicacion.instance.tracker.isAvailable(HEARTLOGGER);
                    boolean ant2 = Aplicacion.instance.tracker.isAvailable(ANTLOGGER);
                    boolean csc = Aplicacion.instance.tracker.isAvailable(CADENCESPEED);
                    boolean tempe = Aplicacion.instance.tracker.isAvailable(TEMPE_HUME);
                    boolean baro = Aplicacion.instance.tracker.isAvailable(BARO_TEMP);
                    if (ant2)
                        children.add(new MenuItem2(R.id.ant, 0, 0, R.drawable.botones_ant, 0, 0, activity.getString(R.string.qa_ant), false, null));
                    if (ant)
                        children.add(new MenuItem2(R.id.nav_hrm, 0, 0, R.drawable.botones_pulsometro, 0, 0, activity.getString(R.string.qa_hrm), false, null));
                    if (csc)
                        children.add(new MenuItem2(R.id.nav_csc, 0, 0, R.drawable.botones_bicycle, 0, 0, activity.getString(R.string.qa_csc), false, null));
                    if (tempe)
                        children.add(new MenuItem2(R.id.nav_tempe, 0, 0, R.drawable.botones_tempe, 0, 0, activity.getString(R.string.sensor_beacons), false, null));
                    if (baro)
                        children.add(new MenuItem2(R.id.nav_baro_temp, 0, 0, R.drawable.botones_baro, 0, 0, activity.getString(R.string.qa_baro_temp4), false, null));
                }
                // Checks the same five tracker types as onSelect, so whenever this group is
                // offered, at least one sensor child is added.
                @Override
                public boolean isAvailable() {
                    return Aplicacion.instance.tracker.isAvailable(ANTLOGGER) ||
                            Aplicacion.instance.tracker.isAvailable(HEARTLOGGER) ||
                            Aplicacion.instance.tracker.isAvailable(CADENCESPEED) ||
                            Aplicacion.instance.tracker.isAvailable(TEMPE_HUME) ||
                            Aplicacion.instance.tracker.isAvailable(BARO_TEMP);
                }
            },
            new CheckableItem(R.id.nav_maps, R.id.nav_maps, R.id.nav_conf_maps,
                    R.drawable.botones_site, R.drawable.botones_configuracion, activity.getString(R.string.pref_mapas), true, null) {
               // Builds the map-settings children, several of them depending on the current
               // source. The language entry is added only for MAPSFORGE sources and refresh only
               // when isOnlineType is true. Calibration is added only for sources that are not
               // OnlineMapSource instances, and the lock entry only for those that are.
               @Override
               public void onSelect() {
                   // Leaves the group without children when no controller exists or it holds no
                   // map; the null test must come first because the second test dereferences the
                   // controller.
                   if (activity.getMapController() == null||!activity.getMapController().hasMap()) return;
                   MapSource mapSource = activity.getMapController().getProvider();
                   // online is decided by class here, while the refresh entry below asks the
                   // source itself through isOnlineType.
                   boolean online = mapSource instanceof OnlineMapSource;
                   if (mapSource != null && mapSource.isOfType(MapType.MAPSFORGE)) {
                       children.add(new MenuItem2(R.id.mapsforge_lang, 0, 0, R.drawable.botones_mf_lang, 0, 0, activity.getString(R.string.qa_twk_mapsforge_lang), false, null));
                   }
                   children.add(new MenuItem2(R.id.nav_move_map, 0, 0, R.drawable.botones_mover_a, 0, 0, activity.getString(R.string.qa_move_map), false, null));
                   children.add(new MenuItem2(R.id.nav_map_mode, 0, 0, R.drawable.botones_modo_mapa, 0, 0, activity.getString(R.string.qa_map_mode), false, null));
                   if (mapSource.isOnlineType())
                    children.add(new MenuItem2(R.id.nav_twk_refresh, 0, 0, R.drawable.botones_refresh, 0, 0, activity.getString(R.string.qa_twk_refresh), false, null));
                   children.add(new MenuItem2(R.id.button_search_wms2, R.drawable.botones_mark2, activity.getString(R.string.qa_map_wms2), activity.getString(R.string.qa_map_wms2_i)));
                   children.add(new MenuItem2(R.id.nav_legend,R.drawable.botones_legend,activity.getString(R.string.qa_legend),activity.getString(R.string.qa_legend_sum)));
                   if (!online)
                      children.add(new MenuItem2(R.id.nav_tol_cal, 0, 0, R.drawable.botones_recalibrar, 0, 0, activity.getString(R.string.qa_tol_cal), false, null));
                   children.add(new MenuItem2(R.id.nav_map_datum, 0, 0, R.drawable.botones_datum, 0, 0, activity.getString(R.string.qa_map_datum), false, null));
                   // Both branches use the same id nav_twk_lock and differ only in label: the
                   // unlock text while OnlineMapSource.isOfflineMode() is true, the lock text
                   // otherwise.
                   if (online) {
                       if (OnlineMapSource.isOfflineMode())
                           children.add(new MenuItem2(R.id.nav_twk_lock, 0, 0, R.drawable.botones_bloquear, 0, 0, activity.getString(R.string.qa_twk_unlock), false, null));
                       else
                           children.add(new MenuItem2(R.id.nav_twk_lock, 0, 0, R.drawable.botones_bloquear, 0, 0, activity.getString(R.string.qa_twk_lock), false, null));
                   }
                   // The two night-mode entries are added for every loaded map, whatever the
                   // source type.
                   children.add(new MenuItem2(R.id.nav_twk_night, 0, 0, R.drawable.botones_brillo, 0, 0, activity.getString(R.string.qa_twk_night), false, null));
                   children.add(new MenuItem2(R.id.nav_twk_night_auto, 0, 0, R.drawable.botones_brillo_auto, 0, 0, activity.getString(R.string.pref_night_mode), false, null));
               }

               // Always offered, even with no map loaded, in which case onSelect leaves the group
               // empty.
               @Override
               public boolean isAvailable() {
                   return true;
               }

           },
            new CheckableItem(R.id.nav_traks, R.id.nav_traks, R.id.nav_conf_tracks,
                    R.drawable.botones_list, R.drawable.botones_configuracion, activity.getString(R.string.pref_tracks), true, null){
                // Track entries appear only when the current track has at least one point, and
                // route entries only when a current route exists; either block can appear without
                // the other.
                @Override
                public void onSelect() {
                    if (TrackLogger.getInstance().getCurrentTrack().hasAnyPoint()) {
                        // The delete-track entry is hidden while keepTracks is set, so a track
                        // with points then gets only the tweak and stats entries.
                        if (!Aplicacion.instance.settings.keepTracks)
                            children.add(new MenuItem2(R.id.nav_track_del, 0, 0, R.drawable.botones_borrar_tk, 0, 0, activity.getString(R.string.clean_track), false, null));
                        // This MenuItem2 form takes a string resource id directly instead of a
                        // resolved string.
                        children.add(new MenuItem2(R.id.nav_tweak_track, R.drawable.botones_track_tweak, R.string.tweak_track));
                        children.add(new MenuItem2(R.id.nav_track_stats, 0, 0, R.drawable.botones_stats_tk, 0, 0, activity.getString(R.string.track_stats), false, null));
                    }
                    RouteTracker rt = RouteTracker.getInstance();
                    if (rt.hasCurrentRoute()) {
                        children.add(new MenuItem2(R.id.button_routeMeasure, 0, 0, R.drawable.botones_measure_track, 0, 0, activity.getString(R.string.route_measure), false, null));
                        children.add(new MenuItem2(R.id.nav_route_del, 0, 0, R.drawable.botones_borrar_rt, 0, 0, activity.getString(R.string.clean_routes), false, null));
                        children.add(new MenuItem2(R.id.nav_tweak_routes, R.drawable.botones_tweak_route, R.string.tweak_routes));
                        children.add(new MenuItem2(R.id.nav_route_stats, 0, 0, R.drawable.botones_stats_rut, 0, 0, activity.getString(R.string.route_stats), false, null));
                    }
                }
                // Uses the same two conditions as onSelect, so an offered group always gets at
                // least two children: tweak and stats for a track, or four for a route.
                @Override
                public boolean isAvailable() {
                    return RouteTracker.getInstance().hasCurrentRoute() || TrackLogger.getInstance().getCurrentTrack().hasAnyPoint();
                }
            },
            new CheckableItem(
            R.id.nav_wpts, R.id.nav_wpts,
            R.id.nav_conf_wpts,
            R.drawable.botones_list_wpt,
            R.drawable.botones_configuracion, activity.getString(R.string.waypoints), true, null){

                // Adds a route-waypoints entry when a current route exists with a non-null
                // waypoint list, and a track-waypoints entry when the current track's list is
                // non-null. An empty but non-null list still counts.
                @Override
                public void onSelect() {
                    if (RouteTracker.getInstance().getCurrentRoute() != null &&
                            RouteTracker.getInstance().getCurrentRoute().getWaypoints() != null)
                        children.add(new MenuItem2(R.id.nav_wpts_ruta, 0, 0, R.drawable.botones_wpt_rutas, 0, 0, activity.getString(R.string.qa_wpt_rlist), false, null));
                    if (TrackLogger.getInstance().getCurrentTrack().getWaypoints() != null) {
                        children.add(new MenuItem2(R.id.nav_wpts_track, 0, 0, R.drawable.botones_wpt_track, 0, 0, activity.getString(R.string.qa_wpt_list), false, null));
                    }
                }

                // Mirrors onSelect's null checks, so the group is offered exactly when at least
                // one child will be added.
                @Override
                public boolean isAvailable() {
                    Track curRoute = RouteTracker.getInstance().getCurrentRoute();
                    return (curRoute!=null && curRoute.getWaypoints()!=null)||(TrackLogger.getInstance().getCurrentTrack().getWaypoints()!=null);
                }
            },
            new CheckableItem(
                    R.id.nav_perf, 0, R.id.nav_perf_conf,
                    0, R.drawable.botones_configuracion, activity.getString(R.string.perfiles), true, null){
                // Lists every profile name from ProfileManager in the order returned, all under
                // the shared id nav_perf. Items differ only by label, checked state, and the raw
                // profile name passed as the last argument.
                @Override
                public void onSelect() {
                    ArrayList<String> profileNames = ProfileManager.getProfileNames();
                    for (String profile : profileNames) {
                        String nombre = profile;
                        // Both built-in default names are shown with the same localized label, but
                        // the raw name is still what is stored on the item, so the two stay
                        // distinguishable.
                        if ("default".equals(profile) || "om_default_preferences".equals(profile))
                            nombre = activity.getString(R.string.deff_prof);
                        // The item is checked when ProfileUtils.isDifferentProfile returns false
                        // for this name.
                        MenuItem2 perfil = new MenuItem2(R.id.nav_perf, 0, 0, 0, 0, 0, nombre, !ProfileUtils.isDifferentProfile(profile), profile);
                        children.add(perfil);
                    }
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }
            },
            new CheckableItem(R.id.nav_maps_cur,0,0,0,0, activity.getString(R.string.map_here2), true, null){
                // Reused between selections: onSelect clears it before findMapsAt fills it, so
                // results from an earlier call are never listed again.
                public final ArrayList<MapSource> results = new ArrayList<MapSource>();

                @Override
                public void onSelect() {
                    MapController mapController = activity.getMapController();
                    // Returns with no children when there is no controller or no loaded map,
                    // before the location is read.
                    if (mapController == null|| !mapController.hasMap()) return;
                    MapSource currentMapSource = mapController.getProvider();
                    Location location = mapController.getLocation();
                    results.clear();
                    // Longitude is passed before latitude, and the current source is passed along
                    // with them.
                    Aplicacion.instance.logger.findMapsAt(results,location.getLongitude(),location.getLatitude(),currentMapSource);
                    for (MapSource mapSource:results) {
                        // Each found source becomes an unchecked child under the shared id
                        // nav_map, labelled with its code and carrying the MapSource itself as the
                        // last argument.
                        MenuItem2 mapa = new MenuItem2(R.id.nav_map, 0, 0, 0, 0, 0, mapSource.getCode(), false, mapSource);
                        children.add(mapa);
                    }
                }

                @Override
                public boolean isAvailable() {
                    return true;
                }
            },
                new CheckableItem(R.id.nav_maps_style, 0, R.id.mapsforge_estilo,
                        0, R.drawable.botones_configuracion, activity.getString(R.string.qa_twk_mapsforge2), true, null){
                    @Override
                    public void onSelect() {
                        // Unlike the maps group, this needs only a controller and a non-null
                        // provider, not hasMap, before listing styles.
                        if (activity.getMapController() == null) return;
                        MapSource mapSource = activity.getMapController().getProvider();
                        if (mapSource == null) return;
                        MapStyle actualStyle = activity.getActiveMapStyle();
                        // Styles come from MapStyleManager for the current source and the
                        // activity's route-mode flag, and are added in the order returned.
                        for (MapStyle style : MapStyleManager.getStylesFor(mapSource, activity.isRouteMode2())) {
                            // The active style is matched by reference, so only that identical
                            // object is checked; every other style gets an unchecked child under
                            // the same id nav_maps_theme.
                            if (style == actualStyle) {
                                children.add(new MenuItem2(R.id.nav_maps_theme, 0, 0, 0, 0, 0, style.name, true, style));
                            } else {
                                children.add(new MenuItem2(R.id.nav_maps_theme, 0, 0, 0, 0, 0, style.name, false, style));
                            }
                        }
                    }
                    // Offers the group only for MAPSFORGE sources. As a side effect, it calls
                    // setExpanded(!show) whenever a controller exists: setExpanded(false) for a
                    // MAPSFORGE source and setExpanded(true) otherwise. With no controller, it
                    // returns false without touching the expanded state.
                    @Override
                    public boolean isAvailable() {
                        final MapController mapController = activity.getMapController();
                        boolean show = false;
                        if (mapController!=null) {
                            MapSource mapSource = activity.getMapController().getProvider();
                            show = (mapSource != null && mapSource.isOfType(MapType.MAPSFORGE));
                            setExpanded(!show);
                        }
                        return show;
                    }
                },
            new CheckableItem(
                    R.id.nav_map_tools, 0, 0,
                    0, 0, activity.getString(R.string.map_tools), true, null){
                // Adds a fixed list of fifteen map-tool entries in the order written, but only
                // when a map is loaded.
                @Override
                public void onSelect() {
                    if (activity.getMapController() == null || !activity.getMapController().hasMap()) return;
                    children.add(new MenuItem2(R.id.nav_overlay_tweak, 0, 0, R.drawable.botones_capas_tweak, 0, 0, activity.getString(R.string.qa_overlay_mng), false, null));
                    children.add(new MenuItem2(R.id.nav_ver_vistas, 0, 0, R.drawable.botones_vistas, 0, 0, activity.getString(R.string.qa_vistas2), false, null));
                    children.add(new MenuItem2(R.id.nav_viewshed, 0, 0, R.drawable.botones_vewshed, 0, 0, activity.getString(R.string.qa_viewshed), false, null));
                    children.add(new MenuItem2(R.id.nav_add_shadows, 0, 0, R.drawable.botones_add_shadows, 0, 0, activity.getString(R.string.qa_add_shadows), false, null));
                    children.add(new MenuItem2(R.id.nav_add_slopes, 0, 0, R.drawable.botones_slopes, 0, 0, activity.getString(R.string.qa_add_slopes2), false, null));
                    children.add(new MenuItem2(R.id.nav_add_relief, 0, 0, R.drawable.botones_relief, 0, 0, activity.getString(R.string.qa_add_relief2), false, null));
                    children.add(new MenuItem2(R.id.nav_add_grid, 0, 0, R.drawable.botones_grid, 0, 0, activity.getString(R.string.qa_add_grid), false, null));
                    children.add(new MenuItem2(R.id.nav_add_grid_utm, 0, 0, R.drawable.botones_grid_utm, 0, 0, activity.getString(R.string.qa_add_grid_utm), false, null));
                    children.add(new MenuItem2(R.id.nav_map_index, 0, 0, R.drawable.botones_mapaindex, 0, 0, activity.getString(R.string.qa_map_index), false, null));
                    children.add(new MenuItem2(R.id.nav_dem_index, 0, 0, R.drawable.botones_demindex, 0, 0, activity.getString(R.string.qa_dem_index), false, null));
                    children.add(new MenuItem2(R.id.nav_tresde_view, 0, 0, R.drawable.botones_tresd, 0, 0, activity.getString(R.string.tresde_view), false, null));
                    children.add(new MenuItem2(R.id.nav_map_share, 0, 0, R.drawable.botones_compartir, 0, 0, activity.getString(R.string.qa_map_share), false, null));
                    children.add(new MenuItem2(R.id.nav_map_redes, 0, 0, R.drawable.botones_mail_attachment, 0, 0, activity.getString(R.string.qa_map_redes), false, null));
                    children.add(new MenuItem2(R.id.button_mapcreator, 0, 0, R.drawable.botones_nuevo, 0, 0, activity.getString(R.string.qa_map_creator), false, null));
                    children.add(new MenuItem2(R.id.nav_resume, 0, 0, R.drawable.botones_reanudar, 0, 0, activity.getString(R.string.resume), false, null));
                }

                // Always offered, so with no loaded map the group is shown with no children.
                @Override
                public boolean isAvailable() {
                    return true;
                }
            },
            new CheckableItem(
            R.id.nav_track_tools, 0, 0,
            0, 0, activity.getString(R.string.track_tools), true, null){

                // Adds the same three entries every time, with no state checks.
                @Override
                public void onSelect() {
                    children.add(new MenuItem2(R.id.nav_carga_gpx, 0, 0, R.drawable.botones_route_disk, 0, 0, activity.getString(R.string.qa_load_route), false, null));
                    children.add(new MenuItem2(R.id.nav_search_route, 0, 0, R.drawable.botones_search_route, 0, 0, activity.getString(R.string.qa_rut_create2), false, null));
                    children.add(new MenuItem2(R.id.nav_ver_perfil, 0, 0, R.drawable.botones_cut, 0, 0, activity.getString(R.string.qa_trk_perfil), false, null));
                }

                // Always offered, and never empty, since onSelect adds unconditionally.
                @Override
                public boolean isAvailable() {
                    return true;
                }
            },
            new CheckableItem(
                    R.id.nav_wpt_tools, 0, 0,
                    0, 0, activity.getString(R.string.wpt_tools), true, null){
                @Override
                public void onSelect() {
                    // This label is resolved through Aplicacion.instance rather than the activity.
                    children.add(new MenuItem2(R.id.nav_caches, 0, 0, R.drawable.botones_geocaches, 0, 0, Aplicacion.instance.getString(R.string.menu_geocache), false, null));
                    children.add(new MenuItem2(R.id.button_search, 0, 0, R.drawable.botones_search_geoc, 0, 0, activity.getString(R.string.qa_wpt_geo2), false, null));
                    // The overlay search entry is added only when the overlay layer holds
                    // waypoints.
                    if (OverlayLayer.getInstance().hasWaypoints())
                      children.add(new MenuItem2(R.id.button_search_overlay, 0, 0, R.drawable.botones_search_capas, 0, 0, activity.getString(R.string.qa_wpt_geo4), false, null));
                }
                // The group is hidden whenever BuildFlags.restricted is true.
                @Override
                public boolean isAvailable() {
                    return !BuildFlags.restricted;
                }
            },
            new CheckableItem(R.id.nav_opt,0,0,0,0,activity.getString(R.string.qa_nav),true,null){

                // Builds navigation children from the current track and route together with the
                // settings flags followingRoute, navigatingWaypoints, cachingActive, keepTracks
                // and the two alert flags. With no current route, only the backtrack entry can
                // appear.
                @Override
                public void onSelect() {
                    if (TrackLogger.getInstance().getCurrentTrack().hasAnyPoint()) {
                        children.add(new MenuItem2(R.id.nav_track_revert, 0, 0, R.drawable.botones_invertir_track, 0, 0, activity.getString(R.string.qa_trk_backtrack), false, null));

                    }
                    Track curRoute = RouteTracker.getInstance().getCurrentRoute();
                    if (curRoute != null) {
                        // hasWpts and hasTrk only test for non-null lists, so empty lists still
                        // enable the entries below.
                        boolean hasWpts = curRoute.getWaypoints() != null;
                        boolean hasTrk = curRoute.getSegments() != null;
                        // The follow entry appears while following, or when the route has segments
                        // and neither waypoint navigation nor caching is active; while following,
                        // its label switches to the stop text. For example, with hasTrk true,
                        // followingRoute false and navigatingWaypoints true, no follow entry is
                        // added.
                        if (Aplicacion.instance.settings.followingRoute || (hasTrk && !Aplicacion.instance.settings.navigatingWaypoints && !Aplicacion.instance.settings.cachingActive))
                            children.add(new MenuItem2(R.id.nav_rut_foll, 0, 0, R.drawable.botones_seguir, 0, 0, activity.getString(Aplicacion.instance.settings.followingRoute ? R.string.qa_rut_stop_follow : R.string.qa_rut_foll), false, null));
                        // The waypoint-navigation entry needs waypoints, and then either
                        // navigation already running or neither following nor caching active. For
                        // example, hasWpts true with followingRoute true and navigatingWaypoints
                        // false adds nothing.
                        if (hasWpts && (Aplicacion.instance.settings.navigatingWaypoints || (!Aplicacion.instance.settings.followingRoute && !Aplicacion.instance.settings.cachingActive)))
                            children.add(new MenuItem2(R.id.nav_rut_nav, 0, 0, R.drawable.botones_wpt_nav, 0, 0, activity.getString(R.string.qa_rut_nav), false, null));
                        // Next and previous are shown only while waypoint navigation is active,
                        // with no check on the route's waypoints.
                        if (Aplicacion.instance.settings.navigatingWaypoints) {
                            children.add(new MenuItem2(R.id.nav_rut_next, 0, 0, R.drawable.botones_wpt_next, 0, 0, activity.getString(R.string.qa_rut_next), false, null));
                            children.add(new MenuItem2(R.id.nav_rut_prev, 0, 0, R.drawable.botones_wpt_previous, 0, 0, activity.getString(R.string.qa_rut_prev), false, null));
                        }
                        if (Aplicacion.instance.settings.cachingActive) {
                            children.add(new MenuItem2(R.id.nav_rut_stop_caching, 0, 0, R.drawable.botones_geocaches, 0, 0, activity.getString(R.string.qa_rut_stop_caching), false, null));
                        }
                        // The route alarm entry exists only while following, and its label names
                        // the off action when farAlertActive is set.
                        if (Aplicacion.instance.settings.followingRoute) {
                            children.add(new MenuItem2(R.id.nav_rut_ralarm, 0, 0, R.drawable.botones_alarma, 0, 0, activity.getString(Aplicacion.instance.settings.farAlertActive ? R.string.qa_rut_ralarm_off : R.string.qa_rut_ralarm), false, null));
                        }
                        // The waypoint alarm needs waypoints plus any of the three active modes;
                        // its label likewise follows wptAlertActive.
                        if (hasWpts && (Aplicacion.instance.settings.followingRoute || Aplicacion.instance.settings.navigatingWaypoints || Aplicacion.instance.settings.cachingActive)) {
                            children.add(new MenuItem2(R.id.nav_rut_walarm, 0, 0, R.drawable.botones_walarma, 0, 0, activity.getString(Aplicacion.instance.settings.wptAlertActive ? R.string.qa_rut_walarm_off : R.string.qa_rut_walarm), false, null));
                        }
                        // The competitor entry appears while following or when keepTracks is set,
                        // and uses the form that takes a string resource id.
                        if (Aplicacion.instance.settings.followingRoute || Aplicacion.instance.settings.keepTracks)
                            children.add(new MenuItem2(R.id.nav_rut_competitor, R.drawable.dash_delay, R.string.qa_sync_comp));
                        // The invert entry depends only on the route having a non-null segment
                        // list.
                        if (hasTrk) {
                            children.add(new MenuItem2(R.id.nav_rut_inv, 0, 0, R.drawable.botones_invertir, 0, 0, activity.getString(R.string.nav_rut_inv2), false, null));
                        }
                    }
                }

                // Offered when a current route exists or the current track has at least one point.
                @Override
                public boolean isAvailable() {

                    return RouteTracker.getInstance().hasCurrentRoute() || TrackLogger.getInstance().getCurrentTrack().hasAnyPoint();

                }
            },new CheckableItem(R.id.nav_tools,0,0,0,0, activity.getString(R.string.qa_other_tools), true, null){
            // Adds the same three tool entries every time; the group is always offered.
            @Override
            public void onSelect() {
                children.add(new MenuItem2(R.id.button_radar,0,0,R.drawable.botones_radar,0,0,activity.getString(R.string.qa_tol_radar2),false,null));
                children.add(new MenuItem2(R.id.nav_dem_down,0,0,R.drawable.botones_down,0,0,activity.getString(R.string.dem_down),false,null));
                children.add(new MenuItem2(R.id.nav_coord_tool,0,0,R.drawable.botones_trans,0,0,activity.getString(R.string.qa_coord_tool2),false,null));
            }

            @Override
            public boolean isAvailable() {
                return true;
            }
        }
        };
    }

    /**
     * Returns the array built in the constructor, so every caller sees the same group objects.
     */
    public CheckableItem[] getNavGroups() {
        return navGroups;
    }
}
