package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Puts the user's profile (the session) and the heart-rate zones of the settings ("kv_uz", five
 * upper bounds in percent separated by ';') into AppSettings.zoneState. Values the profile does not
 * give keep the defaults; zones that do not parse leave the bounds unset.
 */
public final class SessionSettings {
    private SessionSettings() {
    }

    public static void load(RideSummary session, SharedPreferences prefs) {
        ZoneState zones = Aplicacion.instance.settings.zoneState;
        zones.maxRate = session != null && session.getMaxHeartRate() > 0 ? session.getMaxHeartRate() : ZoneState.DEFAULT_MAX_RATE;
        zones.age = session != null && session.age > 0 ? session.age : ZoneState.DEFAULT_AGE;
        zones.bounds = parseBounds(prefs.getString("kv_uz", null));
    }

    static float[] parseBounds(String value) {
        if (value == null) return null;
        String[] parts = value.split(";");
        if (parts.length != 5) return null;
        float[] bounds = new float[5];
        try {
            for (int i = 0; i < 5; i++) bounds[i] = Float.parseFloat(parts[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return bounds;
    }
}
