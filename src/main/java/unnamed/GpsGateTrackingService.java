/*
 * Keeps one shared GpsGate tracking source whose settings come from the active profile and whose
 * on state survives restarts. restoreState reads the saved flag and, when it is set, reloads
 * preferences and starts tracking on the main thread. startTracking registers the source, sets the
 * settings flags, marks it PAUSED and saves state on the worker pool. saveState runs under the
 * instance lock.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;

/**
 * The GpsGate live-tracking source: sends the position to the GpsGate server of the profile's
 * settings. Its saved state holds only the "activo" flag.
 */
public class GpsGateTrackingService extends TrackSource {
    public String user;
    public int color, width, port;

    public GpsGateTrackingService() {
        stateKey = "ESTADO_GpsGateTrackingService";
    }

    /**
     * The instance is built when this holder class is first used, which getInstance triggers.
     */
    public static abstract class InstanceHolder {
        public static final TrackSource instance = new GpsGateTrackingService();
    }

    public static BaseLogger getInstance() {
        return InstanceHolder.instance;
    }

    private void saveState() {
        synchronized (this) {
            // PAUSED and every other state past CREATED count as active, so the flag is stored.
            if (state != TrackerState.CREATED) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("activo", true);
                StateStore.save(bundle, stateKey);
            } else {
                StateStore.remove(stateKey);
            }
        }
    }

    private void startTracking() {
        app.tracker.addService(this);
        startTracker();
        onEnable();
        state = TrackerState.PAUSED;
        saveStateAsync();
        Aplicacion.instance.eventBus.post(new VisitableNode(this));
    }

    @Override
    public void onEnable() {
        app.settings.gpsGateTracking = true;
        app.settings.gpsGateLiveOn = true;
    }

    @Override
    public void onDisable() {
        app.settings.gpsGateTracking = false;
        app.settings.gpsGateLiveOn = false;
    }

    @Override
    public void loadPreferences() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
        color = prefs.getInt("gpsgate_color", Color.BLUE);
        user = prefs.getString("gpsgate_user", null);
        // An empty or missing user name falls back to the process label.
        if (user == null || user.isEmpty()) user = Aplicacion.instance.getProcessLabel();
        host = prefs.getString("gpsgate_url", "127.0.0.1");
        port = PreferenceUtils.getInt(prefs, "gpsgate_puerto", 30175);
        width = PreferenceUtils.getInt(prefs, "gpsgate_ancho", 3);
        // The stored delay is in seconds and has a floor: 60 gives 60000 ms, while 10 gives 10000,
        // which is raised to 15000.
        delayMs = Math.max(15000L, PreferenceUtils.getLong(prefs, "gpsgate_delay", 60) * 1000L);
    }

    @Override
    public void saveStateAsync() {
        app.getWorkerPool().submit(this::saveState);
    }

    @Override
    public void restoreState(boolean hardReset) {
        if (hardReset) {
            StateStore.remove(stateKey);
        } else {
            BaseBundle b = StateStore.load(stateKey, null);
            if (b != null && b.getBoolean("activo", false)) {
                loadPreferences();
                // Preferences are loaded first so host, user, port, color and width hold the
                // profile values before tracking starts.
                app.runOnMainThread(this::startTracking);
            }
        }
    }

    @Override
    public TrackerType getType() {
        return TrackerType.GPSGATETRACKING;
    }

    @Override
    public int getSourceId() {
        return 701;
    }

    @Override
    public void createTracker() {
        // Relies on the fields loadPreferences sets, so that must run first.
        tracker = new OkMapTracker(host, user, port, color, width);
    }
}
