/*
 * Supplies fixed button data and factory methods for online tile sources. Each ActionEntry row
 * carries two ints, a view id, an icon, a fifth int that is 0 in every row, and a label.
 * menuButtons has 114 rows, whose first ints run from 0 to 115 without 22 and 59. Both factories
 * follow one sequence: create through MapSourceFactory, mark the source online and hidden, then
 * give its OnlineMapSource view a URL source and a one-entry header list whose User-Agent is read
 * from Aplicacion settings when the method runs.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Static defaults for the IGN map: the button table, vector map file detection and the built-in
 * online raster source.
 * Only static members, and abstract so it is never instantiated. Each createMapnikSource call
 * builds its own header list, and menuButtons is one shared table loaded with the class.
 */
public abstract class MapDefaults {

    /**
     * This table has 86 rows. The first int is not the array position: 22 is skipped, so the row
     * at position 22 holds 23, and after 79 the values jump to 92, 93, 94, 100, 105, 111 and 114.
     * The 64 rows numbered 0 to 64 all carry 1 as their second int, while every later row carries
     * the same second int as the menuButtons row with the same view id. For a given view id, the
     * first int can differ between the two tables: nav_new_photo is 32 here and 33 there. Second
     * ints repeat here (25 three times; 609, 1101 and 2003 twice each).
     */
    public static final ActionEntry[] BUTTONS = new ActionEntry[]{
            new ActionEntry(0, 1, R.id.nav_start_gps, R.drawable.botones_gps_on, 0, R.string.textos_botones0),
            new ActionEntry(1, 1, R.id.save_button, R.drawable.botones_ajustes_gps, 0, R.string.textos_botones1),
            new ActionEntry(2, 1, R.id.enable_tracklog_button, R.drawable.botones_tracklogging_rec, 0, R.string.textos_botones2),
            new ActionEntry(3, 1, R.id.zoom_mas_button, R.drawable.botones_zoom_in, 0, R.string.textos_botones3),
            new ActionEntry(4, 1, R.id.zoom_eq_button, R.drawable.botones_zoom_reset, 0, R.string.textos_botones4),
            new ActionEntry(5, 1, R.id.zoom_menos_button, R.drawable.botones_zoon_out, 0, R.string.textos_botones5),
            new ActionEntry(6, 1, R.id.nav_new_wpt, R.drawable.botones_add_wpt, 0, R.string.textos_botones6),
            new ActionEntry(7, 1, R.id.nav_track_del, R.drawable.botones_borrar_tk, 0, R.string.textos_botones7),
            new ActionEntry(8, 1, R.id.waypoint_view_button, R.drawable.botones_wpt_rutas, 0, R.string.textos_botones8),
            new ActionEntry(9, 1, R.id.nav_carga_gpx, R.drawable.botones_route_disk, 0, R.string.textos_botones9),
            new ActionEntry(10, 1, R.id.nav_move_map, R.drawable.botones_mover_a, 0, R.string.textos_botones10),
            new ActionEntry(11, 1, R.id.button_chart, R.drawable.botones_estadisticas, 0, R.string.textos_botones11),
            new ActionEntry(12, 1, R.id.nav_maps, R.drawable.botones_site, 0, R.string.textos_botones12),
            new ActionEntry(13, 1, R.id.button_mapas_curr, R.drawable.botones_nuevo_aqui, 0, R.string.textos_botones13),
            new ActionEntry(14, 1, R.id.button_mapcreator, R.drawable.botones_nuevo, 0, R.string.textos_botones14),
            new ActionEntry(15, 1, R.id.button_measurement, R.drawable.botones_medir, 0, R.string.textos_botones15),
            new ActionEntry(16, 1, R.id.button_scroll, R.drawable.botones_mover, 0, R.string.textos_botones16),
            new ActionEntry(17, 1, R.id.nav_crear_trackx, R.drawable.botones_crear_track, 0, R.string.textos_botones17),
            new ActionEntry(18, 1, R.id.button_search, R.drawable.botones_search_geoc, 0, R.string.textos_botones18),
            new ActionEntry(19, 1, R.id.button_herra, R.drawable.botones_configuracion, 0, R.string.textos_botones19),
            new ActionEntry(20, 1, R.id.button_gpsstatus, R.drawable.botones_gps_status, 0, R.string.textos_botones20),
            new ActionEntry(21, 1, R.id.button_radar, R.drawable.botones_radar, 0, R.string.textos_botones21),
            new ActionEntry(23, 1, R.id.nav_tresde_view, R.drawable.botones_tresd, 0, R.string.textos_botones23),
            new ActionEntry(24, 1, R.id.nav_map_index, R.drawable.botones_mapaindex, 0, R.string.qa_map_index),
            new ActionEntry(25, 1, R.id.nav_rut_next, R.drawable.botones_wpt_next, 0, R.string.textos_botones25),
            new ActionEntry(26, 1, R.id.nav_rut_prev, R.drawable.botones_wpt_previous, 0, R.string.textos_botones26),
            new ActionEntry(27, 1, R.id.side_dash, R.drawable.botones_side_dash, 0, R.string.textos_botones27),
            new ActionEntry(28, 1, R.id.nav_map_mode, R.drawable.botones_modo_mapa, 0, R.string.pref_app_def_map_mode),
            new ActionEntry(29, 1, R.id.nav_map_share, R.drawable.botones_compartir, 0, R.string.textos_botones29),
            new ActionEntry(30, 1, R.id.nav_map_redes, R.drawable.botones_mail_attachment, 0, R.string.qa_map_redes),
            new ActionEntry(31, 1, R.id.new_segment, R.drawable.botones_new_seg, 0, R.string.textos_botones31),
            new ActionEntry(32, 1, R.id.nav_new_photo, R.drawable.botones_foto_wpt, 0, R.string.textos_botones33),
            new ActionEntry(33, 1, R.id.nav_traks, R.drawable.botones_list, 0, R.string.textos_botones34),
            new ActionEntry(34, 1, R.id.inmersion, R.drawable.botones_inmersion, 0, R.string.pref_app_immers),
            new ActionEntry(35, 1, R.id.areas, R.drawable.botones_area, 0, R.string.textos_botones36),
            new ActionEntry(36, 1, R.id.ant, R.drawable.botones_ant, 0, R.string.textos_botones37),
            new ActionEntry(37, 1, R.id.nav_hrm, R.drawable.botones_pulsometro, 0, R.string.textos_botones38),
            new ActionEntry(38, 1, R.id.nav_csc, R.drawable.botones_bicycle, 0, R.string.textos_botones39),
            new ActionEntry(39, 1, R.id.btgps, R.drawable.botones_gps_ext, 0, R.string.textos_botones43),
            new ActionEntry(40, 1, R.id.nav_search_route, R.drawable.botones_search_route, 0, R.string.qa_rut_create2),
            new ActionEntry(41, 1, R.id.nav_search_oruxx, R.drawable.sicami_64, 0, R.string.textos_botones48),
            new ActionEntry(42, 1, R.id.baro_cal, R.drawable.botones_calibrar_barometro, 0, R.string.pref_gps_pstb),
            new ActionEntry(43, 1, R.id.mapsforge_tema, R.drawable.botones_mapsforge, 0, R.string.textos_botones50),
            new ActionEntry(44, 1, R.id.mapsforge_estilo, R.drawable.botones_mf_gear, 0, R.string.textos_botones51),
            new ActionEntry(45, 1, R.id.button_routeMeasure, R.drawable.botones_measure_track, 0, R.string.textos_botones52),
            new ActionEntry(46, 1, R.id.nav_route_del, R.drawable.botones_borrar_rt, 0, R.string.textos_botones53),
            new ActionEntry(47, 1, R.id.nav_wpts, R.drawable.botones_list_wpt, 0, R.string.textos_botones54),
            new ActionEntry(48, 1, R.id.nav_twk_night, R.drawable.botones_brillo, 0, R.string.qa_twk_night),
            new ActionEntry(49, 1, R.id.nav_overlay_load, R.drawable.botones_capa, 0, R.string.textos_botones56),
            new ActionEntry(50, 1, R.id.nav_overlay_remove, R.drawable.botones_capa_menos, 0, R.string.textos_botones57),
            new ActionEntry(51, 1, R.id.nav_overlay_tweak, R.drawable.botones_capas_tweak, 0, R.string.textos_botones58),
            new ActionEntry(52, 1, R.id.nav_add_shadows, R.drawable.botones_add_shadows, 0, R.string.textos_botones61),
            new ActionEntry(53, 1, R.id.nav_add_grid, R.drawable.botones_grid, 0, R.string.textos_botones62),
            new ActionEntry(54, 1, R.id.nav_add_grid_utm, R.drawable.botones_grid_utm, 0, R.string.textos_botones63),
            new ActionEntry(55, 1, R.id.nav_hide_wpt, R.drawable.botones_wpt_rutas_forbidden, 0, R.string.textos_botones64),
            new ActionEntry(56, 1, R.id.nav_twk_refresh, R.drawable.botones_refresh, 0, R.string.qa_twk_refresh),
            new ActionEntry(57, 1, R.id.go_home, R.drawable.botones_home, 0, R.string.textos_botones66),
            new ActionEntry(58, 1, R.id.nav_voice, R.drawable.botones_micro, 0, R.string.textos_botones68),
            new ActionEntry(59, 1, R.id.nav_new_audio, R.drawable.botones_audio_wpt, 0, R.string.textos_botones69),
            new ActionEntry(60, 1, R.id.nav_side_pan, R.drawable.botones_sidebar, 0, R.string.textos_botones71),
            new ActionEntry(61, 1, R.id.nav_overlay_create, R.drawable.botones_crear_kml, 0, R.string.textos_botones72),
            new ActionEntry(62, 1, R.id.nav_lock_display, R.drawable.botones_lock, 0, R.string.textos_botones73),
            new ActionEntry(63, 1, R.id.nav_twk_map, R.drawable.botones_twk_map, 0, R.string.textos_botones74),
            new ActionEntry(64, 1, R.id.nav_ver_vistas, R.drawable.botones_vistas, 0, R.string.textos_botones75b),
            new ActionEntry(65, 1101, R.id.button_routeMeasure2, R.drawable.botones_medir_fg, 0, R.string.textos_botones15),
            new ActionEntry(66, 117, R.id.button_mover_coord, R.drawable.botones_mover_a2, 0, R.string.textos_botones76),
            new ActionEntry(67, 25, R.id.button_hide_route, R.drawable.botones_oculta_ruta, 0, R.string.textos_botones77),
            new ActionEntry(68, 898, R.id.nav_carga_r, R.drawable.botones_rutas_add, 0, R.string.textos_botones78),
            new ActionEntry(69, 903, R.id.nav_rut_foll, R.drawable.botones_seguir, 0, R.string.textos_botones79),
            new ActionEntry(70, 904, R.id.nav_rut_nav, R.drawable.botones_navegacion_wpt, 0, R.string.textos_botones80),
            new ActionEntry(71, 905, R.id.nav_rut_ralarm, R.drawable.botones_alarma, 0, R.string.textos_botones81),
            new ActionEntry(72, 906, R.id.nav_rut_walarm, R.drawable.botones_walarma, 0, R.string.textos_botones82),
            new ActionEntry(73, 907, R.id.nav_track_revert, R.drawable.botones_invertir_track, 0, R.string.textos_botones83),
            new ActionEntry(74, 908, R.id.nav_rut_inv, R.drawable.botones_invertir, 0, R.string.textos_botones84),
            new ActionEntry(75, 2003, R.id.button_search_mf, R.drawable.botones_search_map, 0, R.string.qa_wpt_geo3_sum),
            new ActionEntry(76, 25, R.id.button_cluster, R.drawable.botones_cluster, 0, R.string.pref_wp_clus),
            new ActionEntry(77, 609, R.id.button_search_wms, R.drawable.botones_mark, 0, R.string.qa_map_wms_i),
            new ActionEntry(78, 609, R.id.button_search_wms2, R.drawable.botones_mark2, 0, R.string.qa_map_wms2_i),
            new ActionEntry(79, 610, R.id.button_hide_overs, R.drawable.botones_oculta_over, 0, R.string.textos_botones85),
            new ActionEntry(92, 2007, R.id.nav_viewshed, R.drawable.botones_vewshed, 0, R.string.qa_viewshed_sum),
            new ActionEntry(93, 118, R.id.nav_legend, R.drawable.botones_legend, 0, R.string.qa_legend_sum),
            new ActionEntry(94, 1101, R.id.nav_adv_ruler, R.drawable.botones_medir_plus, 0, R.string.qa_adv_measure),
            new ActionEntry(100, 612, R.id.nav_ver_perfil, R.drawable.botones_cut, 0, R.string.qa_trk_perfil),
            new ActionEntry(105, 25, R.id.nav_hide_wpt_tk, R.drawable.botones_wpt_track_forbidden, 0, R.string.textos_botones64c),
            new ActionEntry(111, 606, R.id.nav_add_slopes, R.drawable.botones_slopes, 0, R.string.qa_add_slopes_sum),
            new ActionEntry(114, 2003, R.id.button_search_overlay, R.drawable.botones_search_capas, 0, R.string.qa_wpt_geo4_sum),
    };

