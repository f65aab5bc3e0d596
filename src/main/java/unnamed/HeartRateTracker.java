/*
 * Turns each heart-rate sample passed to update into spoken zone announcements, a running minimum,
 * maximum and average, dashboard values and out-of-range alerts. Values are formatted and
 * published only for dashboard fields that currently have listeners. Statistics come either from
 * the current track or from this object's own counters, which reset clears. loadPreferences fills
 * in the alert limits and the history size used by the zone bounds, and getInstance returns one
 * shared instance.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Locale;

public class HeartRateTracker {
    /**
     * The shared dashboard that receives every published value.
     */
    public final InfoPanel dataFields = Aplicacion.instance.messenger;
    public final InfoPanel.DashboardValue pulseField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.PULSO);
    public final InfoPanel.DashboardValue pulseKarField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.PULSO_KAR);
    public final InfoPanel.DashboardValue pulseMinField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.PULSO_MIN);
    public final InfoPanel.DashboardValue pulseMaxField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.PULSO_MAX);
    public final InfoPanel.DashboardValue pulseMedField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.PULSO_MED);
    public final InfoPanel.DashboardValue pulseMedKarField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.PULSO_MED_KAR);
    public final InfoPanel.DashboardValue caloriesField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CALORIAS);
    /**
     * Wall-clock time of the last sample, checked by getRecentRate.
     */
    public long lastUpdateTime;
    public int lastRate;
    /**
     * The last announced zone; it changes only when an announcement is made.
     */
    public int currentZone;
    public ZoneState.ZoneTrend trend = ZoneState.ZoneTrend.NONE;
    /**
     * History setting passed to the zone bound and trend calculations; it is 2 unless
     * loadPreferences reads another value.
     */
    public int historySize;

    // heart rate
    public float maxRate;
    /**
     * Starts at 1000 so the first real sample becomes the minimum, just as maxRate starts at 0 so
     * the first sample becomes the maximum.
     */
    public float minRate;
    public double rateSum;
    public int sampleCount;

    // alert
    public final int[] limits = {0, 0, 250}; // alertEnabled, alertMin, alertMax
    /**
     * Time of the last out-of-range alert, used to keep alerts more than 12 seconds apart.
     */
    public long lastAlertTime;

    public HeartRateTracker() {
        minRate = 1000;

        // Fixed unit labels are set only on the plain fields here; the zone fields get their unit
        // on each sample in update.
        String caloriesUnits = " " + Aplicacion.instance.getString(R.string.units_kcal);
        String heartRateUnits = " " + Aplicacion.instance.getString(R.string.units_beatspm);
        caloriesField.label = caloriesUnits;
        pulseField.label = heartRateUnits;
        pulseMaxField.label = heartRateUnits;
        pulseMinField.label = heartRateUnits;
        pulseMedField.label = heartRateUnits;
    }

    public static HeartRateTracker getInstance() {
        return Holder.get();
    }

    public int getRecentRate() {
        // A sample older than 5 seconds counts as no reading: a sample at 10000 ms read at 16000
        // ms gives 0.
        return System.currentTimeMillis() - lastUpdateTime < 5000L ? lastRate : 0;
    }

    public void update(float rate) {
        // The cast truncates, so a rate of 72.9 is stored and shown as 72.
        lastRate = (int) rate;
        lastUpdateTime = System.currentTimeMillis();
        int zone = Aplicacion.instance.settings.zoneState.zoneOf(rate);
        int zonePercent = Aplicacion.instance.settings.zoneState.percentOf(rate);
        // This trend is computed every time but kept only when no zone-change check runs, that is,
        // when zone alerts are off or the zone has not changed.
        ZoneState.ZoneTrend tentativeTrend = Aplicacion.instance.settings.zoneState.nextTrend(trend, rate, historySize);
        if (Aplicacion.instance.settings.zoneAlertEnabled && zone != currentZone) {
            // decide whether the zone change is announced; if it is not, the trend is kept
            boolean announce;
            if (trend == ZoneState.ZoneTrend.NONE) {
                announce = true;
            } else if (trend == ZoneState.ZoneTrend.UP) {
                // While the trend is rising, a drop to a lower zone is announced only once the
                // rate is also below lowerBound for the current zone; the falling case mirrors
                // this with upperBound.
                announce = zone > currentZone || rate < Aplicacion.instance.settings.zoneState.lowerBound(currentZone, historySize);
            } else if (trend == ZoneState.ZoneTrend.DOWN) {
                announce = zone < currentZone || rate > Aplicacion.instance.settings.zoneState.upperBound(currentZone, historySize);
            } else {
                announce = false;
            }
            if (announce) {
                trend = zone > currentZone ? ZoneState.ZoneTrend.UP : ZoneState.ZoneTrend.DOWN;
                currentZone = zone;
                // With zonePercent 72 and zone 3, the spoken text is "72% Z3".
                TtsManager.getInstance().speakText(String.format(Locale.US, "%d%%", zonePercent) + String.format(Locale.US, " Z%d", zone), 1);
            }
        } else {
            trend = tentativeTrend;
        }

        // update the pulse data fields
        if (dataFields.hasListeners(pulseField.field)) {
            pulseField.value = String.valueOf(lastRate);
            dataFields.publish(pulseField);
        }

        if (dataFields.hasListeners(pulseKarField.field)) {
            pulseKarField.unit = String.format(Aplicacion.fallbackLocale, " Z%d", zone);
            pulseKarField.value = String.format(Aplicacion.fallbackLocale, "%d%%", zonePercent);
            dataFields.publish(pulseKarField);
        }

        // The session counters update on every sample, even when track statistics are shown
        // instead.
        if (rate > maxRate) maxRate = rate;
        if (rate < minRate) minRate = rate;
        rateSum += rate;
        sampleCount++;

        float avgRate;
        int maxValue, minValue, pulseMed;
        if (Aplicacion.instance.settings.useTrackStats) {
            HeartRateZones heartRateZone = TrackLogger.getInstance().getCurrentTrack().getHeartRateZones();
            // Uses channel 0 of the current track's zone data; if there are no zones or no data,
            // every shown statistic is 0.
            HeartRateZones.ChannelStats stats = heartRateZone == null ? null : heartRateZone.getStats(0);
            if (stats != null && stats.hasData()) {
                maxValue = (int) stats.max;
                minValue = (int) stats.min;
                avgRate = stats.average;
                pulseMed = (int) avgRate;
                // update calories
                if (dataFields.hasListeners(caloriesField.field)) {
                    TrackLogger trackLogger = TrackLogger.getInstance();
                    // Elapsed time is 0 when the current track has no stats; weight 0 takes the default.
                    long totalTime = trackLogger.getCurrentTrack().totalTime;
                    // Calories are computed only when that field has listeners, and only in the
                    // track-statistics branch.
                    caloriesField.value = String.valueOf((int) Aplicacion.instance.settings.zoneState.calories(totalTime, stats.average, 0));
                    dataFields.publish(caloriesField);
                }
            } else {
                pulseMed = minValue = maxValue = 0;
                avgRate = 0;
            }
        } else {
            maxValue = (int) maxRate;
            minValue = (int) minRate;
            // sampleCount is at least 1 here because it was incremented above; samples of 120 and
            // 130 give 125.
            avgRate = (float) (rateSum / sampleCount);
            pulseMed = (int) avgRate;
        }

        // Maximum and minimum are published together whenever either one has a listener.
        if (dataFields.hasListeners(pulseMaxField.field) || dataFields.hasListeners(pulseMinField.field)) {
            pulseMaxField.value = String.valueOf(maxValue);
            pulseMinField.value = String.valueOf(minValue);
            dataFields.publishAll(pulseMaxField, pulseMinField);
        }

        if (dataFields.hasListeners(pulseMedField.field)) {
            pulseMedField.value = String.valueOf(pulseMed);
            dataFields.publish(pulseMedField);
        }

        if (dataFields.hasListeners(pulseMedKarField.field)) {
            // The average goes through the same zone and percent functions as a single sample.
            int avgZone = Aplicacion.instance.settings.zoneState.zoneOf(avgRate);
            int avgZonePercent = Aplicacion.instance.settings.zoneState.percentOf(avgRate);
            pulseMedKarField.unit = String.format(Aplicacion.fallbackLocale, " Z%d", avgZone);
            pulseMedKarField.value = String.format(Aplicacion.fallbackLocale, "%d%%", avgZonePercent);
            dataFields.publish(pulseMedKarField);
        }

        alertIfOutOfRange(rate);
    }

    public final void alertIfOutOfRange(float rate) {
        // look if out of range
        long currentTime = System.currentTimeMillis();

        // An alert fires only when alerts are enabled (limits[0] is 1), the rate is outside
        // limits[1] to limits[2], and more than 12 seconds have passed since the last alert; with
        // limits of 80 and 160, a rate of 170 speaks the maximum message with "170".
        if (currentTime - lastAlertTime > 12000L && limits[0] == 1 && (rate > limits[2] || rate < limits[1])) {
            lastAlertTime = currentTime;
            // Speech is used when text-to-speech is enabled; otherwise the configured ringtone
            // plays.
            if (Aplicacion.instance.settings.ttsEnabled) {
                String tts;
                if (rate > limits[2])
                    tts = String.format(Aplicacion.instance.getString(R.string.tts_hrm_max), String.valueOf((int) rate));
                else
                    tts = String.format(Aplicacion.instance.getString(R.string.tts_hrm_min), String.valueOf((int) rate));
                TtsManager.getInstance().speakText(tts, 1);
            } else
                AlertSoundManager.playSound(Aplicacion.instance.settings.appRingtoneHrm);
        }

    }

    public void loadPreferences(SharedPreferences sharedpreferences) {
        // Defaults are alerts off, 80, 160 and a history of 2; until this runs, the constructor
        // values 0, 0 and 250 apply.
        limits[0] = sharedpreferences.getBoolean("heartMonitor_minmax", false) ? 1 : 0;
        limits[1] = PreferenceUtils.getInt(sharedpreferences, "heartMonitor_min", 80);
        limits[2] = PreferenceUtils.getInt(sharedpreferences, "heartMonitor_max", 160);
        historySize = PreferenceUtils.getInt(sharedpreferences, "hm__his", 2);
    }

    /**
     * Clears the statistics, the dashboard values and the trend; lastRate, currentZone and the
     * alert time keep their values.
     */
    public void reset() {
        maxRate = 0;
        minRate = 1000;
        rateSum = 0;
        sampleCount = 0;

        pulseField.clear();
        caloriesField.clear();
        pulseKarField.clear();
        pulseMaxField.clear();
        pulseMedField.clear();
        pulseMedKarField.clear();
        pulseMinField.clear();
        trend = ZoneState.ZoneTrend.NONE;
    }

    /**
     * The JVM initializes this class only once, so every getInstance call returns the same
     * tracker.
     */
    public abstract static class Holder {
        /**
         * Created when Holder is first used, that is, on the first getInstance(). The constructor
         * reads Aplicacion.instance.
         */
        public static final HeartRateTracker INSTANCE = new HeartRateTracker();

        public static HeartRateTracker get() {
            return INSTANCE;
        }
    }
}
