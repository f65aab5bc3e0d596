/*
 * Holds one static table of ActionEntry records for the main menu buttons. Each entry is built
 * from two numbers, a view id, an icon drawable, a zero and a title string. The first number rises
 * through the table but skips values such as 21, 25 and 30, so after the first gap an entry's
 * array index differs from it: the entry with first number 22 sits at index 21. The second number
 * is 1 for most entries; the others use values such as 606, 898 or 1 + 8 + 16 = 25, and 606 and 25
 * are each shared by two entries.
 */
package unnamed;

import com.obdera.oruxmapsIGN.R;

/**
 * Abstract with only a static field, so the table is read through the class and no instance is
 * needed.
 */
public abstract class MainMenuButtons {

    // Button actions with their view ids, icons and titles.
    public static final ActionEntry[] mainButtons = new ActionEntry[]{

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

            new ActionEntry(20, 1, R.id.button_radar, R.drawable.botones_radar, 0, R.string.textos_botones21),

            new ActionEntry(22, 1, R.id.nav_map_index, R.drawable.botones_mapaindex, 0, R.string.qa_map_index),
            new ActionEntry(23, 1, R.id.nav_rut_next, R.drawable.botones_wpt_next, 0, R.string.textos_botones25),

            new ActionEntry(24, 1, R.id.nav_rut_prev, R.drawable.botones_wpt_previous, 0, R.string.textos_botones26),
            new ActionEntry(26, 1, R.id.nav_map_mode, R.drawable.botones_modo_mapa, 0, R.string.pref_app_def_map_mode),

            new ActionEntry(27, 1, R.id.nav_map_share, R.drawable.botones_compartir, 0, R.string.textos_botones29),

            new ActionEntry(28, 1, R.id.nav_map_redes, R.drawable.botones_mail_attachment, 0, R.string.qa_map_redes),
            new ActionEntry(29, 1, R.id.new_segment, R.drawable.botones_new_seg, 0, R.string.textos_botones31),

            new ActionEntry(31, 1, R.id.nav_new_photo, R.drawable.botones_foto_wpt, 0, R.string.textos_botones33),

            new ActionEntry(32, 1, R.id.nav_traks, R.drawable.botones_list, 0, R.string.textos_botones34),
            new ActionEntry(33, 1, R.id.inmersion, R.drawable.botones_inmersion, 0, R.string.pref_app_immers),

            new ActionEntry(35, 1, R.id.ant, R.drawable.botones_ant, 0, R.string.textos_botones37),
            new ActionEntry(36, 1, R.id.nav_hrm, R.drawable.botones_pulsometro, 0, R.string.textos_botones38),

            new ActionEntry(37, 1, R.id.nav_csc, R.drawable.botones_bicycle, 0, R.string.textos_botones39),

            new ActionEntry(38, 1, R.id.nav_multi, R.drawable.botones_multitracking, 0, R.string.textos_botones42),

            new ActionEntry(40, 1, R.id.nav_search_route, R.drawable.botones_search_route, 0, R.string.qa_rut_create2),

            new ActionEntry(41, 1, R.id.nav_search_oruxx, R.drawable.sicami_64, 0, R.string.textos_botones48),

            new ActionEntry(42, 1, R.id.mapsforge_tema, R.drawable.botones_mapsforge, 0, R.string.textos_botones50),
            new ActionEntry(43, 1, R.id.mapsforge_estilo, R.drawable.botones_mf_gear, 0, R.string.textos_botones51),

            new ActionEntry(45, 1, R.id.nav_route_del, R.drawable.botones_borrar_rt, 0, R.string.textos_botones53),
            new ActionEntry(46, 1, R.id.nav_wpts, R.drawable.botones_list_wpt, 0, R.string.textos_botones54),

            new ActionEntry(47, 1, R.id.nav_twk_night, R.drawable.botones_brillo, 0, R.string.qa_twk_night),

            new ActionEntry(53, 1, R.id.nav_add_grid, R.drawable.botones_grid, 0, R.string.textos_botones62),
            new ActionEntry(54, 1, R.id.nav_add_grid_utm, R.drawable.botones_grid_utm, 0, R.string.textos_botones63),

            new ActionEntry(55, 1, R.id.nav_hide_wpt, R.drawable.botones_wpt_rutas_forbidden, 0, R.string.textos_botones64),

            new ActionEntry(56, 1, R.id.nav_twk_refresh, R.drawable.botones_refresh, 0, R.string.qa_twk_refresh),

            new ActionEntry(57, 1, R.id.go_home, R.drawable.botones_home, 0, R.string.textos_botones66),

            new ActionEntry(58, 1, R.id.nav_weather, R.drawable.botones_weather, 0, R.string.weather),

            new ActionEntry(60, 1, R.id.nav_new_audio, R.drawable.botones_audio_wpt, 0, R.string.textos_botones69),

            new ActionEntry(61, 606, R.id.nav_add_shadows, R.drawable.botones_add_shadows, 0, R.string.textos_botones61),

            new ActionEntry(74, 106, R.id.nav_twk_map, R.drawable.botones_twk_map, 0, R.string.textos_botones74),
            new ActionEntry(77, 117, R.id.button_mover_coord, R.drawable.botones_mover_a2, 0, R.string.textos_botones76),
            new ActionEntry(78, 1 + 8 + 16, R.id.button_hide_route, R.drawable.botones_oculta_ruta, 0, R.string.textos_botones77),

            new ActionEntry(79, 898, R.id.nav_carga_r, R.drawable.botones_rutas_add, 0, R.string.textos_botones78),
            new ActionEntry(80, 903, R.id.nav_rut_foll, R.drawable.botones_seguir, 0, R.string.textos_botones79),
            new ActionEntry(81, 904, R.id.nav_rut_nav, R.drawable.botones_navegacion_wpt, 0, R.string.textos_botones80),
            new ActionEntry(82, 905, R.id.nav_rut_ralarm, R.drawable.botones_alarma, 0, R.string.textos_botones81),
            new ActionEntry(83, 906, R.id.nav_rut_walarm, R.drawable.botones_walarma, 0, R.string.textos_botones82),

            new ActionEntry(91, 116, R.id.nav_tresde_new, R.drawable.botones_tresdn, 0, R.string.tresde_view23_sum),
            new ActionEntry(92, 2007, R.id.nav_help, R.drawable.botones_ayuda, 0, R.string.qa_orux_help),

            new ActionEntry(105, 1 + 8 + 16, R.id.nav_hide_wpt_tk, R.drawable.botones_wpt_track_forbidden, 0, R.string.textos_botones64c),
            new ActionEntry(109, 909, R.id.nav_tweak_track, R.drawable.botones_track_tweak, 0, R.string.qa_tweak_track_sum),
            new ActionEntry(110, 910, R.id.nav_tweak_routes, R.drawable.botones_tweak_route, 0, R.string.qa_routes_tweak_sum),
            new ActionEntry(111, 606, R.id.nav_add_slopes, R.drawable.botones_slopes, 0, R.string.qa_add_slopes_sum),
    };

}