    /**
     * Compares only the last name component, exactly and case-sensitively, against the two vector
     * map file names, so the directory is ignored. The ñ written as a Unicode escape is the single
     * precomposed character, so a name spelled with n plus a combining tilde does not match.
     */
    public static boolean isVectorMapFile(File file) {
        // Putting the literals first means a null name cannot make equals throw; a null file still
        // throws at getName.
        return "vtiles_cnig.map.json".equals(file.getName()) ||
                "Espa\u00f1a vectorial.map.json".equals(file.getName());
    }

    /**
     * Replaces whatever legend the given source had with one fixed image address. It works on any
     * MapSource passed in and throws NullPointerException on null.
     */
    public static void applyLegendUrl(MapSource mapSource) {
        mapSource.setLegend("https://www.ign.es/web/resources/movil/leyenda_espana_vectorial.png");
    }

    public static MapSource createIgnMapSource() {
        // The template puts the {$z}, {$x} and {$y} placeholders into the WMTS TileMatrix, TileCol
        // and TileRow parameters. The 18 after the attribution is passed again to
        // TileUrls.buildSource below, and the Mapnik builder uses 19 in both places.
        MapSource ignMapSource = MapSourceFactory.create(
                "Mapas",
                237498,
                "http://www.ign.es/wmts/mapa-raster?request=getTile&layer=MTN&TileMatrixSet=GoogleMapsCompatible&TileMatrix={$z}&TileCol={$x}&TileRow={$y}&format=image/jpeg",
                "© <a href=\"https://www.cnig.es/\" target=\"_blank\">Instituto Geográfico Nacional (IGN)</a>",
                0,
                18,
                "MERCATORESFERICA",
                256,
                true,
                false
        );
        ignMapSource.setMapType(MapSource.MapType.ONLINE);
        // hidden is a public field assigned directly rather than through a setter.
        ignMapSource.hidden = true;

        // This cast throws ClassCastException if MapSourceFactory.create returned anything other
        // than an OnlineMapSource, and by then the type and hidden flag have already been set on
        // that object.
        OnlineMapSource onlineMapSource = (OnlineMapSource) ignMapSource;
        // buildSource receives the source's own path, two nulls and the same 18 that was given to
        // create above.
        onlineMapSource.setUrlSource(
                TileUrls.buildSource(ignMapSource.getPath(), null, null, 18)
        );

        // The capacity of 1 matches the single header added below.
        ArrayList<HttpHeader> headers = new ArrayList<>(1);
        // The User-Agent string is read from Aplicacion.instance.settings every time this method
        // runs, so a later change to that setting does not alter the header built here. A null
        // instance or settings throws NullPointerException at this point.
        headers.add(new HttpHeader(
                "User-Agent",
                Aplicacion.instance.settings.userAgent
        ));
        onlineMapSource.setHeaders(headers);

        // The return type is MapSource, so callers that need the headers or the URL source must
        // cast to OnlineMapSource again, as done above.
        return ignMapSource;
    }

