/*
 * Streams the points of the track being recorded to a remote tracking service. start(...) builds a
 * main-thread Handler, an uploader that reports back through it and an XML parser, then pushes new
 * points at once and every 20 seconds through periodicTask. pushPoints sends the points from
 * currPoint to the list end, and the handler advances currPoint only when the server replies with
 * an acknowledgement. idMyTrack holds the remote activity id, with -1 meaning none, so the first
 * push starts an activity and later pushes update it. The running flag, counters and id are saved
 * through StateStore so restoreState can resume, and getInstance returns one shared instance.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LiveTrackingService extends BaseLogger {
    /**
     * Remote activity id taken from the server's start reply; while it is -1, pushPoints starts an
     * activity instead of updating one.
     */
    public long idMyTrack = -1;
    public String privacy;
    public String activity;
    public String type;
    public MapMyTracksClient uploader;
    public Handler handler;
    public XmlResponseParser parser;
    /**
     * currPoint is the index of the first point not yet acknowledged; currPointTemp is the list
     * size when the last batch was sent, and it is copied into currPoint once the server confirms
     * that batch.
     */
    public int currPoint, currPointTemp;
    public boolean active;
    public PixelPoint lastPoint;
    public String user;
    public String password;
    public String trackName;
    public String defaultPrivacy, pripub;
    public String tipo, defaultActivity;
    public final AbstractMapOverlay layer = new LiveTrackOverlay();

    /**
     * Runs on a worker thread, and synchronizing on this keeps concurrent saves from interleaving;
     * a CREATED state removes the saved entry instead.
     */
    private void saveState() {
        synchronized (this) {
            if (state != TrackerState.CREATED) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("activo", state != TrackerState.CREATED);
                bundle.putInt("currPoint", currPoint);
                bundle.putInt("currPointTemp", currPointTemp);
                bundle.putLong("idMyTrack", idMyTrack);
                bundle.putString("pripub", pripub);
                bundle.putString("tipo", tipo);
                StateStore.save(bundle, "ESTADO_LiveTrackingService");
            } else {
                StateStore.remove("ESTADO_LiveTrackingService");
            }
        }
    }

    /**
     * Runs on the main thread after restoreState. Because idMyTrack was restored, the first push
     * updates the existing remote activity instead of starting a new one.
     */
    private void resumeTracking() {
        app.tracker.addService(this);
        start(pripub, null, tipo);
        app.settings.liveTrackingActive = true;
        state = TrackerState.PAUSED;
        // save state
        saveStateAsync();
        Aplicacion.instance.eventBus.post(new VisitableNode(this));
    }

    public final void stopTrack() {
        uploader.stopActivity(user, password, idMyTrack + "");
    }

    /**
     * Reposts itself every 20000 ms only while a handler exists and active is set, so
     * stop(boolean), which clears both, ends the loop.
     */
    public final Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            Handler h = handler;
            if (h != null && active) {
                pushPoints();
                h.postDelayed(this, 20000);
            }
        }
    };

    public PixelPoint getLastPoint() {
        return lastPoint;
    }

    /**
     * Sends the points added since the last acknowledged one. Example: with 10 points and
     * currPoint 7, points 7 to 9 are sent and currPointTemp becomes 10. currPoint moves to 10 only
     * when the handler sees the reply, so an unacknowledged batch is sent again on the next run.
     * If the track shrank below currPoint, currPoint is clamped to the size and nothing is sent.
     */
    public final void pushPoints() {
        Track current = TrackLogger.getInstance().getCurrentTrack();
        List<TrackPoint2> all = current.getPoints();
        if (currPoint > all.size())
            currPoint = all.size();
        currPointTemp = all.size();
        List<TrackPoint2> points = all.subList(currPoint, currPointTemp);
        if (!points.isEmpty()) {
            List<SensorSample> hr = null;
            List<SensorSample> cad = null;
            // The hr and cad lists are built only when the track has heart-rate zones, otherwise
            // both stay null; positive threshold values 0 and 1 of each point go into them with
            // that point's time.
            if (current.getHeartRateZones() != null) {
                hr = new ArrayList<>(points.size());
                cad = new ArrayList<>(points.size());
                for (TrackPoint2 p2 : points) {
                    if (p2 instanceof ThresholdPoint) {
                        ThresholdPoint p = (ThresholdPoint) p2;
                        if (p.hasThresholds()) {
                            ThresholdPoint.Threshold th = p.getThresholds();
                            float value = th.valueFor(0);
                            if (value > 0)
                                hr.add(new SensorSample(value, p2.time));
                            value = th.valueFor(1);
                            if (value > 0)
                                cad.add(new SensorSample(value, p2.time));
                        }
                    }
                }
            }
            // With no remote activity yet, the batch starts one, and its id arrives later through
            // the handler.
            if (idMyTrack == -1)
                uploader.startActivity(user, password, trackName, privacy, activity, type, points, hr, cad,
                        "OruxMaps", String.valueOf(app.settings.appVersion));
            else
                uploader.updateActivity(user, password, idMyTrack + "", points, hr, cad);
        }
    }

    public final SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyyMMdd'_'HHmm", Locale.US);
    public final long intervalMs = 20000;

    /**
     * Order matters here. The handler must exist before the uploader that reports to it, and
     * currPoint is set to the current size before the first push, so only points recorded from now
     * on are sent. If the parser cannot be built, the method returns before any push or
     * scheduling.
     */
    public final void start(String pripub, String px, String tipo) {
        active = true;
        privacy = pripub;
        activity = px;
        type = tipo;

        String[] credentials = loadCredentials();
        user = credentials[0];
        password = credentials[1];

        Track currT = TrackLogger.getInstance().getCurrentTrack();
        // The name gets the current time appended, formatted as yyyyMMdd_HHmm.
        trackName = currT.getName() + formatoFecha.format(new Date(System.currentTimeMillis()));
        handler = new Handler(Aplicacion.instance.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                super.handleMessage(inputMessage);
                // A null or unparseable response is dropped without touching the counters.
                String data = inputMessage.getData().getString("RESPONSE");
                Countable list;
                try {
                    list = parser.parseResponse(data);
                    if (list == null)
                        return;
                } catch (Exception e) {
                    return;
                }
                Track curr_t = TrackLogger.getInstance().getCurrentTrack();
                // A count of 0 is handled as a start reply carrying the new activity id, 1 and 3
                // as acknowledgements, and 4 as an error shown to the user; other counts change
                // nothing.
                switch (list.count()) {
                    case 0:
                        ActivityStartedResponse msg = (ActivityStartedResponse) list;
                        idMyTrack = msg.activityId;
                        currPoint = currPointTemp;
                        // If stop(boolean) ran before the start reply arrived, the newly created
                        // remote activity is closed at once.
                        if (!active && idMyTrack >= 0) {
                            stopTrack();
                            idMyTrack = -1;
                        }
                        break;
                    case 1:
                    case 3:
                        currPoint = currPointTemp;
                        break;
                    case 4:
                        app.postErrorMessage("MapMyTracks error: " + list, Toast.LENGTH_LONG, 3);
                }

                // Recomputes lastPoint as the pixel position of the last acknowledged point, after
                // clamping currPoint to the list size; lastPoint stays unchanged when the overlay
                // has no map geometry.
                int tam = curr_t.getPoints().size();
                if (currPoint > 0 && tam > 0) {
                    currPoint = Math.min(currPoint, tam);
                    GeoPoint p = curr_t.getPoints().get(currPoint - 1);
                    MapGeometry mh = layer.getMapGeometry();
                    if (mh != null) {
                        int[] xy = {0, 0};
                        mh.latLonToPixel(p.latitude, p.longitude, xy);
                        lastPoint = new PixelPoint(xy[0], xy[1], p.longitude, p.latitude, p.altitude);
                    }

                }
            }
        };
        uploader = new MapMyTracksClient(handler);
        try {
            parser = new XmlResponseParser();
        } catch (Exception ignored) {
            return;
        }
        currPoint = currT.getPoints().size(); // no push mas antiguos
        pushPoints();
        handler.postDelayed(periodicTask, intervalMs);
    }

    /**
     * Without a handler the service never started, so nothing is reset. Otherwise the method
     * removes the callbacks and pushes the remaining points if a remote activity exists. It closes
     * that activity when endTrack is true and resets all counters, so the next start opens a new
     * activity.
     */
    public final void stop(boolean endTrack) {
        // Cancelar el runnable
        Handler h = handler;
        if (h != null) {
            h.removeCallbacks(periodicTask);
            // enviar todo
            if (idMyTrack >= 0) pushPoints();
        } else return; // not really started
        // camios de estados
        active = false;
        if (endTrack && idMyTrack >= 0) stopTrack();
        // Reset de controles
        currPoint = 0;
        currPointTemp = 0;
        lastPoint = null;
        idMyTrack = -1;
        handler = null;
    }

    /*==================================================================*/
    // implementation

    public LiveTrackingService() {
        super();
    }

    /**
     * The holder class creates the single instance when getInstance first touches it.
     */
    public static abstract class InstanceHolder {
        public static final LiveTrackingService instance = new LiveTrackingService();

        public static LiveTrackingService get() {
            return instance;
        }

    }

    public static LiveTrackingService getInstance() {
        return InstanceHolder.get();
    }

    @Override
    public void pause() {
        state = TrackerState.PAUSED;
        layer.setDrawing(false);
        saveStateAsync();
    }

    @Override
    public void resume() {
        state = TrackerState.STARTED;
        layer.setDrawing(true);
    }

    @Override
    public void loadSettings() {
        // The defaults are "private" and "running" when the profile has no value.
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
        defaultPrivacy = prefs.getString("mapmytracks_pripub", "private");
        defaultActivity = prefs.getString("mapmytracks_act", "running");
    }

    @Override
    public void saveStateAsync() {
        app.getWorkerPool().submit(this::saveState);
    }

    @Override
    public void restoreState(boolean hardReset) {
        // A hard reset discards the saved state. Otherwise, if the active flag was saved, the
        // method restores the counters, id, privacy and type, then resumes on the main thread.
        if (hardReset)
            StateStore.remove("ESTADO_LiveTrackingService");
        else {
            BaseBundle b = StateStore.load("ESTADO_LiveTrackingService", null);
            if (b != null && b.getBoolean("activo", false)) {
                loadSettings();
                currPoint = b.getInt("currPoint");
                currPointTemp = b.getInt("currPointTemp");
                idMyTrack = b.getLong("idMyTrack");
                pripub = b.getString("pripub");
                // Missing values fall back to the profile defaults read by loadSettings().
                if (pripub == null) pripub = defaultPrivacy;
                tipo = b.getString("tipo");
                if (tipo == null) tipo = defaultActivity;
                app.runOnMainThread(this::resumeTracking);
            }
        }
    }

    @Override
    public TrackerType getType() {
        return TrackerType.LIVETRACKING;
    }

    @Override
    public MapOverlay getOverlay() {
        return layer;
    }

    @Override
    public void start(Object... args) {
        super.start(args);
        pripub = defaultPrivacy;
        tipo = defaultActivity;
        // args[0] is the privacy and args[1] the type; if a cast fails, any value assigned before
        // it is kept and the rest stay at the profile defaults.
        if (args != null && args.length >= 2) {
            try {
                pripub = (String) args[0];
                tipo = (String) args[1];
            } catch (Exception ignored) {
            }
        }
        layer.setDrawing(true);
        start(pripub, null, tipo);
        app.settings.liveTrackingActive = true;
        saveStateAsync();

    }

    @Override
    public void stop() {
        super.stop();
        layer.setDrawing(false);
        stop(true);
        app.settings.liveTrackingActive = false;
        saveStateAsync();
    }

    /**
     * Returns {user, password} from the profile, each empty when unset.
     */
    public static String[] loadCredentials() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        String user = prefs.getString("mapmytracks_user", "");
        String pass = prefs.getString("mapmytracks_pass", "");
        return new String[]{user, pass};
    }
}
