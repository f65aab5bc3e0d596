/*
 * Runs a live-tracking source whose settings come from the profile and whose tracker is an
 * OkMapTracker built from those settings. Only an active flag is persisted, under stateKey. When
 * that flag was saved, restoreState reloads the preferences and re-registers the source on the
 * main thread. getInstance returns one shared instance created by a holder class.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;

public class OkMapLiveTrackingService extends TrackSource {
    public String user;
    public int color, width, port;

    /*==================================================================*/
    // IMPLEMENTATION

    public OkMapLiveTrackingService() {
        // Key under which saveState and restoreState keep the active flag.
        stateKey = "ESTADO_OkMapLiveTrackingService";
    }

    public static abstract class InstanceHolder {
        public static final TrackSource instance = new OkMapLiveTrackingService();

        public static TrackSource get() {
            return instance;
        }

    }

    public static BaseLogger getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Synchronized so that saves submitted to the worker pool do not interleave; a CREATED state
     * removes the saved entry instead.
     */
    private void saveState() {
        synchronized (this) {
            if (state != TrackerService.TrackerState.CREATED) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("activo", state != TrackerService.TrackerState.CREATED);
                StateStore.save(bundle, stateKey);
            } else {
                StateStore.remove(stateKey);
            }
        }
    }

    /**
     * Registers with the tracker, starts it only when auto-start is set, and leaves the state
     * PAUSED before saving and announcing it.
     */
    private void startTracking() {
        app.tracker.addService(this);
        if (app.settings.autoStart) {
            startTracker();
        }
        state = TrackerService.TrackerState.PAUSED;
        // save state
        saveStateAsync();
        Aplicacion.instance.eventBus.post(new VisitableNode(this));
    }

    @Override
    public void onEnable() {
        app.settings.okMapTrackingActive = true;
    }

    @Override
    public void onDisable() {
        app.settings.okMapTrackingActive = false;
    }

    @Override
    public void loadPreferences() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
        color = prefs.getInt("okmap_color", Color.RED);
        user = prefs.getString("okmap_user", null);
        // An empty or missing user name falls back to the process label.
        if (user == null || user.isEmpty()) user = Aplicacion.instance.getProcessLabel();
        host = prefs.getString("okmap_url", "127.0.0.1");
        port = PreferenceUtils.getInt(prefs, "okmap_puerto", 10001);
        width = PreferenceUtils.getInt(prefs, "okmap_ancho", 3);
        // The delay is stored in seconds and converted to milliseconds with a floor of 15000. The
        // default 60 gives 60000, while 10 gives 10000 and is raised to 15000.
        delayMs = PreferenceUtils.getLong(prefs, "okmap_delay", 60) * 1000L;
        if (delayMs < 15000) delayMs = 15000L;

    }

    @Override
    public void saveStateAsync() {
        app.getWorkerPool().submit(this::saveState);
    }

    @Override
    public void restoreState(boolean hardReset) {
        if (hardReset)
            StateStore.remove(stateKey);
        else {
            BaseBundle b = StateStore.load(stateKey, null);
            if (b != null && b.getBoolean("activo", false)) {
                loadPreferences();
                app.runOnMainThread(this::startTracking);
            }
        }
    }

    @Override
    public TrackerService.TrackerType getType() {
        return TrackerService.TrackerType.OKMAPTRACKING;
    }

    @Override
    public int getSourceId() {
        return 700;
    }

    @Override
    public void createTracker() {
        tracker = new OkMapTracker(host, user, port, color, width);
    }

}
