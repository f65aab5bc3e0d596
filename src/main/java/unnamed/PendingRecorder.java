package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;


/**
 * A short recording made to take an averaged position: it keeps the logger's tracking settings so
 * they can be put back, and when its time is up hands the recorded track to its listener on the
 * main thread.
 */
public class PendingRecorder {

    public interface Listener {
        void onRecorded(Track track);
    }

    public final long minTime;
    public final int minDistance;
    public final int accuracy;
    public final long duration;
    /**
     * Whether GPS was already on before, so it is kept on afterwards.
     */
    public final boolean wasTracking;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Listener listener;
    public final Runnable finish = () -> {
        Listener l = listener;
        if (l != null) l.onRecorded(TrackLogger.getInstance().getCurrentTrack());
    };

    public PendingRecorder(long minTime, int minDistance, int accuracy, long duration) {
        this.minTime = minTime;
        this.minDistance = minDistance;
        this.accuracy = accuracy;
        this.duration = duration;
        this.wasTracking = Aplicacion.instance.settings.gpsActive;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.postDelayed(finish, duration);
    }

    public void cancel() {
        handler.removeCallbacks(finish);
    }

    public long getMinTime() {
        return minTime;
    }

    public int getMinDistance() {
        return minDistance;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public boolean isRecordingStops() {
        return wasTracking;
    }

    /**
     * A waypoint at the mean position and altitude of the track's points, or null when it has
     * none.
     */
    public static Waypoint averagePosition(Track track) {
        double lat = 0, lon = 0, alt = 0;
        int n = 0;
        long time = 0;
        for (TrackPath segment : track.getSegments()) {
            for (TrackPoint2 p : segment.getPoints()) {
                lat += p.latitude;
                lon += p.longitude;
                alt += p.altitude;
                time = p.time;
                n++;
            }
        }
        if (n == 0) return null;
        return new Waypoint(track, 0, 0, lon / n, lat / n, (float) (alt / n), new java.util.Date(time), 1, null, "");
    }
}
