/*
 * Defines the dashboard values the app can show and read aloud, such as clock, altitude,
 * distances, average speeds and paces, recording times, navigation targets, heart rate, climb and
 * battery. Each constant bundles its title and summary string resources, a TTS preference key, a
 * position index, a detailed flag and two lambdas: one decides whether the item applies right now,
 * the other builds its spoken text. The static methods behind those lambdas read live shared state
 * from Aplicacion.instance.settings, TrackLogger, RouteTracker and the sensor loggers on every
 * call. They scale raw values with the unit factors in settings and fill a localized string
 * template, returning a SpannableString so time values can carry a TtsSpan. Because enum constants
 * are process-wide singletons, index and detailed act as global mutable state.
 */
package unnamed;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TtsSpan;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Constructor arguments are, in order: title resource, summary resource, TTS key, starting index,
 * detailed flag, visibility check, text provider. The lambdas only point at static methods, so
 * nothing is read until a caller invokes them, and each call sees the current settings and track.
 */
public enum DashboardItem {
    hora(R.string.dc_time, R.string.pref_dash_clock_sum, "tts_hora", 0, false, () -> DashboardItem.isTimeAlwaysShown(), () -> DashboardItem.currentTimeText() ),
    altitud(R.string.pref_dash_alti, R.string.pref_dash_alti_sum, "tts_altitud", 1, false, () -> DashboardItem.isAltitudeAvailable(), () -> DashboardItem.altitudeText()),
    distanciaRecorrida(R.string.dist, R.string.pref_dash_dist_sum2, "tts_distanciaRecorrida", 2, true, () -> DashboardItem.isDistanceEnabled(), () -> DashboardItem.distanceText()),
    distanciaRecorridaTot(R.string.dc_distanciarecorrida_tot, R.string.pref_dash_distanciarecorrida_tot_sum, "tts_distanciaRecorridaTot", 3, false, () -> DashboardItem.isTotalDistanceEnabled(), () -> DashboardItem.totalDistanceText()),
    velocidadMedia(R.string.dc_velocidadmedia, R.string.pref_dash_avgspeed_sum2, "tts_velocidadMedia", 4, true, () -> DashboardItem.isAvgSpeedEnabled(), () -> DashboardItem.avgSpeedText()),
    ritmoMedio(R.string.pace_t, R.string.pref_dash_avgpace_sum2, "tts_ritmoMedio", 5, true, () -> DashboardItem.isAvgPaceEnabled(), () -> DashboardItem.avgPaceText()),
    velocidadMediaMov(R.string.dc_velocidadmedia_mov, R.string.pref_dash_avgspeed_mov_sum2, "tts_velocidadMediaMov", 6, false, () -> DashboardItem.isMovingAvgSpeedEnabled(), () -> DashboardItem.movingAvgSpeedText()),
    ritmoMedioMov(R.string.dc_ritmomedio_mov, R.string.pref_dash_avgpace_mov_sum2, "tts_ritmoMedioMov", 7, false, () -> DashboardItem.isMovingPaceEnabled(), () -> DashboardItem.movingAvgPaceText()),
    velocidadMediaMovTot(R.string.dc_velocidadmedia_tot_mov, R.string.pref_dash_avgspeed_tot_mov_sum, "tts_velocidadMediaMovTot", 8, false, () -> DashboardItem.isMovingTotalSpeedEnabled(), () -> DashboardItem.movingTotalAvgSpeedText()),
    ritmoMedioMovTot(R.string.dc_ritmomedio_tot_mov, R.string.pref_dash_avgpace_tot_mov_sum, "tts_ritmoMedioMovTot", 9, false, () -> DashboardItem.isMovingTotalPaceEnabled(), () -> DashboardItem.movingTotalAvgPaceText()),
    velocidadMediaTot(R.string.dc_velocidadmedia_tot, R.string.pref_dash_avgspeed_tot_sum, "tts_velocidadMediaTot", 10, false, () -> DashboardItem.isTotalSpeedEnabled(), () -> DashboardItem.totalAvgSpeedText()),
    ritmoMedioTot(R.string.dc_ritmomedio_tot, R.string.pref_dash_avgpace_tot_sum, "tts_ritmoMedioTot", 11, false, () -> DashboardItem.isTotalPaceEnabled(), () -> DashboardItem.totalAvgPaceText()),
    tiempoGrabando(R.string.om_duracion, R.string.pref_dash_tiem_sum2, "tts_tiempoGrabando", 12, false, () -> DashboardItem.isRecordingTimeEnabled(), () -> DashboardItem.recordingTimeText()),
    tiempoGrabandoMov(R.string.dc_tiempograbando_mov, R.string.pref_dash_tiem_mov_sum2, "tts_tiempoGrabandoMov", 13, false, () -> DashboardItem.isMovingTimeEnabled(), () -> DashboardItem.movingTimeText()),
    tiempoGrabandoMovTot(R.string.dc_tiempograbando_tot_mov, R.string.pref_dash_tiempograbando_tot_mov_sum, "tts_tiempoGrabandoMovTot", 14, false, () -> DashboardItem.isMovingTimeTotEnabled(), () -> DashboardItem.movingTimeTotText()),
    tiempoGrabandoTot(R.string.dc_tiempograbando_tot, R.string.pref_dash_tiempograbando_tot_sum, "tts_tiempoGrabandoTot", 15, false, () -> DashboardItem.isTotalTimeEnabled(), () -> DashboardItem.totalTimeText()),
    distanciaObjetivo(R.string.pref_dash_distfin, R.string.pref_dash_distfin_sum, "tts_distanciaObjetivo", 16, true, () -> DashboardItem.isTargetEnabled(), () -> DashboardItem.targetDistanceText()),
    eTA(R.string.pref_dash_eta, R.string.pref_dash_eta_sum, "tts_eTA", 17, false, () -> DashboardItem.isEtaEnabled(), () -> DashboardItem.etaTimeText()),
    eTE(R.string.pref_dash_ete, R.string.pref_dash_ete_sum, "tts_eTE", 18, true, () -> DashboardItem.isEteEnabled(), () -> DashboardItem.eteText()),
    distanciaUltimoWpt(R.string.pref_dash_distwptend, R.string.pref_dash_distwptend_sum, "tts_distanciaUltimoWpt", 19, false, () -> DashboardItem.isLastWptEnabled(), () -> DashboardItem.lastWptText()),
    /**
     * The four heart-rate constants pass 0 as summaryRes, and 0 is never a valid Android resource
     * id, so code that resolves summaryRes must check for it first.
     */
    pulso(R.string.dc_pulso, 0, "tts_pulso", 20, true, () -> DashboardItem.isPulseEnabled(), () -> DashboardItem.heartRateText()),
    pulsoMedio(R.string.pref_dash_bpmmed, 0, "tts_pulsoMedio", 21, true, () -> DashboardItem.isAvgPulseEnabled(), () -> DashboardItem.avgHeartRateText()),
    pulsok(R.string.dc_pulso_k, 0, "tts_pulsok", 22, false, () -> DashboardItem.isPulseKEnabled(), () -> DashboardItem.heartRateKText()),
    pulsoMediok(R.string.dc_pulsomed_k, 0, "tts_pulsoMediok", 23, false, () -> DashboardItem.isAvgPulseKEnabled(), () -> DashboardItem.avgHeartRateKText()),
    /**
     * The TTS key is stored as a literal rather than built from the constant name. Here and for
     * descenso and bateria it is not "tts_" plus the name, so lookups by key must use these exact
     * strings.
     */
    ascenso(R.string.dc_altitudsubida, R.string.pref_dash_upalt_sum2, "tts_altitud_up", 24, false, () -> DashboardItem.isAscentEnabled(), () -> DashboardItem.ascentText()),
    descenso(R.string.dc_altitudbajada, R.string.pref_dash_downalt_sum2, "tts_altitud_down", 25, false, () -> DashboardItem.isDescentEnabled(), () -> DashboardItem.descentText()),
    bateria(R.string.dc_battery, R.string.pref_bat_sum, "tts_battery", 26, false, () -> DashboardItem.isBatteryAlwaysShown(), () -> DashboardItem.batteryText());