    // Default online OpenStreetMap (Mapnik) source, sending the app's User-Agent header
    public static MapSource createMapnikSource() {
        // Both builders pass 237498, 0, the same projection name, 256, true and false to create.
        // The two sources therefore differ at creation only in name, template, attribution, and 18
        // versus 19.
        MapSource source = MapSourceFactory.create("Mapnik", 237498,
                "https://tile.openstreetmap.org/{$z}/{$x}/{$y}.png",
                "© <a href=\"https://www.openstreetmap.org/\">OpenStreetMap</a> contributors, <a href=\"https://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a>", 0, 19,
                "MERCATORESFERICA", 256, true, false);
        // Unlike the IGN builder, this one casts inline at each use and sets the headers before
        // the URL source.
        source.setMapType(MapSource.MapType.ONLINE);
        source.hidden = true;
        ArrayList<HttpHeader> headers = new ArrayList<>(1);
        headers.add(new HttpHeader("User-Agent", Aplicacion.instance.settings.userAgent));
        ((OnlineMapSource)source).setHeaders(headers);
        ((OnlineMapSource)source).setUrlSource(TileUrls.buildSource(source.getPath(), null, null, 19));
        // Neither builder calls applyLegendUrl, so any legend has to be applied as a separate
        // step.
        return source;
    }

