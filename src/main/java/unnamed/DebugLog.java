package unnamed;

import android.os.BaseBundle;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

/**
 * The AIS service (TrackerType.AIS): while started it runs the shared NmeaReceiver, which reads
 * NMEA from TCP, Bluetooth or USB, and keeps the last AIS report of each vessel by MMSI (reports
 * older than an hour are dropped). With enabled set, every received sentence and connection step
 * is also written to the debug log.
 */
public class DebugLog extends BaseLogger {

    public static boolean enabled;
    public HashMap<Integer, AisDecoder.AisMessage> vessels = new HashMap<>();
    public final HashMap<Integer, Long> lastSeen = new HashMap<>();
    public long lastRefreshTime;

    public final AisEvent.Listener aisListener = event -> onAisMessage(event.message);

    public static DebugLog getInstance() {
        return Holder.INSTANCE;
    }

    public void log(String line) {
        if (enabled) Log.d("NMEA", line);
    }

    public final void onAisMessage(AisDecoder.AisMessage message) {
        long now = System.currentTimeMillis();
        synchronized (this) {
            AisDecoder.AisMessage known = vessels.get(message.mmsi);
            // A static report only names the vessel; its position comes from the position reports.
            if (known != null && !message.hasPosition()) {
                if (message.name != null) known.name = message.name;
            } else {
                if (known != null && message.name == null) message.name = known.name;
                vessels.put(message.mmsi, message);
            }
            lastSeen.put(message.mmsi, now);
            lastSeen.entrySet().removeIf(e -> now - e.getValue() > 3600 * 1000L);
            vessels.keySet().retainAll(lastSeen.keySet());
        }
        // Repaints at most once every 1500 ms.
        if (now - lastRefreshTime > 1500) {
            lastRefreshTime = now;
            app.eventBus.post(new EventType(0));
        }
    }

    @Override
    public void start(Object... params) {
        super.start(params);
        app.settings.aisEnabled = true;
        app.eventBus.register(AisEvent.TYPE, aisListener);
        NmeaReceiver.getInstance().start();
        saveStateAsync();
    }

    @Override
    public void stop() {
        super.stop();
        app.settings.aisEnabled = false;
        app.eventBus.unregister(AisEvent.TYPE, aisListener);
        NmeaReceiver.getInstance().stop();
        synchronized (this) {
            vessels = new HashMap<>();
            lastSeen.clear();
        }
        saveStateAsync();
    }

    @Override
    public void pause() {
        state = TrackerState.PAUSED;
        saveStateAsync();
    }

    @Override
    public void resume() {
        state = TrackerState.STARTED;
    }

    @Override
    public void saveStateAsync() {
        app.getWorkerPool().submit(this::saveState);
    }

    private synchronized void saveState() {
        if (state != TrackerState.CREATED) {
            Bundle b = new Bundle();
            b.putBoolean("activo", true);
            StateStore.save(b, "ESTADO_AisServicio");
        } else {
            StateStore.remove("ESTADO_AisServicio");
        }
    }

    @Override
    public void restoreState(boolean clean) {
        if (clean) {
            StateStore.remove("ESTADO_AisServicio");
        } else {
            BaseBundle saved = StateStore.load("ESTADO_AisServicio", null);
            if (saved != null && saved.getBoolean("activo", false)) {
                loadSettings();
                app.runOnMainThread(() -> start());
            }
        }
    }

    @Override
    public void loadSettings() {
        enabled = app.settings.debugEvents;
    }

    @Override
    public TrackerType getType() {
        return TrackerType.AIS;
    }

    public static abstract class Holder {
        public static final DebugLog INSTANCE = new DebugLog();
    }
}
