package unnamed;

import android.content.SharedPreferences;

/**
 * Reads numbers from preferences. Preference screens store them as text (list and text-field
 * preferences), while code may store them as numbers; both forms are read. A missing key, an
 * empty text or text that is not a number gives the default.
 */
public final class PreferenceUtils {

    private PreferenceUtils() {
    }

    private static String getText(SharedPreferences prefs, String key) {
        Object value = prefs.getAll().get(key);
        return value == null ? null : value.toString().trim();
    }

    public static int getInt(SharedPreferences prefs, String key, int def) {
        String text = getText(prefs, key);
        if (text == null || text.isEmpty()) return def;
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(text);
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    public static long getLong(SharedPreferences prefs, String key, long def) {
        String text = getText(prefs, key);
        if (text == null || text.isEmpty()) return def;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(text);
            } catch (NumberFormatException e2) {
                return def;
            }
        }
    }

    public static double getDouble(SharedPreferences prefs, String key, double def) {
        String text = getText(prefs, key);
        if (text == null || text.isEmpty()) return def;
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float getFloat(SharedPreferences prefs, String key, float def) {
        return (float) getDouble(prefs, key, def);
    }
}