    // Button entries: index, action id, view id, icon, 0, label
    public final static ActionEntry[] menuButtons = {new ActionEntry(0,
            1, R.id.nav_start_gps, R.drawable.botones_gps_on, 0,
            R.string.textos_botones0), new ActionEntry(1,
            2, R.id.save_button,
            R.drawable.botones_ajustes_gps, 0, R.string.textos_botones1),
            new ActionEntry(2,
                    3,
                    R.id.enable_tracklog_button,
                    R.drawable.botones_tracklogging_rec, 0, R.string.textos_botones2),
            new ActionEntry(3, 100, R.id.zoom_mas_button,
                    R.drawable.botones_zoom_in, 0, R.string.textos_botones3),
            new ActionEntry(4, 101, R.id.zoom_eq_button,
                    R.drawable.botones_zoom_reset, 0, R.string.textos_botones4),
            new ActionEntry(5, 102,
                    R.id.zoom_menos_button, R.drawable.botones_zoon_out, 0, R.string.textos_botones5),
            new ActionEntry(6, 20, R.id.nav_new_wpt,
                    R.drawable.botones_add_wpt, 0, R.string.textos_botones6),
            new ActionEntry(7, 900, R.id.nav_track_del,
                    R.drawable.botones_borrar_tk, 0, R.string.textos_botones7),
            new ActionEntry(8, 23,
                    R.id.waypoint_view_button, R.drawable.botones_wpt_rutas, 0, R.string.textos_botones8),
            new ActionEntry(9, 899, R.id.nav_carga_gpx,
                    R.drawable.botones_route_disk, 0, R.string.textos_botones9),
            new ActionEntry(10, 116, R.id.nav_move_map,
                    R.drawable.botones_mover_a, 0, R.string.textos_botones10),
            new ActionEntry(11, 2000, R.id.button_chart,
                    R.drawable.botones_estadisticas, 0, R.string.textos_botones11),
            new ActionEntry(12, 103, R.id.nav_maps,
                    R.drawable.botones_site, 0, R.string.textos_botones12),
            new ActionEntry(13, 104,
                    R.id.button_mapas_curr, R.drawable.botones_nuevo_aqui, 0, R.string.textos_botones13),
            new ActionEntry(14, 105,
                    R.id.button_mapcreator, R.drawable.botones_nuevo, 0, R.string.textos_botones14),
            new ActionEntry(15, 1101,
                    R.id.button_measurement, R.drawable.botones_medir, 0, R.string.textos_botones15),
            new ActionEntry(16, 1102,
                    R.id.button_scroll, R.drawable.botones_mover, 0, R.string.textos_botones16),
            new ActionEntry(17, 2001,
                    R.id.nav_crear_trackx, R.drawable.botones_crear_track, 0, R.string.textos_botones17),
            new ActionEntry(18, 2002,
                    R.id.button_search, R.drawable.botones_search_geoc, 0, R.string.textos_botones18),
            new ActionEntry(19, 10000,
                    R.id.button_herra, R.drawable.botones_configuracion, 0, R.string.textos_botones19),
            new ActionEntry(20, 3000,
                    R.id.button_gpsstatus, R.drawable.botones_gps_status, 0, R.string.textos_botones20),
            new ActionEntry(21, 3001,
                    R.id.button_radar, R.drawable.botones_radar, 0, R.string.textos_botones21),
            new ActionEntry(23, 115,
                    R.id.nav_tresde_view, R.drawable.botones_tresd, 0, R.string.textos_botones23),
            new ActionEntry(24, 605,
                    R.id.nav_map_index, R.drawable.botones_mapaindex, 0, R.string.qa_map_index),
            new ActionEntry(25, 901,
                    R.id.nav_rut_next, R.drawable.botones_wpt_next, 0, R.string.textos_botones25),
            new ActionEntry(26, 902,
                    R.id.nav_rut_prev, R.drawable.botones_wpt_previous, 0, R.string.textos_botones26),
            new ActionEntry(27, 1103,
                    R.id.side_dash, R.drawable.botones_side_dash, 0, R.string.textos_botones27),
            new ActionEntry(28, 107,
                    R.id.nav_map_mode, R.drawable.botones_modo_mapa, 0, R.string.pref_app_def_map_mode),
            new ActionEntry(29, 108,
                    R.id.nav_map_share, R.drawable.botones_compartir, 0, R.string.textos_botones29),
            new ActionEntry(30, 109,
                    R.id.nav_map_redes, R.drawable.botones_mail_attachment, 0, R.string.qa_map_redes),
            new ActionEntry(31, 4,
                    R.id.new_segment, R.drawable.botones_new_seg, 0, R.string.textos_botones31),
            new ActionEntry(32, 10001,
                    R.id.start_wear, R.drawable.botones_clock, 0, R.string.textos_botones32),
            new ActionEntry(33, 21,
                    R.id.nav_new_photo, R.drawable.botones_foto_wpt, 0, R.string.textos_botones33),
            new ActionEntry(34, 80,
                    R.id.nav_traks, R.drawable.botones_list, 0, R.string.textos_botones34),
            new ActionEntry(35, 1104,
                    R.id.inmersion, R.drawable.botones_inmersion, 0, R.string.pref_app_immers),
            new ActionEntry(36, 1105,
                    R.id.areas, R.drawable.botones_area, 0, R.string.textos_botones36),
            new ActionEntry(37, 800,
                    R.id.ant, R.drawable.botones_ant, 0, R.string.textos_botones37),
            new ActionEntry(38, 801,
                    R.id.nav_hrm, R.drawable.botones_pulsometro, 0, R.string.textos_botones38),
            new ActionEntry(39, 802,
                    R.id.nav_csc, R.drawable.botones_bicycle, 0, R.string.textos_botones39),

            new ActionEntry(40, 804,
                    R.id.nav_vario, R.drawable.botones_vario, 0, R.string.textos_botones40),
            new ActionEntry(41, 805,
                    R.id.nav_ais, R.drawable.botones_ais, 0, R.string.textos_botones41),
            new ActionEntry(42, 806,
                    R.id.nav_multi, R.drawable.botones_multitracking, 0, R.string.textos_botones42),
            new ActionEntry(43, 799,
                    R.id.btgps, R.drawable.botones_gps_ext, 0, R.string.textos_botones43),
            new ActionEntry(44, 807,
                    R.id.nav_mmt, R.drawable.botones_mmt, 0, R.string.textos_botones44),
            new ActionEntry(45, 808,
                    R.id.nav_okmap, R.drawable.botones_okmap, 0, R.string.textos_botones45),
            new ActionEntry(46, 809,
                    R.id.nav_gpsgate, R.drawable.botones_gpsgate, 0, R.string.textos_botones46),
            new ActionEntry(47, 2003,
                    R.id.nav_search_route, R.drawable.botones_search_route, 0, R.string.qa_rut_create2),
            new ActionEntry(48, 2004,
                    R.id.nav_search_oruxx, R.drawable.sicami_64, 0, R.string.textos_botones48),
            new ActionEntry(49, 798,
                    R.id.baro_cal, R.drawable.botones_calibrar_barometro, 0, R.string.pref_gps_pstb),
            new ActionEntry(50, 110,
                    R.id.mapsforge_tema, R.drawable.botones_mapsforge, 0, R.string.textos_botones50),
            new ActionEntry(51, 111,
                    R.id.mapsforge_estilo, R.drawable.botones_mf_gear, 0, R.string.textos_botones51),
            new ActionEntry(52, 2005,
                    R.id.button_routeMeasure, R.drawable.botones_measure_track, 0, R.string.textos_botones52),
            new ActionEntry(53, 1001,
                    R.id.nav_route_del, R.drawable.botones_borrar_rt, 0, R.string.textos_botones53),
            new ActionEntry(54, 81,
                    R.id.nav_wpts, R.drawable.botones_list_wpt, 0, R.string.textos_botones54),
            new ActionEntry(55, 1106,
                    R.id.nav_twk_night, R.drawable.botones_brillo, 0, R.string.qa_twk_night),
            new ActionEntry(56, 601,
                    R.id.nav_overlay_load, R.drawable.botones_capa, 0, R.string.textos_botones56),
            new ActionEntry(57, 602,
                    R.id.nav_overlay_remove, R.drawable.botones_capa_menos, 0, R.string.textos_botones57),
            new ActionEntry(58, 603,
                    R.id.nav_overlay_tweak, R.drawable.botones_capas_tweak, 0, R.string.textos_botones58),
            new ActionEntry(60, 803,
                    R.id.nav_cycle, R.drawable.botones_cycle, 0, R.string.textos_botones60),
            new ActionEntry(61, 606,
                    R.id.nav_add_shadows, R.drawable.botones_add_shadows, 0, R.string.textos_botones61),
            new ActionEntry(62, 607,
                    R.id.nav_add_grid, R.drawable.botones_grid, 0, R.string.textos_botones62),
            new ActionEntry(63, 608,
                    R.id.nav_add_grid_utm, R.drawable.botones_grid_utm, 0, R.string.textos_botones63),
            new ActionEntry(64, 24,
                    R.id.nav_hide_wpt, R.drawable.botones_wpt_rutas_forbidden, 0, R.string.textos_botones64),
            new ActionEntry(65, 112,
                    R.id.nav_twk_refresh, R.drawable.botones_refresh, 0, R.string.qa_twk_refresh),
            new ActionEntry(66, 10004,
                    R.id.go_home, R.drawable.botones_home, 0, R.string.textos_botones66),
            new ActionEntry(67, 3003,
                    R.id.nav_weather, R.drawable.botones_weather, 0, R.string.weather),
            new ActionEntry(68, 10005,
                    R.id.nav_voice, R.drawable.botones_micro, 0, R.string.textos_botones68),
            new ActionEntry(69, 22,
                    R.id.nav_new_audio, R.drawable.botones_audio_wpt, 0, R.string.textos_botones69),
            new ActionEntry(70, 810,
                    R.id.mockgps, R.drawable.botones_gpsmock_on, 0, R.string.textos_botones70),
            new ActionEntry(71, 1107,
                    R.id.nav_side_pan, R.drawable.botones_sidebar, 0, R.string.textos_botones71),
            new ActionEntry(72, 604,
                    R.id.nav_overlay_create, R.drawable.botones_crear_kml, 0, R.string.textos_botones72),
            new ActionEntry(73, 1108,
                    R.id.nav_lock_display, R.drawable.botones_lock, 0, R.string.textos_botones73),
            new ActionEntry(74, 106,
                    R.id.nav_twk_map, R.drawable.botones_twk_map, 0, R.string.textos_botones74),
            new ActionEntry(75, 2006,
                    R.id.nav_ver_vistas, R.drawable.botones_vistas, 0, R.string.textos_botones75b),
            new ActionEntry(76, 1101,
                    R.id.button_routeMeasure2, R.drawable.botones_medir_fg, 0, R.string.textos_botones15),
            new ActionEntry(77, 117,
                    R.id.button_mover_coord, R.drawable.botones_mover_a2, 0, R.string.textos_botones76),
            new ActionEntry(78, 25,
                    R.id.button_hide_route, R.drawable.botones_oculta_ruta, 0, R.string.textos_botones77),
            new ActionEntry(79, 898,
                    R.id.nav_carga_r, R.drawable.botones_rutas_add, 0, R.string.textos_botones78),
            new ActionEntry(80, 903,
                    R.id.nav_rut_foll, R.drawable.botones_seguir, 0, R.string.textos_botones79),
            new ActionEntry(81, 904,
                    R.id.nav_rut_nav, R.drawable.botones_navegacion_wpt, 0, R.string.textos_botones80),
            new ActionEntry(82, 905,
                    R.id.nav_rut_ralarm, R.drawable.botones_alarma, 0, R.string.textos_botones81),
            new ActionEntry(83, 906,
                    R.id.nav_rut_walarm, R.drawable.botones_walarma, 0, R.string.textos_botones82),
            new ActionEntry(84, 907,
                    R.id.nav_track_revert, R.drawable.botones_invertir_track, 0, R.string.textos_botones83),
            new ActionEntry(85, 908,
                    R.id.nav_rut_inv, R.drawable.botones_invertir, 0, R.string.textos_botones84),
            new ActionEntry(86, 2003,
                    R.id.button_search_mf, R.drawable.botones_search_map, 0, R.string.qa_wpt_geo3_sum),
            new ActionEntry(87, 25,
                    R.id.button_cluster, R.drawable.botones_cluster, 0, R.string.pref_wp_clus),
            new ActionEntry(88, 609,
                    R.id.button_search_wms, R.drawable.botones_mark, 0, R.string.qa_map_wms_i),
            new ActionEntry(89, 609,
                    R.id.button_search_wms2, R.drawable.botones_mark2, 0, R.string.qa_map_wms2_i),
            new ActionEntry(90, 610,
                    R.id.button_hide_overs, R.drawable.botones_oculta_over, 0, R.string.textos_botones85),
            new ActionEntry(91, 116,
                    R.id.nav_tresde_new, R.drawable.botones_tresdn, 0, R.string.tresde_view23_sum),
            new ActionEntry(92, 2007,
                    R.id.nav_viewshed, R.drawable.botones_vewshed, 0, R.string.qa_viewshed_sum),
            new ActionEntry(93, 118,
                    R.id.nav_legend, R.drawable.botones_legend, 0, R.string.qa_legend_sum),
            new ActionEntry(94, 1101,
                    R.id.nav_adv_ruler, R.drawable.botones_medir_plus, 0, R.string.qa_adv_measure),
            new ActionEntry(95, 11010,
                    R.id.nav_wunderlinq, R.drawable.wunderlinq, 0, R.string.qa_open_wunderlinq),
            new ActionEntry(96, 117,
                    R.id.nav_add_mb_layer, R.drawable.botones_capa_mb, 0, R.string.qa_add_mb_layer),
            new ActionEntry(97, 118,
                    R.id.nav_rm_mb_layer, R.drawable.botones_capa_menos_mb, 0, R.string.qa_rm_mb_layer),
            new ActionEntry(98, 119,
                    R.id.nav_tw_mb_layer, R.drawable.botones_capas_tweak_mb, 0, R.string.qa_tw_mb_layer),
            new ActionEntry(99, 611,
                    R.id.nav_contour, R.drawable.botones_relieve, 0, R.string.qa_contour_lines2),
            new ActionEntry(100, 612,
                    R.id.nav_ver_perfil, R.drawable.botones_cut, 0, R.string.qa_trk_perfil),
            new ActionEntry(101, 10006,
                    R.id.tts_on, R.drawable.botones_voice, 0, R.string.pref_tts_enable_sum2),
            new ActionEntry(102, 2005,
                    R.id.nav_route_map, R.drawable.botones_mapas_popup, 0, R.string.down_map_route_sum),
            new ActionEntry(103, 909,
                    R.id.nav_rut_competitor, R.drawable.dash_delay, 0, R.string.qa_sync_comp),
            new ActionEntry(104, 110,
                    R.id.nav_vtm_theme, R.drawable.botones_vtm, 0, R.string.qa_vtm_theme),
            new ActionEntry(105, 25,
                    R.id.nav_hide_wpt_tk, R.drawable.botones_wpt_track_forbidden, 0, R.string.textos_botones64c),
            new ActionEntry(106, 803,
                    R.id.nav_tempe, R.drawable.botones_tempe, 0, R.string.start_sensor_beacons),
            new ActionEntry(107, 804,
                    R.id.nav_tpms, R.drawable.botones_tires, 0, R.string.qa_trk_start_tpms),
            new ActionEntry(108, 805,
                    R.id.nav_baro_temp, R.drawable.botones_baro, 0, R.string.qa_trk_start_baro3),
            new ActionEntry(109, 909,
                    R.id.nav_tweak_track, R.drawable.botones_track_tweak, 0, R.string.qa_tweak_track_sum),
            new ActionEntry(110, 910,
                    R.id.nav_tweak_routes, R.drawable.botones_tweak_route, 0, R.string.qa_routes_tweak_sum),
            new ActionEntry(111, 606,
                    R.id.nav_add_slopes, R.drawable.botones_slopes, 0, R.string.qa_add_slopes_sum),
            new ActionEntry(112, 607,
                    R.id.nav_add_relief, R.drawable.botones_relief, 0, R.string.qa_add_relief_sum),
            new ActionEntry(113, 608,
                    R.id.nav_add_aspect, R.drawable.botones_aspect, 0, R.string.qa_add_aspect_sum),
            new ActionEntry(114, 2003,
                    R.id.button_search_overlay, R.drawable.botones_search_capas, 0, R.string.qa_wpt_geo4_sum),
            new ActionEntry(115, 1109,
                    R.id.nav_rotation, R.drawable.botones_rotation, 0, R.string.qa_rotate_sum)
    };
}
