/*
 * Keeps the latest value of each dashboard field and pushes every published value to the listeners
 * registered under that field's title resource id. DashboardField lists the fields with their
 * display metadata. DashboardValue is the mutable record a producer fills and passes to publish or
 * publishAll, which store it in values and call onValueChanged on each live listener,
 * synchronously on the publishing thread. Listeners are held through weak references in per-id
 * lists, and dead entries are pruned only when an add or remove walks that list. Every read and
 * write of both maps goes through the instance monitor, and the Async methods post registration
 * changes to a private HandlerThread, where they run in post order.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class InfoPanel {
    /**
     * Maps an int id to an ArrayList of WeakReference to DashboardListener; publish and
     * hasListeners take that id from DashboardField.titleRes. A list is created on the first add
     * for its id and stays in place, possibly empty, after removals. The raw types mean the casts
     * in each method are the only check on what the lists hold.
     */
    public final SparseArray listeners = new SparseArray();
    /**
     * Latest DashboardValue per DashboardField, keyed by the enum constant rather than by
     * titleRes. publish stores the caller's object itself, so a producer that later mutates that
     * same instance changes what getValue returns.
     */
    public final HashMap values = new HashMap();
    /**
     * Bound to the looper of the tablonInserter thread. Only the Async methods use it, and the
     * runnables it executes then wait on this instance's monitor like any other caller.
     */
    public final Handler handler;

    /**
     * Each constant passes fixed display metadata to the constructor by position: key, restricted
     * flag, column span, icon, title and summary string resources, a long type bit mask, and
     * whether the value has units. A constant's titleRes also serves as its listener id in
     * InfoPanel, so two constants with the same title resource would share one listener list.
     */
    public enum DashboardField {
        /**
         * COORDENADAS is the only field with span 2; every other constant passes 1.
         */
        COORDENADAS("dashboard_coord", false, 2, R.drawable.dash_latlon, R.string.coordinates, 1, false, R.string.pref_dash_coor_sum),
        COORDENADAS_LAT("dashboard_coord_lat", false, 1, 0, R.string.lat, 1, false, R.string.pref_dash_coor_lat_sum),
        COORDENADAS_LON("dashboard_coord_lon", false, 1, 0, R.string.lon, 1, false, R.string.pref_dash_coor_lat_sum),
        TIME("dashboard_clock", false, 1, R.drawable.dash_time, R.string.dc_time, 1, true, 0),
        BATTERY("dashboard_battery", false, 1, R.drawable.dash_battery_status, R.string.dc_battery, 1, true, 0),
        /**
         * This restricted argument reads Aplicacion.instance.settings when the enum class is
         * initialised, that is, on first use of any constant. Aplicacion.instance and its settings
         * must therefore exist by then, or initialisation fails and no constant is usable. A later
         * change to reducedDashboard does not alter the flag of ZOOM, PRECISION, ETE,
         * DISTANCIA_DESTINO or PULSO_MED.
         */
        ZOOM("dashboard_zoom", !Aplicacion.instance.settings.reducedDashboard, 1, R.drawable.dash_zoom_level, R.string.dc_zoomlevel, 1, true, 0),
        DATUM("dashboard_datum", false, 1, R.drawable.dash_datum, R.string.dc_datum, 1, false, R.string.pref_dash_datum_sum),
        MAPA("dashboard_name", false, 1, R.drawable.dash_map_name, R.string.map_name, 1, false, R.string.pref_dash_name_sum),
        DECLINACION_MAGNETICA("db_dcl_mg", false, 1, R.drawable.delta, R.string.dc_dcl_mag, 1, true, R.string.dc_dcl_mag_sum),
        CONVERGENCIA_CUADRICULA("db_con_gr", false, 1, R.drawable.omega, R.string.dc_conv_mag, 1, true, R.string.dc_conv_mag_sum),
        CONVERGENCIA_CUADRICULA_UTM("db_con_gr_utm", false, 1, R.drawable.omega_utm, R.string.dc_conv_mag_utm, 1, true, R.string.dc_conv_mag_utm_sum),
        DECLINACION_CUADRICULA("db_dcl_gr", false, 1, R.drawable.delta_grid, R.string.dc_dcl_grid, 1, true, R.string.pref_dc_dcl_grid_sum),
        DECLINACION_CUADRICULA_UTM("db_dcl_gr_utm", false, 1, R.drawable.delta_grid_utm, R.string.dc_dcl_grid_utm, 1, true, R.string.pref_dc_dcl_grid_utm_sum),
        /**
         * A typeMask can have several bits set: 6 here is 2 | 4, and the 40 used by the route
         * fields below is 8 | 32.
         */
        RUMBO_GPS("dashboard_header", false, 1, R.drawable.dash_bearing_gps_true, R.string.dc_rumbogps__, 6, true, 0),
        RUMBO_MAGNETICO("dashboard_header_mag", false, 1, R.drawable.dash_bearing_gps_mag2, R.string.dc_rumbogpsmag, 6, true, 0),
        ALTITUD("dashboard_altitude", true, 1, R.drawable.dash_altitude, R.string.dc_altitud2, 6, true, R.string.pref_dash_alti_sum),
        ALTURADEM("dash_dem", false, 1, R.drawable.dash_altitude_dem, R.string.dc_dem, 1, true, R.string.pref_dash_dem_sum),
        ALTURABAR("dash_altbar", false, 1, R.drawable.dash_altitude_bar, R.string.dc_alt_bar, 6, true, R.string.pref_dash_alt_bar_sum),
        ALTURA_SURFACE("dash_surf", false, 1, R.drawable.dash_surface, R.string.dc_alt_surface, 6, true, R.string.pref_dash_alt_surface_sum),
        VELOCIDAD("dashboard_speed", true, 1, R.drawable.dash_speed, R.string.dc_velocidad, 6, true, R.string.pref_dash_alti_sum),
        PRECISION("dashboard_precision", !Aplicacion.instance.settings.reducedDashboard, 1, R.drawable.dash_gps_accurasy, R.string.dc_precisiongps, 6, true, 0),
        SALIDA_SOL("dashboard_sunrise", false, 1, R.drawable.dash_sunrise, R.string.dc_salidasol, 6, true, 0),
        PUESTA_SOL("dashboard_sunset", false, 1, R.drawable.dash_sunset, R.string.dc_puestasol, 6, true, 0),
        TIEMPO_GRABANDO("dashboard_time", false, 1, R.drawable.dash_time_recording_track, R.string.om_duracion, 4, true, R.string.pref_dash_tiem_sum2),
        TIEMPO_GRABANDO_TOT("dashboard_time_tot", true, 1, R.drawable.dash_time_recording_track_tot, R.string.dc_tiempograbando_tot, 4, true, R.string.pref_dash_tiempograbando_tot_sum),
        TIEMPO_GRABANDO_MOV("dashboard_time_mov", false, 1, R.drawable.dash_time_recording_track_mov, R.string.dc_tiempograbando_mov, 4, true, R.string.pref_dash_tiem_mov_sum2),
        TIEMPO_GRABANDO_TOT_MOV("dashboard_time_tot_mov", false, 1, R.drawable.dash_time_recording_track_tot_mov, R.string.dc_tiempograbando_tot_mov, 4, true, R.string.pref_dash_tiempograbando_tot_mov_sum),
        DISTANCIA_RECORRIDA("dashboard_distance", false, 1, R.drawable.dash_distance, R.string.dist, 4, true, R.string.pref_dash_dist_sum2),
        DISTANCIA_RECORRIDA_TOT("dashboard_distance_tot", true, 1, R.drawable.dash_distance_tot, R.string.dc_distanciarecorrida_tot, 4, true, R.string.pref_dash_distanciarecorrida_tot_sum),
        PENDIENTE("dashboard_icl", false, 1, R.drawable.dash_sloope_gps, R.string.dc_pendiente, 4, true, R.string.pref_dash_incl_sum),
        VELOCIDAD_MEDIA("dashboard_avgspped", false, 1, R.drawable.dash_avg_speed, R.string.dc_velocidadmedia, 4, true, R.string.pref_dash_avgspeed_sum2),
        VELOCIDAD_MEDIA_TOT("dashboard_avgspped_tot", false, 1, R.drawable.dash_avg_speed_tot, R.string.dc_velocidadmedia_tot, 4, true, R.string.pref_dash_avgspeed_tot_sum),
        VELOCIDAD_MEDIA_MOV("dashboard_avgspped_mov", false, 1, R.drawable.dash_avg_speed_mov, R.string.dc_velocidadmedia_mov, 4, true, R.string.pref_dash_avgspeed_mov_sum2),
        VELOCIDAD_MEDIA_TOT_MOV("dashboard_avgspped_tot_mov", false, 1, R.drawable.dash_avg_speed_tot_mov, R.string.dc_velocidadmedia_tot_mov, 4, true, R.string.pref_dash_avgspeed_tot_mov_sum),
        RITMO_MEDIO("dashboard_avgpace", false, 1, R.drawable.dash_avg_speed, R.string.pace_t, 4, true, R.string.pref_dash_avgpace_sum2),
        RITMO_MEDIO_TOT("dashboard_avgpace_tot", false, 1, R.drawable.dash_avg_speed_tot, R.string.dc_ritmomedio_tot, 4, true, R.string.pref_dash_avgpace_tot_sum),
        RITMO_MEDIO_MOV("dashboard_avgpace_mov", false, 1, R.drawable.dash_avg_speed_mov, R.string.dc_ritmomedio_mov, 4, true, R.string.pref_dash_avgpace_mov_sum2),
        RITMO_MEDIO_TOT_MOV("dashboard_avgpace_tot_mov", false, 1, R.drawable.dash_avg_speed_tot_mov, R.string.dc_ritmomedio_tot_mov, 4, true, R.string.pref_dash_avgpace_tot_mov_sum),
        VELOCIDAD_MAXIMA("dashboard_vmax", false, 1, R.drawable.dash_max_speed, R.string.dc_velocidadmaxima, 4, true, R.string.pref_dash_maxspeed_sum2),
        VELOCIDAD_MAXIMA_TOT("dashboard_vmax_tot", false, 1, R.drawable.dash_max_speed_tot, R.string.dc_velocidadmaxima_tot, 4, true, R.string.pref_dash_maxspeed_tot_sum),
        ALTURA_SUBIDA("dashboard_upalt", false, 1, R.drawable.dash_altitude_up, R.string.dc_altitudsubida, 4, true, R.string.pref_dash_upalt_sum2),
        ALTURA_SUBIDA_TOT("dashboard_upalt_tot", true, 1, R.drawable.dash_altitude_up_tot, R.string.dc_altitudsubida_tot, 4, true, R.string.pref_dash_upalt_tot_sum),
        ALTURA_BAJADA("dashboard_downalt", false, 1, R.drawable.dash_altitude_down, R.string.dc_altitudbajada, 4, true, R.string.pref_dash_downalt_sum2),
        ALTURA_BAJADA_TOT("dashboard_downalt_tot", false, 1, R.drawable.dash_altitude_down_tot, R.string.dc_altitudbajada_tot, 4, true, R.string.pref_dash_downalt_tot_sum),
        MAX_ALTITUD("dash_alt_max", false, 1, R.drawable.dash_altitude_max, R.string.om_max_alt, 4, true, R.string.pref_dash_alti_max_sum),
        MIN_ALTITUD("dash_alt_min", false, 1, R.drawable.dash_altitude_min, R.string.om_min_alt, 4, true, R.string.pref_dash_alti_min_sum),
        TMG("dashboard_tmg", false, 1, R.drawable.dash_tmg, R.string.dc_tmg, 4, true, R.string.pref_dash_head_sum__),
        VELOCIDAD_VERTICAL_GPS("dash_vert_speed", false, 1, R.drawable.dash_vert_speed, R.string.velo_up, 4, true, R.string.pref_dash_vert_speed_sum),

        RUTA("dashboard_route", false, 1, R.drawable.dash_rutas, R.string.ruta, 40, false, R.string.pref_dash_routename_sum),
        WPT("dashboard_wptname", false, 1, R.drawable.dash_wpt_name, R.string.dc_wpt, 40, false, 0),
        ETE("dashboard_ete", !Aplicacion.instance.settings.reducedDashboard, 1, R.drawable.dash_ete, R.string.dc_ete, 40, true, R.string.pref_dash_ete_sum),
        ETE_NEXTPOI("db_etenpoi", false, 1, R.drawable.dash_etewpt, R.string.dc_etenextpoi, 40, true, 0),
        ETA("dashboard_eta", false, 1, R.drawable.dash_eta, R.string.dc_eta, 40, true, R.string.pref_dash_eta_sum),
        ETA_FINAL("dashboard_etawptend", false, 1, R.drawable.dash_eta_tot, R.string.dc_etafinal, 32, true, R.string.pref_dash_etawptend_sum),
        ETE_FINAL("dashboard_etewptend", false, 1, R.drawable.dash_ete_tot, R.string.dc_etefinal, 32, true, R.string.pref_dash_etewptend_sum),
        XTE("dash_xte", false, 1, R.drawable.dash_xte, R.string.dc_xte, 40, true, R.string.pref_dash_nmea_xte_sum),

        RETRASO("dashboard_delay", false, 1, R.drawable.dash_delay, R.string.dc_retraso, 8, true, R.string.pref_dash_delay_sum),
        PORCENTAJE_RUTA("dashboard_percent", false, 1, R.drawable.dash_completed, R.string.dc_completado, 8, true, R.string.dc_completado),
        DISTANCIA_DESTINO("dashboard_distgeocache", !Aplicacion.instance.settings.reducedDashboard, 1, R.drawable.dash_distance_to_target, R.string.dc_distanciaobjetivo, 40, true, R.string.pref_dash_distfin_sum),
        DISTANCIA_NEXTPOI("db_dnpoi", false, 1, R.drawable.dash_distwpt, R.string.dc_distnextpoi, 40, true, 0),
        DISTANCIA_FINAL_WPTS("dashboard_distwptend", false, 1, R.drawable.dash_distance_to_target_tot, R.string.dc_distanciafinal, 32, true, R.string.pref_dash_distwptend),
        RUMBO_DESTINONORTEVERDADERO("dashboard_rumbopoi", false, 1, R.drawable.dash_bearing_to_target, R.string.dc_rumboobjetivo__, 32, true, R.string.pref_dash_rumbopoi_sum__),
        RUMBO_DESTINOMAGNETICO("dashboard_rumbopoi_mag", false, 1, R.drawable.dash_bearing_to_target_mag, R.string.dc_rumboobjetivomag, 32, true, R.string.pref_dash_rumbopoi_mag_sum),
        RUMBO_NEXTPOINORTEVERDADERO("db_rnpoi", false, 1, R.drawable.dash_bearing_wpt, R.string.dc_rumbonextpoi, 40, true, 0),
        VMG("dashboard_vmg", false, 1, R.drawable.dash_vmg, R.string.dc_vmg, 32, true, 0),
        ALTURA_SUBIDA_TOT_FINAL("db_upalt_tot_f", false, 1, R.drawable.dash_altup_fin, R.string.dc_altitudsubida_tot_fin, 8, true, R.string.pref_dash_upalt_tot_fin_sum),
        ALTURA_BAJADA_TOT_FINAL("db_downalt_tot_f", false, 1, R.drawable.dash_altdown_fin, R.string.dc_altitudbajada_tot_fin, 8, true, R.string.pref_dash_downalt_tot_fin_sum),

        RUMBO_BRUJULA("dashboard_compass", false, 1, R.drawable.dash_bearing_mag, R.string.dc_rumbobrujula__, 1, true, R.string.pref_dash_compass__sum),
        RUMBO_BRUJULANORTEVERDADERO("dashboard_compass_true", false, 1, R.drawable.dash_bearing_true, R.string.dc_rumboverdadero__, 1, true, R.string.pref_dash_compass__sum),
        LADEOFRONTAL("db_lafr", false, 1, R.drawable.dash_slope_front, R.string.dc_ladeofrontal, 1, true, 0),
        LADEOLATERAL("db_lala", false, 1, R.drawable.dash_slope_lat, R.string.dc_ladeolateral, 1, true, 0),
        LADEOFRONTAL_AVG("db_lafr_avg", false, 1, R.drawable.dash_slope_front_avg, R.string.dc_ladeofrontal_avg, 1, true, 0),
        LADEOLATERAL_AVG("db_lala_avg", false, 1, R.drawable.dash_slope_lat_avg, R.string.dc_ladeolateral_avg, 1, true, 0),

        /**
         * These large masks are single bits: 2097152 is 1 << 21, 1048576 is 1 << 20 and 524288 is
         * 1 << 19.
         */
        BAROMETRO("gps_bar", false, 1, R.drawable.dash_baro, R.string.dc_barometro, 2097152, true, R.string.tempe0_required),
        VELOCIDAD_VERTICAL("vario_vvel", false, 1, R.drawable.dash_speed_v, R.string.dc_velocidadvertical, 128, true, R.string.only_vario),
        VELOCIDAD_MEDIA_VERTICAL("vario_vvelmed", false, 1, R.drawable.dash_avg_speed_v, R.string.dc_velocidadverticalmed, 128, true, R.string.only_vario),
        FINEZA("vario_finez", false, 1, R.drawable.dash_fineza, R.string.dc_fineza, 4, true, R.string.only_vario),
        ALTURA_TERMICA("vario_alttermica", false, 1, R.drawable.dash_altitude_up_var, R.string.dc_altitudtermica, 128, true, R.string.only_vario),
        FINEZA_SIGUIENTE("vario_fineznext", false, 1, R.drawable.dash_slope_wpt, R.string.dc_finezasiguiente, 32, true, R.string.only_vario),
        FINEZA_FINAL("vario_finezmeta", false, 1, R.drawable.dash_slope_meta, R.string.dc_finezafinal, 32, true, R.string.only_vario),
        HUMEDAD_RELATIVA("dash_humedad", false, 1, R.drawable.dash_hum, R.string.dc_humedad_rel, 524288, true, R.string.pref_dash_hum_sum),
        TEMPERATURA("dash_temp", false, 1, R.drawable.dash_temp, R.string.dc_temp, 1048576, true, R.string.tempe3_required),
        TEMPERATURA_ANT("dash_temp_ant", false, 1, R.drawable.dash_temp_ant, R.string.dc_temp_ant, 32768, true, 0),

        PULSO("dashboard_bpm", true, 1, R.drawable.dash_heart_rate, R.string.dc_pulso, 64, true, R.string.hr_requ),
        PULSO_KAR("dashboard_bpm_k", false, 1, R.drawable.dash_heart_rate, R.string.dc_pulso_k, 64, true, R.string.pref_dash_pulso_k_sum),
        PULSO_MIN("dashboard_bpmmin", false, 1, R.drawable.dash_min_heart, R.string.dc_pulsomin, 64, true, R.string.hr_requ),
        PULSO_MAX("dashboard_bpmmax", false, 1, R.drawable.dash_max_heart, R.string.dc_pulsomax, 64, true, R.string.hr_requ),
        PULSO_MED("dashboard_bpmmed", !Aplicacion.instance.settings.reducedDashboard, 1, R.drawable.dash_avg_heart, R.string.dc_pulsomed, 64, true, R.string.hr_requ),
        PULSO_MED_KAR("dashboard_bpmmed_k", false, 1, R.drawable.dash_avg_heart, R.string.dc_pulsomed_k, 64, true, R.string.pref_dash_pulso_k_sum),
        PULSO_BATERIA("dashboard_bpmbat", false, 1, R.drawable.dash_monitor_batery, R.string.dc_pulsobat, 64, true, R.string.hr_requ),
        CALORIAS("heart_cal", false, 1, R.drawable.dash_fat, R.string.calories, 64, true, R.string.hr_requ),

        /**
         * The L-suffixed masks have several bits set. For example, 26880 is 16384 + 8192 + 2048 +
         * 256, so it includes 2048 and 256, which are the single-bit masks of ANT_POWER and
         * ANTSTRIDES.
         */
        ANTVELO("dash_antvelo", true, 1, R.drawable.dash_speed_ant, R.string.dc_antvelo, 26880L, true, 0),
        ANTDIST("dash_antdist", true, 1, R.drawable.dash_distance_ant, R.string.dc_antdist, 26880L, true, 0),
        ANTSTRIDES("dash_antstrides", false, 1, R.drawable.dash_pies, R.string.dc_antstrides2, 256, true, 0),
        ANTCADENCE("dash_antcadence", true, 1, R.drawable.dash_pies_speed, R.string.dc_antcadence2, 256, true, 0),
        ANT_BIKE_TICKS("dash_antbiketicks", false, 1, R.drawable.dash_ant_ticks, R.string.dc_ant_bike_ticks, 22528L, true, 0),
        ANT_BIKE_CADENCE("dash_antbikecad", true, 1, R.drawable.dash_ant_bike_speed, R.string.dc_ant_bike_cadence, 22528L, true, 0),
        ANT_POWER("dash_antpower", false, 1, R.drawable.dash_ant_power, R.string.dc_antpower, 2048, true, 0),
        ANT_TORQUE("dash_anttorque", false, 1, R.drawable.dash_ant_torque, R.string.dc_anttorque, 2048, true, 0),
        ANT_POWER_TOT("dash_antpowertot", false, 1, R.drawable.dash_ant_power_tot, R.string.dc_antpower_tot, 2048, true, 0),
        ANT_TORQUE_TOT("dash_anttorquetot", false, 1, R.drawable.dash_ant_torque_tot, R.string.dc_anttorque_tot, 2048, true, 0),
        ANT_BIKE_BATERIA("dash_antbikebat", false, 1, R.drawable.dash_bike_batery, R.string.dc_bikebat, 30720L, true, 0),
        ANT_SDM_BATERIA("dash_antsdmbat", false, 1, R.drawable.dash_sdm_batery, R.string.dc_sdmbat, 256, true, 0),
        ANT_TEMP_BATERIA("dash_anttempbat", false, 1, R.drawable.dash_temp_batery, R.string.dc_tempbat, 32768, true, 0),

        CSCVELO("dash_cscvelo", true, 1, R.drawable.dash_speed_csc, R.string.dc_cscvelo, 132096L, true, R.string.csc_requ),
        CSCDIST("dash_cscdist", true, 1, R.drawable.dash_distance_csc, R.string.dc_cscdist, 132096L, true, R.string.csc_requ),
        CSCCADENCE("dash_csccadence", true, 1, R.drawable.dash_csc_speed, R.string.dc_csccadence, 132096L,
                true, R.string.csc_requ),
        CSCBATTERY("dash_cscbattery", false, 1, R.drawable.dash_battery_csc, R.string.dc_cscbattery, 132096L,
                true, R.string.csc_requ),

        /**
         * 128 << 10 is 131072; the CSC masks above are 132096, which is 131072 | 1024, so they
         * share this bit.
         */
        CYCLEPOWER("dash_power", false, 1, R.drawable.dash_cycle_power, R.string.dc_cyclepower, 128 << 10, true, R.string.power_requ),
        CYCLETORQUE("dash_torque", false, 1, R.drawable.dash_cycle_torque, R.string.dc_cycletorque, 128 << 10, true, R.string.power_requ),
        CYCLEMAX_FORCE("dash_maxfor", false, 1, R.drawable.dash_cycle_cad, R.string.dc_cyclemaxforce, 128 << 10, true, R.string.power_requ),
        CYCLEMIN_FORCE("dash_minfor", false, 1, R.drawable.dash_cycle_cad_min, R.string.dc_cycleminforce, 128 << 10, true, R.string.power_requ),
        CYCLEMAX_TORQUE("dash_maxtor", false, 1, R.drawable.dash_cycle_angle_max, R.string.dc_cyclemaxtorque, 128 << 10, true, R.string.power_requ),
        CYCLEMIN_TORQUE("dash_mintor", false, 1, R.drawable.dash_bike_torque_min, R.string.dc_cyclemintorque, 128 << 10, true, R.string.power_requ),
        CYCLEACCUM_ENERGY("dash_energ", false, 1, R.drawable.dash_cycle_energy, R.string.dc_cycleenergy, 128 << 10, true, R.string.power_requ),

        CYCLEPOWER_T1("dash_power_t1", false, 1, R.drawable.dash_cycle_power_t1, R.string.pref_pow_i1, 133120L, true, R.string.requ_ant_bt),
        CYCLEPOWER_T2("dash_power_t2", false, 1, R.drawable.dash_bike_pow_t2, R.string.pref_pow_i2, 133120L, true, R.string.requ_ant_bt),
        CSCCADENCE_T1("dash_cad1", false, 1, R.drawable.dash_cad1, R.string.pref_cad_i1, 154880L, true, R.string.requ_ant_bt),
        CSCCADENCE_T2("dash_cad2", false, 1, R.drawable.dash_bike_cad_t2, R.string.pref_cad_i2, 154880L, true, R.string.requ_ant_bt),

        DBS("dash_dbs", false, 1, R.drawable.dash_dbs, R.string.dc_dbs, 512, true, R.string.ais_required),
        DBT("dash_dbt", false, 1, R.drawable.dash_dbt, R.string.dc_dbt, 512, true, R.string.ais_required),
        AWS("dash_aws", false, 1, R.drawable.dash_aws, R.string.dc_aws, 512, true, R.string.ais_required),
        AWA("dash_awa", false, 1, R.drawable.dash_awa, R.string.dc_awa, 512, true, R.string.ais_required),
        TWS("dash_tws", false, 1, R.drawable.dash_tws, R.string.dc_tws, 512, true, R.string.ais_required),
        TWA("dash_twa", false, 1, R.drawable.dash_twa, R.string.dc_twa, 512, true, R.string.ais_required),
        HDM("dash_hdm", false, 1, R.drawable.dash_hdm, R.string.dc_hdm, 512, true, R.string.ais_required),

        TPMS_P1("dash_tpmsp1", false, 1, R.drawable.dash_p1, R.string.dc_tpms_p1, 1 << 4, true, R.string.tpms_required),
        TPMS_P2("dash_tpmsp2", false, 1, R.drawable.dash_p2, R.string.dc_tpms_p2, 1 << 4, true, R.string.tpms_required),
        TPMS_P3("dash_tpmsp3", false, 1, R.drawable.dash_p3, R.string.dc_tpms_p3, 1 << 4, true, R.string.tpms_required),
        TPMS_P4("dash_tpmsp4", false, 1, R.drawable.dash_p4, R.string.dc_tpms_p4, 1 << 4, true, R.string.tpms_required),

        TPMS_T1("dash_tpmst1", false, 1, R.drawable.dash_t1, R.string.dc_tpms_t1, 1 << 4, true, R.string.tpms_required),
        TPMS_T2("dash_tpmst2", false, 1, R.drawable.dash_t2, R.string.dc_tpms_t2, 1 << 4, true, R.string.tpms_required),
        TPMS_T3("dash_tpmst3", false, 1, R.drawable.dash_t3, R.string.dc_tpms_t3, 1 << 4, true, R.string.tpms_required),
        TPMS_T4("dash_tpmst4", false, 1, R.drawable.dash_t4, R.string.dc_tpms_t4, 1 << 4, true, R.string.tpms_required),

        /**
         * Shift binds tighter than bitwise or, so this is (1 << 18) | (1 << 16), which equals
         * 327680 and has two bits set.
         */
        HUMEDAD_RELATIVA_BT("dash_humedad_bt", false, 1, R.drawable.dash_humbt, R.string.dc_humedad_rel2, 1 << 18 | 1 << 16, true, R.string.tempe5_required),
        TEMPERATURA_BT("dash_temp_bt", false, 1, R.drawable.dash_tempe, R.string.dc_temp2, 1 << 18 | 1 << 16, true, R.string.tempe5_required),
        BAROMETRO_BT("dash_bar_bt", false, 1, R.drawable.dash_barobt, R.string.dc_barometro_bt, 1 << 18 | 1 << 16, true, R.string.tempe5_required),
        BATERIA_BT("dash_bar_bt_bat", false, 1, R.drawable.dash_barobt_bat, R.string.dc_barometro_bt_bat, 1 << 18 | 1 << 16, true, R.string.tempe5_required),

        STRIDES("dash_str", false, 1, R.drawable.dash_step_, R.string.footsteps, 4, true, R.string.dc_strides_desc),
        TOTAL_STRIDES("dash_str_tta", false, 1, R.drawable.dash_step_tot, R.string.dc_strides_tot, 4, true, R.string.dc_strides_desc),

        /**
         * 4 + 4 is ordinary addition and evaluates to 8, a single bit, which is the same mask that
         * RETRASO and PORCENTAJE_RUTA pass.
         */
        ESCALATOR_PENDIENTE_ACTUAL("dash_cur_sgm_slp", false, 1, R.drawable.dash_slope_curr, R.string.dc_cur_sgm_slp, 4 + 4, true, R.string.dc_cur_sgm_slp_sum),
        ESCALATOR_PENDIENTE_MEDIA_TRAMO("dash_avg_sgm_slp", false, 1, R.drawable.dash_slope_tot, R.string.dc_avg_sgm_slp, 4 + 4, true, R.string.dc_avg_sgm_slp_sum),
        ESCALATOR_DISTANCIA_PENDIENTE("dash_rmg_sgm_slp", false, 1, R.drawable.dash_slope_dist_pen, R.string.dc_rmg_sgm_slp, 4 + 4, true, R.string.dc_rmg_sgm_slp_sum),
        ESCALATOR_DISTANCIA_TRAMO("dash_tot_sgm_slp", false, 1, R.drawable.dash_slope_dist_tot, R.string.dc_tot_sgm_slp, 4 + 4, true, R.string.dc_tot_sgm_slp_sum),
        ESCALATOR_INC_ALT_PENDIENTE("dash_pen_alt_slp", false, 1, R.drawable.dash_rem_alt, R.string.dc_pen_alt_sgm_slp, 4 + 4, true, R.string.dc_pen_alt_sgm_slp_sum),
        /**
         * NULO is the last constant and also the last entry of allFields; it shares typeMask 64
         * with the PULSO fields.
         */
        NULO("---", false, 1, R.drawable.null_db, R.string.no__data, 64, true, 0);

        public final int span;
        public final int titleRes;
        public final String key;
        /**
         * A bit set that the enum itself never tests; an entry may set one bit or several.
         */
        public final long typeMask;
        /**
         * hasUnits is false for COORDENADAS, COORDENADAS_LAT, COORDENADAS_LON, DATUM, MAPA, RUTA
         * and WPT, and true for every other constant, NULO included.
         */
        public final boolean restricted, hasUnits;
        public final int iconRes;
        /**
         * 0 where a constant passes no summary string. Several constants reuse one summary, such
         * as hr_requ or only_vario, and PORCENTAJE_RUTA passes dc_completado as both title and
         * summary.
         */
        public final int summaryRes;

        /**
         * Arguments are stored as given, with no checks. The parameter order differs from the
         * order in which the fields are declared: the fifth argument is titleRes and the sixth is
         * typeMask, so keep that in mind when adding a constant.
         */
        DashboardField(String key, boolean restricted, int span, int iconRes, int titleRes, long typeMask, boolean hasUnits, int summaryRes) {
            this.key = key;
            this.restricted = restricted;
            this.typeMask = typeMask;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.span = span;
            this.hasUnits = hasUnits;
            this.summaryRes = summaryRes;
        }

        /**
         * Builds a new array on every call, so a caller may reorder or overwrite it without
         * affecting anyone else. Callers get the grouped order written here, and a new constant is
         * missing from the result until it is also added to this list.
         */
        public static DashboardField[] allFields() {
            return new DashboardField[]{
                    COORDENADAS,
                    COORDENADAS_LAT,
                    COORDENADAS_LON,
                    TIME,
                    BATTERY,
                    ZOOM,
                    DATUM,
                    MAPA,
                    DECLINACION_MAGNETICA,
                    CONVERGENCIA_CUADRICULA,
                    CONVERGENCIA_CUADRICULA_UTM,
                    DECLINACION_CUADRICULA,
                    DECLINACION_CUADRICULA_UTM,
                    RUMBO_GPS,
                    RUMBO_MAGNETICO,
                    ALTITUD,
                    ALTURADEM,
                    ALTURABAR,
                    ALTURA_SURFACE,
                    VELOCIDAD,
                    PRECISION,
                    SALIDA_SOL,
                    PUESTA_SOL,
                    TIEMPO_GRABANDO,
                    TIEMPO_GRABANDO_TOT,
                    TIEMPO_GRABANDO_MOV,
                    TIEMPO_GRABANDO_TOT_MOV,
                    DISTANCIA_RECORRIDA,
                    DISTANCIA_RECORRIDA_TOT,
                    PENDIENTE,
                    VELOCIDAD_MEDIA,
                    VELOCIDAD_MEDIA_TOT,
                    VELOCIDAD_MEDIA_MOV,
                    VELOCIDAD_MEDIA_TOT_MOV,
                    RITMO_MEDIO,
                    RITMO_MEDIO_TOT,
                    RITMO_MEDIO_MOV,
                    RITMO_MEDIO_TOT_MOV,
                    VELOCIDAD_MAXIMA,
                    VELOCIDAD_MAXIMA_TOT,
                    ALTURA_SUBIDA,
                    ALTURA_SUBIDA_TOT,
                    ALTURA_BAJADA,
                    ALTURA_BAJADA_TOT,
                    MAX_ALTITUD,
                    MIN_ALTITUD,
                    TMG,
                    VELOCIDAD_VERTICAL_GPS,

                    RUTA,
                    WPT,
                    ETE,
                    ETE_NEXTPOI,
                    ETA,
                    ETA_FINAL,
                    ETE_FINAL,
                    XTE,

                    RETRASO,
                    PORCENTAJE_RUTA,
                    DISTANCIA_DESTINO,
                    DISTANCIA_NEXTPOI,
                    DISTANCIA_FINAL_WPTS,
                    RUMBO_DESTINONORTEVERDADERO,
                    RUMBO_DESTINOMAGNETICO,
                    RUMBO_NEXTPOINORTEVERDADERO,
                    VMG,
                    ALTURA_SUBIDA_TOT_FINAL,
                    ALTURA_BAJADA_TOT_FINAL,

                    RUMBO_BRUJULA,
                    RUMBO_BRUJULANORTEVERDADERO,
                    LADEOFRONTAL,
                    LADEOLATERAL,
                    LADEOFRONTAL_AVG,
                    LADEOLATERAL_AVG,

                    BAROMETRO,
                    VELOCIDAD_VERTICAL,
                    VELOCIDAD_MEDIA_VERTICAL,
                    FINEZA,
                    ALTURA_TERMICA,
                    FINEZA_SIGUIENTE,
                    FINEZA_FINAL,
                    HUMEDAD_RELATIVA,
                    TEMPERATURA,
                    TEMPERATURA_ANT,

                    PULSO,
                    PULSO_KAR,
                    PULSO_MIN,
                    PULSO_MAX,
                    PULSO_MED,
                    PULSO_MED_KAR,
                    PULSO_BATERIA,
                    CALORIAS,

                    ANTVELO,
                    ANTDIST,
                    ANTSTRIDES,
                    ANTCADENCE,
                    ANT_BIKE_TICKS,
                    ANT_BIKE_CADENCE,
                    ANT_POWER,
                    ANT_TORQUE,
                    ANT_POWER_TOT,
                    ANT_TORQUE_TOT,
                    ANT_BIKE_BATERIA,
                    ANT_SDM_BATERIA,
                    ANT_TEMP_BATERIA,
                    CSCVELO,
                    CSCDIST,
                    CSCCADENCE,
                    CSCBATTERY,

                    CYCLEPOWER,
                    CYCLETORQUE,
                    CYCLEMAX_FORCE,
                    CYCLEMIN_FORCE,
                    CYCLEMAX_TORQUE,
                    CYCLEMIN_TORQUE,
                    CYCLEACCUM_ENERGY,

                    CYCLEPOWER_T1,
                    CYCLEPOWER_T2,
                    CSCCADENCE_T1,
                    CSCCADENCE_T2,

                    DBS,
                    DBT,
                    AWS,
                    AWA,
                    TWS,
                    TWA,
                    HDM,

                    TPMS_P1,
                    TPMS_P2,
                    TPMS_P3,
                    TPMS_P4,
                    TPMS_T1,
                    TPMS_T2,
                    TPMS_T3,
                    TPMS_T4,
                    HUMEDAD_RELATIVA_BT,
                    TEMPERATURA_BT,
                    BAROMETRO_BT,
                    BATERIA_BT,

                    STRIDES,
                    TOTAL_STRIDES,

                    ESCALATOR_PENDIENTE_ACTUAL,
                    ESCALATOR_PENDIENTE_MEDIA_TRAMO,
                    ESCALATOR_DISTANCIA_PENDIENTE,
                    ESCALATOR_DISTANCIA_TRAMO,
                    ESCALATOR_INC_ALT_PENDIENTE,

                    NULO

            };
        }
    }

    /**
     * Mutable, unsynchronised record for one field. A producer sets value, suffix, unit and label
     * and passes the record to publish. After that, the same object is what getValue returns and
     * what the listeners receive.
     */
    public static class DashboardValue {
        public int id;
        /**
         * Placeholder shown until a producer sets a reading; clear restores the same two dashes.
         */
        public String value = "--";
        public String unit = "";
        /** Shown right after the value, before the unit: the seconds of a time or a pace (":30"). */
        public String suffix = "";
        /**
         * Fixed at construction. publish uses it both as the key in values and, through its
         * titleRes, to find the listener list.
         */
        public final DashboardField field;
        public String label = "";
        public boolean visible = true;

        public DashboardValue(DashboardField parent) {
            this.field = parent;
        }

        /**
         * Resets only value, suffix and unit. label, visible and id keep their current contents.
         */
        public void clear() {
            this.value = "--";
            this.suffix = "";
            this.unit = "";
        }

        @Override
        public String toString() {
            // Value, suffix and unit are joined with no space, and the label follows after one space. For
            // example, "12.5" + "km" + "Dist" gives "12.5km Dist". A fresh or cleared value with
            // an empty label gives "-- ", with a trailing space.
            return String.format("%s%s%s %s", value, suffix, unit, label);
        }
    }

    /**
     * Called synchronously on whichever thread runs publish or publishAll, while that thread holds
     * the InfoPanel monitor, so an implementation that blocks also delays every other publish and
     * registration. An implementation that directly calls addListener or removeListener for the id
     * being published changes the list publish is iterating, which can make that iteration throw
     * ConcurrentModificationException. The Async methods defer such changes until after the
     * publish.
     */
    public interface DashboardListener {
        void onValueChanged(DashboardValue value);
    }

    /**
     * Each InfoPanel starts its own thread named tablonInserter and binds the handler to that
     * thread's looper. Every runnable posted by the Async methods therefore runs on that one
     * thread, in the order it was posted.
     */
    public InfoPanel() {
        HandlerThread tablonInsertThread = new HandlerThread("tablonInserter");
        tablonInsertThread.start();
        // getLooper waits until the started thread has prepared its looper, which is why start
        // must be called first.
        handler = new Handler(tablonInsertThread.getLooper());
    }

    /**
     * Returns null for a field that has never been published. The read is taken under the
     * monitor.
     */
    public DashboardValue getValue(DashboardField field) {
        synchronized (this) {
            return (DashboardValue) values.get(field);
        }
    }

    /**
     * Looks up by field.titleRes, the same key publish uses. A list whose weak references have all
     * been cleared still counts as non-empty until an add or remove for that id prunes it.
     */
    public boolean hasListeners(DashboardField field) {
        synchronized (this) {
            List listeners = (List) InfoPanel.this.listeners.get(field.titleRes);
            return listeners != null && !listeners.isEmpty();
        }
    }

    /**
     * Removes listener from the list for id, comparing by identity. Cleared references met before
     * the match are dropped on the way, and the walk stops at the first match. That match is the
     * only one, because the add methods never insert the same listener twice under one id. An
     * unknown id or an unregistered listener does nothing, and an emptied list stays in the
     * SparseArray.
     */
    public final void removeListener(int id, DashboardListener listener) {
        synchronized (this) {
            List listeners = (List) this.listeners.get(id);
            if (listeners != null) {
                DashboardListener dashboardListener;
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {

                    // get returns null once the listener has been garbage collected, since only a
                    // weak reference is kept.
                    dashboardListener = (DashboardListener) ((WeakReference) iterator.next()).get();
                    if (dashboardListener == null) {
                        iterator.remove();
                    } else {
                        if (listener == dashboardListener) {
                            iterator.remove();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the same walk as removeListener for each id in turn, under a single hold of the
     * monitor, so no publish can run between ids. The break moves on to the next id where
     * removeListener would return.
     */
    public final void removeListeners(int[] ids, DashboardListener listener) {
        synchronized (this) {
            for (int id : ids) {
                List listeners = (List) this.listeners.get(id);
                if (listeners != null) {
                    DashboardListener dashboardListener;
                    for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {

                        dashboardListener = (DashboardListener) ((WeakReference) iterator.next()).get();
                        if (dashboardListener == null) {
                            iterator.remove();
                        } else {
                            if (listener == dashboardListener) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Identity based and idempotent: a listener already present for id is not added again. Only a
     * WeakReference is stored, so the caller must keep its own strong reference; otherwise the
     * listener can be collected and silently stop receiving values. New listeners are appended,
     * and publish calls them in list order.
     */
    public final void addListener(int id, DashboardListener listener) {
        synchronized (this) {
            List listeners = (List) this.listeners.get(id);
            // The list for an id is created on first need and is never removed, even after it
            // becomes empty.
            if (listeners == null) {
                listeners = new ArrayList();
                this.listeners.put(id, listeners);
            }
            DashboardListener dashboardListener;
            // Cleared entries are pruned during the duplicate scan. If a match is found first, any
            // cleared entries after it stay until a later walk.
            for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                dashboardListener = (DashboardListener) ((WeakReference) iterator.next()).get();
                if (dashboardListener == null) {
                    iterator.remove();
                } else {
                    if (listener == dashboardListener) {
                        return;
                    }
                }
            }
            listeners.add(new WeakReference(listener));
        }
    }

    /**
     * Does what addListener does for each id, under one hold of the monitor. For example, with ids
     * {a, b} and the listener already under a, it is added only under b.
     */
    public final void addListeners(int[] ids, DashboardListener listener) {
        synchronized (this) {
            // The label lets the duplicate check in the inner loop jump to the next id. A plain
            // continue would only advance the inner loop, and the append after that loop would
            // then add a duplicate.
            nextId:
            for (int id : ids) {
                List listeners = (List) this.listeners.get(id);
                if (listeners == null) {
                    listeners = new ArrayList();
                    this.listeners.put(id, listeners);
                }
                DashboardListener dashboardListener;
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                    dashboardListener = (DashboardListener) ((WeakReference) iterator.next()).get();
                    if (dashboardListener == null) {
                        iterator.remove();
                    } else {
                        if (listener == dashboardListener) {
                            // already registered for this id
                            continue nextId;
                        }
                    }
                }
                listeners.add(new WeakReference(listener));
            }
        }
    }

    /**
     * Stores value as the field's latest, replacing the previous object, then calls each live
     * listener registered under value.field.titleRes in registration order. Cleared references are
     * skipped but not removed. A value whose field has no listeners is still stored. A null value
     * throws NullPointerException at value.field before anything changes.
     */
    public void publish(DashboardValue value) {
        synchronized (this) {
            // Storing before notifying means a listener that calls getValue for this field from
            // onValueChanged sees the new value; the monitor is reentrant, so that call does not
            // block.
            this.values.put(value.field, value);
            // The lookup uses titleRes, not the enum constant, so only listeners registered under
            // a titleRes, as register does, ever receive values.
            List listeners = (List) this.listeners.get(value.field.titleRes);
            if (listeners != null) {
                for (WeakReference wr : (List<WeakReference>) listeners) {
                    DashboardListener listener = (DashboardListener) wr.get();
                    if (listener != null) {
                        listener.onValueChanged(value);
                    }
                }
            }
        }
    }

    /**
     * Handles the values in argument order exactly as publish does, but under one hold of the
     * monitor for the whole batch, so another thread's getValue never sees only part of the batch
     * stored. An empty call does nothing. If two arguments share a field, the later one is left in
     * values and the listeners are called for both.
     */
    public void publishAll(DashboardValue... values) {
        synchronized (this) {
            for (DashboardValue value : values) {
                this.values.put(value.field, value);
                List listeners = (List) this.listeners.get(value.field.titleRes);
                if (listeners != null) {
                    for (WeakReference wr : (List<WeakReference>) listeners) {
                        DashboardListener listener = (DashboardListener) wr.get();
                        if (listener != null) {
                            listener.onValueChanged(value);
                        }
                    }
                }
            }
        }
    }


    /**
     * Defers removeListener to the tablonInserter thread and returns at once; the argument order
     * is listener then id, the reverse of removeListener. Because the removal runs later, a
     * publish on another thread can still reach the listener after this method returns.
     */
    public void removeListenerAsync(DashboardListener listener, int type) {
        handler.post(() -> removeListener(type, listener));
    }

    /**
     * The varargs array is captured by reference. If the caller passes an existing array and
     * changes it before the runnable runs, the changed ids are the ones used.
     */
    public void removeListenersAsync(DashboardListener listener, int... types) {
        handler.post(() -> removeListeners(types, listener));
    }

    /**
     * Posts addListener to the handler thread. Async calls keep their relative order, so an async
     * add followed by an async remove of the same listener and id leaves it unregistered. They
     * have no ordering against synchronous calls made directly on other threads.
     */
    public void addListenerAsync(DashboardListener listener, int type) {
        handler.post(() -> addListener(type, listener));
    }

    /**
     * Posts a single addListeners call covering all ids, so they are registered together under one
     * hold of the monitor when the runnable runs.
     */
    public void addListenersAsync(DashboardListener listener, int... types) {
        handler.post(() -> addListeners(types, listener));
    }

    /** Registers each dashboard view under its own field, as the views do when created. */
    public void register(List<? extends StatusItemView> views) {
        // Runs on the calling thread and takes the monitor once per view, so a publish on another
        // thread can run between two views.
        for (StatusItemView view : views) addListener(view.item.titleRes, view);
    }

    /**
     * Does the reverse of register: removes each view from the list under its item's titleRes, on
     * the calling thread. A view that was never registered is skipped without error.
     */
    public void unregister(List<? extends StatusItemView> views) {
        for (StatusItemView view : views) removeListener(view.item.titleRes, view);
    }
}
