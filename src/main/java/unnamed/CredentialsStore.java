/*
 * Stores the session RideSummary in the default preferences, one key per field under the "ses_"
 * prefix. load rebuilds it field by field, falling back to defaults for absent keys, and save
 * either writes every field or, given null, removes every "ses_" key, so the next load yields the
 * empty session.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.Date;

/**
 * Keeps the signed-in session (Aplicacion.session) in the app's default preferences. load never
 * returns null: with nothing stored it gives an empty session with startTime -1, which the app
 * treats as not yet confirmed by the server.
 */
public final class CredentialsStore {

    private static final String PREFIX = "ses_";

    private CredentialsStore() {
    }

    public static RideSummary load() {
        SharedPreferences p = ProfileUtils.getDefaultPrefs();
        // A stored 0 stands for "no date"; save writes 0 for a null date, so the round trip gives
        // null back.
        long birth = p.getLong(PREFIX + "date", 0L);
        RideSummary s = new RideSummary(
                p.getLong(PREFIX + "start", -1L),
                p.getString(PREFIX + "title", ""),
                p.getString(PREFIX + "notes", ""),
                p.getString(PREFIX + "category", ""),
                p.getString(PREFIX + "device", null),
                birth == 0L ? null : new Date(birth),
                p.getInt(PREFIX + "weight", 0),
                p.getFloat(PREFIX + "distance", 0f),
                p.getFloat(PREFIX + "elevation", 0f),
                p.getBoolean(PREFIX + "indoor", false),
                p.getLong(PREFIX + "duration", 0L));
        s.setActive(p.getBoolean(PREFIX + "active", false));
        // Using the summary's current value as the default keeps the constructor's rolling
        // resistance when the key is absent.
        s.setRollingResistance(p.getFloat(PREFIX + "rolling", s.getRollingResistance()));
        // Only set when stored, so a summary saved before this key existed keeps its constructor
        // default.
        if (p.contains(PREFIX + "maxhr")) s.setMaxHeartRate(p.getFloat(PREFIX + "maxhr", 0f));
        s.setAveragePower(p.getFloat(PREFIX + "avgpower", 0f));
        s.setPeakPower(p.getFloat(PREFIX + "peakpower", 0f));
        return s;
    }

    public static void save(RideSummary s) {
        SharedPreferences.Editor e = ProfileUtils.getDefaultEditor();
        if (s == null) {
            // Removals go into the editor and take effect only at apply, so the key set being
            // iterated is not changed underneath the loop.
            for (String key : ProfileUtils.getDefaultPrefs().getAll().keySet()) {
                if (key.startsWith(PREFIX)) e.remove(key);
            }
            e.apply();
            return;
        }
        // apply commits to memory at once and writes to disk in the background; a null device
        // string removes that key, and load then returns its null default.
        e.putLong(PREFIX + "start", s.startTime)
                .putString(PREFIX + "title", s.title)
                .putString(PREFIX + "notes", s.notes)
                .putString(PREFIX + "category", s.category)
                .putString(PREFIX + "device", s.device)
                .putLong(PREFIX + "date", s.date == null ? 0L : s.date.getTime())
                .putInt(PREFIX + "weight", s.weight)
                .putFloat(PREFIX + "distance", s.distance)
                .putFloat(PREFIX + "elevation", s.elevation)
                .putBoolean(PREFIX + "indoor", s.indoor)
                .putLong(PREFIX + "duration", s.durationMs)
                .putBoolean(PREFIX + "active", s.isActive())
                .putFloat(PREFIX + "rolling", s.getRollingResistance())
                .putFloat(PREFIX + "maxhr", s.getMaxHeartRate())
                .putFloat(PREFIX + "avgpower", s.getAveragePower())
                .putFloat(PREFIX + "peakpower", s.getPeakPower())
                .apply();
    }
}