    public final int titleRes;
    public final int summaryRes;
    /**
     * Not final: setIndex can change it after construction, and the change is seen by every user
     * of this constant.
     */
    public int index;
    /**
     * Starts from the constructor argument (true for seven constants) and can later be changed
     * through setDetailed, with the same shared effect as index.
     */
    public boolean detailed;
    public final String ttsKey;
    public final BooleanSource visibilityCheck;
    public final SpannableSource speechTextProvider;

    DashboardItem(int titleRes, int summaryRes, String ttsKey, int index, boolean detailed, BooleanSource visibilityCheck, SpannableSource speechTextProvider) {
        this.titleRes = titleRes;
        this.summaryRes = summaryRes;
        this.index = index;
        this.detailed = detailed;
        this.ttsKey = ttsKey;
        this.visibilityCheck = visibilityCheck;
        this.speechTextProvider = speechTextProvider;
    }

    /**
     * Uses the same rule as isPulseEnabled: either the heart-rate logger or the ANT heart-rate
     * setting makes the item available.
     */
    public static boolean isPulseKEnabled() {
        return Aplicacion.instance.settings.heartLoggerActive || Aplicacion.instance.settings.antHrm;
    }
    public static SpannableString heartRateKText() {
        // Reads the heart-rate logger while it runs (heartLoggerActive). Otherwise it reads
        // AntSensorLogger.getPower().
        int hr = Aplicacion.instance.settings.heartLoggerActive ? HeartRateLogger.getInstance().getHeartRate() : AntSensorLogger.getInstance().getPower();
        // Both zone lookups take the same reading as a float. With percentage 72 and zone 3, the
        // inserted text is "72% Z3". Locale.US keeps the digits and percent sign fixed whatever
        // the app locale is.
        int effortZone = Aplicacion.instance.settings.zoneState.zoneOf((float)hr);
        int percentage = Aplicacion.instance.settings.zoneState.percentOf((float) hr);
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_hrmk), String.format(Locale.US, "%d%%", percentage) + String.format(Locale.US, " Z%d", effortZone)));
    }

    public static boolean isAvgPulseKEnabled() {
        return Aplicacion.instance.settings.heartLoggerActive || Aplicacion.instance.settings.antHrm;
    }

    /**
     * Works like heartRateKText, but reports the average stored in the current track's heart-rate
     * zones instead of a live reading.
     */
    public static SpannableString avgHeartRateKText() {
        Track currentTrack = TrackLogger.getInstance().getCurrentTrack();
        HeartRateZones reduction = currentTrack.getHeartRateZones();
        // Channel 0 of the stats holds the heart-rate average. If there are no stats, or channel 0
        // has no data, the result is spoken as empty text.
        if (reduction != null && reduction.getStats(0).hasData()) {
            float hr = reduction.getStats(0).average;
            int effortZone = Aplicacion.instance.settings.zoneState.zoneOf(hr);
            int percentage = Aplicacion.instance.settings.zoneState.percentOf(hr);
            return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_hrm_avgk), String.format(Locale.US, "%d%%", percentage) + String.format(Locale.US, " Z%d", effortZone)));
        } else {
            return new SpannableString("");
        }
    }

    /**
     * Returns a new array on every call, so callers may sort or change it without touching the
     * enum. A newly added constant must also be listed here, or nothing that uses this list will
     * see it.
     */
    public static DashboardItem[] all() {
        return new DashboardItem[]{
                hora,
                altitud,
                distanciaRecorrida,
                distanciaRecorridaTot,
                velocidadMedia,
                ritmoMedio,
                velocidadMediaMov,
                ritmoMedioMov,
                velocidadMediaMovTot,
                ritmoMedioMovTot, velocidadMediaTot,
                ritmoMedioTot,
                tiempoGrabando,
                tiempoGrabandoMov,
                tiempoGrabandoMovTot,
                tiempoGrabandoTot,
                distanciaObjetivo,
                eTA,
                eTE,
                distanciaUltimoWpt,
                pulso,
                pulsoMedio,
                pulsok,
                pulsoMediok,
                ascenso,
                descenso,
                bateria
        };
    }

    /**
     * Climb and descent are only offered while a track is recording, because their values come
     * from the current recording path.
     */
    public static boolean isAscentEnabled() {
        return Aplicacion.instance.settings.recording;
    }


    public static SpannableString ascentText() {
        // The raw ascent is scaled by altitudeFactor and then cut toward zero by the int cast, so
        // a factor of 1 and an ascent of 123.9 give "123". The unit is added after the template is
        // filled, so it always comes at the very end of the text.
        double ascent = TrackLogger.getInstance().getCurrentTrack().getCurrent().ascent * Aplicacion.instance.settings.altitudeFactor;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_altitudsubida), String.valueOf( (int)  ascent)) + Aplicacion.instance.settings.altitudeUnit);
    }

    public static SpannableString distanceText() {
        // Length of the current path times distanceFactor, printed with two decimals in the app
        // locale. 12.346 becomes "12.35", or "12,35" in a comma locale.
        double distance = TrackLogger.getInstance().getCurrentTrack().getCurrent().length * Aplicacion.instance.settings.distanceFactor;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_distancia),
                String.format(Aplicacion.locale, "%.2f", distance)) + Aplicacion.instance.settings.distanceUnit);
    }

    public static boolean isDescentEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    /**
     * The clock has no precondition, so it is always offered.
     */
    public static boolean isTimeAlwaysShown() {
        return true;
    }

    public static SpannableString descentText() {
        double descent = TrackLogger.getInstance().getCurrentTrack().getCurrent().descent * Aplicacion.instance.settings.altitudeFactor;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_altitudbajada), String.valueOf((int) descent)) + Aplicacion.instance.settings.altitudeUnit);
    }

    public static SpannableString currentTimeText() {
        // HOUR_OF_DAY gives 0 to 23, and %02d pads both fields, so 9:05 in the morning becomes
        // "09:05".
        Calendar c = Calendar.getInstance(Aplicacion.locale);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        String s = String.format(Locale.US, "%02d:%02d", h, m);
        String text = String.format(Aplicacion.instance.getString(R.string.current_time), s);
        SpannableString spannable = new SpannableString(text);
        // The span range is counted back from the end of the text, so it covers the time only when
        // the translated template ends with the placeholder.
        int ii = text.length();
        // mark the trailing time so text-to-speech reads it as a time of day
        spannable.setSpan(new TtsSpan.TimeBuilder(h, m).build(), ii - s.length(), ii, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Battery level is offered unconditionally, like the clock.
     */
    public static boolean isBatteryAlwaysShown() {
        return true;
    }

    public static boolean isAvgPaceEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static SpannableString batteryText() {
        // Passes the truncated level and the percent sign as separate format arguments, so the
        // template decides where the sign goes. A level of 57.9 becomes "57".
        String text = Aplicacion.instance.getString(R.string.bat_rem, String.valueOf((int)TimeSensor.getBatteryLevel()), "%");
        return new SpannableString(text);
    }

    public static SpannableString avgPaceText() {
        // paceFormatter.paceFor turns the current path's average speed into a pace value, and
        // FormatUtils.formatPace renders it for the tts_ritmo_med template.
        double avgPace = Aplicacion.instance.settings.paceFormatter.paceFor(TrackLogger.getInstance().getCurrentTrack().getCurrent().avgSpeed);
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_ritmo_med),FormatUtils.formatPace(avgPace)));
    }

    public static boolean isTotalDistanceEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static SpannableString totalDistanceText() {
        // Reads the track-level totalDistance field instead of the current path's length, then
        // applies the same factor and two-decimal format as distanceText.
        double totalDistance = TrackLogger.getInstance().getCurrentTrack().totalDistance * Aplicacion.instance.settings.distanceFactor;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_distancia_tot),
                String.format(Aplicacion.locale, "%.2f", totalDistance)) + Aplicacion.instance.settings.distanceUnit);
    }

    public static boolean isMovingAvgSpeedEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static boolean isAvgSpeedEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static SpannableString avgSpeedText() {
        // speedConverter.scale turns the stored average speed into the display unit, and the
        // result is printed with two decimals in the app locale, followed by speedUnit.
        double avgSpeed = Aplicacion.instance.settings.speedConverter.scale(TrackLogger.getInstance().getCurrentTrack().getCurrent().avgSpeed);
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_velo_med),
                String.format(Aplicacion.locale, "%.2f", avgSpeed)) + Aplicacion.instance.settings.speedUnit);
    }

    public static SpannableString movingAvgSpeedText() {
        // Same as avgSpeedText but uses the current path's avgMovingSpeed.
        double movingAvgSpeed = Aplicacion.instance.settings.speedConverter.scale(TrackLogger.getInstance().getCurrentTrack().getCurrent().avgMovingSpeed);
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_velo_med_mov),
                String.format(Aplicacion.locale, "%.2f", movingAvgSpeed)) + Aplicacion.instance.settings.speedUnit);
    }

    public static boolean isMovingPaceEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static SpannableString movingAvgPaceText() {
        double movingAvgPace = Aplicacion.instance.settings.paceFormatter.paceFor(TrackLogger.getInstance().getCurrentTrack().getCurrent().avgMovingSpeed);
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_ritmo_med_mov), FormatUtils.formatPace(movingAvgPace)));
    }

    public static boolean isMovingTotalSpeedEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static SpannableString movingTotalAvgSpeedText() {
        // Uses the track-level avgMovingSpeed field rather than the current path's.
        double movingTotalAvgSpeed = Aplicacion.instance.settings.speedConverter.scale(TrackLogger.getInstance().getCurrentTrack().avgMovingSpeed);
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_velo_med_mov_tot),
                String.format(Aplicacion.locale, "%.2f", movingTotalAvgSpeed)) + Aplicacion.instance.settings.speedUnit);
    }

    public static boolean isMovingTotalPaceEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static SpannableString movingTotalAvgPaceText() {
        double movingTotalAvgPace = Aplicacion.instance.settings.paceFormatter.paceFor(TrackLogger.getInstance().getCurrentTrack().avgMovingSpeed);
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_ritmo_med_mov_tot), FormatUtils.formatPace(movingTotalAvgPace)));
    }

    /**
     * Depends on gpsActive rather than recording, so altitude can be announced without a
     * recording; altitudeText reads TrackLogger.getCurrentAltitude.
     */
    public static boolean isAltitudeAvailable() {
        return Aplicacion.instance.settings.gpsActive;
    }

    public static boolean isTotalSpeedEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static SpannableString totalAvgSpeedText() {
        // Track-level average speed, scaled and formatted like the other speed items.
        double totalAvgSpeed = Aplicacion.instance.settings.speedConverter.scale(TrackLogger.getInstance().getCurrentTrack().avgSpeed);
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_velo_med_tot),
                String.format(Aplicacion.locale, "%.2f", totalAvgSpeed)) + Aplicacion.instance.settings.speedUnit);
    }

    public static boolean isTotalPaceEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static SpannableString totalAvgPaceText() {
        // Track-level average speed, converted to a pace and formatted like the other pace items.
        double totalAvgPace = Aplicacion.instance.settings.paceFormatter.paceFor(TrackLogger.getInstance().getCurrentTrack().avgSpeed);
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_ritmo_med_tot), FormatUtils.formatPace(totalAvgPace)));
    }

    public static boolean isRecordingTimeEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static  SpannableString recordingTimeText() {
        long recordingTime =  TrackLogger.getInstance().getCurrentTrack().getCurrent().pausedTime;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_tiempo), FormatUtils.formatTtsTime(recordingTime)));
    }

    public static boolean isMovingTimeEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static SpannableString movingTimeText() {
        TrackPath path = TrackLogger.getInstance().getCurrentTrack().getCurrent();
        // The difference is clamped at zero so formatTtsTime never gets a negative value. For
        // example, 5000 minus 7000 gives -2000, which is spoken as 0.
        long movingTime = path.pausedTime - path.movingTime;
        movingTime = movingTime < 0 ? 0 : movingTime;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_tiempo_mov), FormatUtils.formatTtsTime(movingTime)));
    }

    public static boolean isMovingTimeTotEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static SpannableString movingTimeTotText() {
        Track track = TrackLogger.getInstance().getCurrentTrack();
        // Track-wide total time minus stopped time, clamped at zero. For example, 3,600,000 minus
        // 600,000 leaves 3,000,000.
        long movingTimeTot = track.totalTime - track.stoppedTime;
        movingTimeTot = movingTimeTot < 0 ? 0 : movingTimeTot;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_tiempo_mov_tot), FormatUtils.formatTtsTime(movingTimeTot)));
    }

    public static SpannableString altitudeText() {
        // Current altitude times altitudeFactor, truncated to a whole number before the unit is
        // appended.
        double altitude = TrackLogger.getInstance().getCurrentAltitude() * Aplicacion.instance.settings.altitudeFactor;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_altitud), String.valueOf((int) altitude)) + Aplicacion.instance.settings.altitudeUnit);
    }

    public static boolean isTotalTimeEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static SpannableString totalTimeText() {
        long totalTime = TrackLogger.getInstance().getCurrentTrack().totalTime;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_tiempo_tot), FormatUtils.formatTtsTime(totalTime)));
    }

    /**
     * Shown while waypoint navigation, route following or geocaching is active; the ETA and ETE
     * items use the same rule.
     */
    public static boolean isTargetEnabled() {
        // Shown while waypoint navigation, route following or geocaching is active. ETA and ETE use
        // the same rule.
        return Aplicacion.instance.settings.navigatingWaypoints || Aplicacion.instance.settings.followingRoute || Aplicacion.instance.settings.cachingActive;
    }

    public static SpannableString targetDistanceText() {
        RouteTracker routeTracker = RouteTracker.getInstance();
        // Distance to the target in display units. The decimal part is built by hand so that the
        // separator comes from the decimalSeparator setting, not from the locale.
        double targetDist = routeTracker.getDistance() * Aplicacion.instance.settings.distanceFactor;
        // integer part, decimal separator and two decimals
        int unit = (int) targetDist;
        // The hundredths are truncated, not rounded. 3.4567 gives unit 3 and cent 45, and %02d
        // pads 10.0625 to "10" + separator + "06".
        int cent = (int)((targetDist - unit) * 100);
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_dist_target),
                String.format(Locale.US, "%d", unit) + String.format(Locale.US, "%c%02d", Aplicacion.instance.settings.decimalSeparator, cent)) + Aplicacion.instance.settings.distanceUnit);
    }

    public static boolean isEtaEnabled() {
        return Aplicacion.instance.settings.navigatingWaypoints || Aplicacion.instance.settings.followingRoute || Aplicacion.instance.settings.cachingActive;
    }

    public static SpannableString etaTimeText() {
        RouteTracker routeTracker = RouteTracker.getInstance();
        Calendar c = Calendar.getInstance(Aplicacion.locale);
        // getElapsedTime is multiplied by 1000 to get milliseconds; the long literal keeps the
        // product in long arithmetic. At 14:50 with 1200 s remaining, the arrival time is 15:10.
        c.setTimeInMillis(System.currentTimeMillis() + routeTracker.getElapsedTime() * 1000L);
        String s = String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        String text = String.format(Aplicacion.instance.getString(R.string.tts_ete), s);
        SpannableString spannable = new SpannableString(text);
        int ii = text.length();
        // The arrival hour and minute feed a TtsSpan anchored at the end of the text, so the same
        // end-of-template rule as in currentTimeText applies.
        spannable.setSpan(new TtsSpan.TimeBuilder(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)).build(), ii - s.length(), ii, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static boolean isEteEnabled() {
        return Aplicacion.instance.settings.navigatingWaypoints || Aplicacion.instance.settings.followingRoute || Aplicacion.instance.settings.cachingActive;
    }

    public static SpannableString eteText() {
        RouteTracker routeTracker = RouteTracker.getInstance();
        // Remaining time in milliseconds, so 90 from getElapsedTime becomes 90,000 before
        // formatTtsTime.
        long ete = routeTracker.getElapsedTime() * 1000L;
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_eta), FormatUtils.formatTtsTime(ete)));
    }

    /**
     * Narrower than the other navigation items: only route following makes the last-waypoint
     * distance available.
     */
    public static boolean isLastWptEnabled() {
        return Aplicacion.instance.settings.followingRoute;
    }

    public static SpannableString lastWptText() {
        RouteTracker routeTracker = RouteTracker.getInstance();
        // Distance left to the last waypoint, taken as accumulated distance plus distance to the
        // current target. It is scaled and split into integer and truncated hundredths exactly
        // like targetDistanceText.
        double track = (routeTracker.getAccumulatedDistance() + routeTracker.getDistance()) * Aplicacion.instance.settings.distanceFactor;
        int unit = (int) track;
        int cent = (int)((track - unit) * 100);
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_dist_lastWpt),
                String.format(Locale.US, "%d", unit) + String.format(Locale.US, "%c%02d", Aplicacion.instance.settings.decimalSeparator, cent)) + Aplicacion.instance.settings.distanceUnit);
    }

    public static boolean isDistanceEnabled() {
        return Aplicacion.instance.settings.recording;
    }

    public static boolean isPulseEnabled() {
        return Aplicacion.instance.settings.heartLoggerActive || Aplicacion.instance.settings.antHrm;
    }

    public static SpannableString heartRateText() {
        // Uses the same source choice as heartRateKText but speaks the raw integer, with no zone
        // or percentage.
        int hr = Aplicacion.instance.settings.heartLoggerActive ? HeartRateLogger.getInstance().getHeartRate() : AntSensorLogger.getInstance().getPower();
        return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_hrm), String.valueOf(hr)));
    }

    public static boolean isAvgPulseEnabled() {
        return Aplicacion.instance.settings.heartLoggerActive || Aplicacion.instance.settings.antHrm;
    }

    public static SpannableString avgHeartRateText() {
        Track currentTrack = TrackLogger.getInstance().getCurrentTrack();
        HeartRateZones reduction = currentTrack.getHeartRateZones();
        // An absent zone object or empty channel 0 gives empty text. Otherwise the average is
        // truncated, so 142.8 is spoken as "142".
        if (reduction != null && reduction.getStats(0).hasData()) {
            float avgHr = reduction.getStats(0).average;
            return new SpannableString(String.format(Aplicacion.instance.getString(R.string.tts_hrm_avg), String.valueOf((int) avgHr)));
        } else {
            return new SpannableString("");
        }
    }

    public int getIndex() {
        return index;
    }

    public boolean isDetailed() {
        return detailed;
    }

    /**
     * Changes the position of this constant for every caller, because the enum constant is shared.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Changes the detailed flag process-wide, for the same reason.
     */
    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
