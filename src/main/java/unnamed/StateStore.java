package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Keeps the state a background service saves when it stops (under its own key, e.g.
 * "ESTADO_TrackLogger"), so the service can pick it up again when the app restores it after a
 * restart. The bundles are kept as JSON in the app's default preferences.
 */
public final class StateStore {
    public static final StateStore INSTANCE = new StateStore();
    static final String PREFIX = "svc_state_";

    final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new BundleTypeAdapterFactory()).create();

    private StateStore() {
    }

    /** The saved state, or def when there is none or it cannot be read. */
    public Bundle get(String key, Bundle def) {
        String json = ProfileUtils2.getDefaultPrefs().getString(PREFIX + key, null);
        if (json == null) return def;
        try {
            Bundle b = gson.fromJson(json, Bundle.class);
            return b == null ? def : b;
        } catch (Exception e) {
            return def;
        }
    }

    public void put(Bundle state, String key) {
        SharedPreferences.Editor e = ProfileUtils2.getDefaultEditor();
        if (state == null) e.remove(PREFIX + key);
        else e.putString(PREFIX + key, gson.toJson(state, Bundle.class));
        e.apply();
    }

    public void remove(String key) {
        ProfileUtils2.getDefaultEditor().remove(PREFIX + key).apply();
    }
}
