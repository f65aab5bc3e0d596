package unnamed;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of the live-tracking services that send this device's position to a server every delayMs
 * (OkMap, GpsGate). While it runs, the last position sent is shown on the map by a
 * TrackMarkerOverlay. Subclasses read their connection settings in loadPreferences, build the
 * sender in createTracker and keep their settings flag in onEnable / onDisable.
 */
public abstract class TrackSource extends BaseLogger {
    /** Key of the saved state in the StateStore. */
    public String stateKey;
    public String host;
    public long delayMs = 60000L;
    public OkMapTracker tracker;
    public final TrackMarkerOverlay overlay = new TrackMarkerOverlay(this, getSourceId());
    public final Location lastLocation = new Location("");
    public boolean hasLocation;
    /** The last position sent, or null before the first. */
    public volatile PixelPoint currentPoint;
    public Handler handler;
    public final Listener locationListener = this::onLocation;

    public final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            if (handler == null) return;
            send();
            handler.postDelayed(this, delayMs);
        }
    };

    public abstract void onEnable();

    public abstract void onDisable();

    public abstract void loadPreferences();

    public abstract void createTracker();

    /** Identifies the source; it is also its overlay's drawing priority. */
    public abstract int getSourceId();

    private void onLocation(LocationEvent event) {
        synchronized (lastLocation) {
            lastLocation.set(event.location);
            hasLocation = true;
        }
    }

    /** Sends the latest position on the worker pool; nothing is sent before the first fix. */
    public void send() {
        final OkMapTracker t = tracker;
        final Location loc;
        synchronized (lastLocation) {
            if (t == null || !hasLocation) return;
            loc = new Location(lastLocation);
        }
        app.getWorkerPool().submit(() -> {
            if (t.send(loc)) {
                currentPoint = new PixelPoint(0, 0, loc.getLongitude(), loc.getLatitude(), (float) loc.getAltitude());
            }
        });
    }

    /** Builds the sender and starts the periodic sending. */
    public void startTracker() {
        stopTracker();
        createTracker();
        eventBus.register(LocationEvent.TYPE, locationListener);
        handler = new Handler(Looper.getMainLooper());
        handler.post(sendTask);
    }

    public void stopTracker() {
        if (handler != null) {
            handler.removeCallbacks(sendTask);
            handler = null;
        }
        eventBus.unregister(LocationEvent.TYPE, locationListener);
        final OkMapTracker t = tracker;
        tracker = null;
        if (t != null) app.getWorkerPool().submit(t::close);
        currentPoint = null;
    }

    public boolean isRecording() {
        return state != TrackerState.CREATED && tracker != null;
    }

    public PixelPoint getCurrentPoint() {
        return currentPoint;
    }

    @Override
    public void start(Object... params) {
        super.start(params);
        loadPreferences();
        startTracker();
        onEnable();
        overlay.setDrawing(true);
        saveStateAsync();
        eventBus.post(new VisitableNode(this));
    }

    @Override
    public void stop() {
        super.stop();
        stopTracker();
        onDisable();
        overlay.setDrawing(false);
        saveStateAsync();
        eventBus.post(new VisitableNode(this));
    }

    @Override
    public void pause() {
        if (state == TrackerState.CREATED) return;
        state = TrackerState.PAUSED;
        overlay.setDrawing(false);
        saveStateAsync();
    }

    @Override
    public void resume() {
        if (state == TrackerState.CREATED) return;
        state = TrackerState.STARTED;
        overlay.setDrawing(true);
    }

    @Override
    public void loadSettings() {
        loadPreferences();
    }

    @Override
    public MapOverlay getOverlay() {
        return overlay;
    }
}
