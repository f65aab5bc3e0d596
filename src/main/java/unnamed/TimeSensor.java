/*
 * Keeps a ticker on the main looper. The first listener to be added starts it. Each run formats
 * the hour and minute and the battery percentage into the two dashboard values, publishes both
 * together, and reschedules itself after PERIOD while any listener remains. Removing the last
 * listener cancels the pending run. Listeners are only counted and never called.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

/**
 * Clock and battery level for the dashboard (TIME and BATTERY), published every 10 s while at least
 * one listener is registered.
 */
public class TimeSensor implements Runnable {
    public static final long PERIOD = 10000L;

    public interface TimeListener {
    }

    public abstract static class SingletonHolder {
        public static final TimeSensor instance = new TimeSensor();
    }

    public final InfoPanel.DashboardValue timeData = new InfoPanel.DashboardValue(InfoPanel.DashboardField.TIME);
    public final InfoPanel.DashboardValue batteryData = new InfoPanel.DashboardValue(InfoPanel.DashboardField.BATTERY);
    public final HashSet<TimeListener> listeners = new HashSet<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TimeSensor() {
        batteryData.unit = "%";
    }

    public static TimeSensor getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Battery charge in percent, or -1 when it cannot be read.
     */
    public static float getBatteryLevel() {
        // Registering a null receiver for the sticky battery-changed broadcast returns its last
        // intent without subscribing, so there is nothing to unregister.
        Intent status = Aplicacion.instance.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) return -1;
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level over scale, in percent: level 45 of scale 50 gives 90.0. A missing extra or a
        // scale of zero or less gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100f / scale;
    }

    public synchronized void addListener(TimeListener l) {
        boolean first = listeners.isEmpty();
        listeners.add(l);
        // The run is posted only when the set goes from empty to non-empty, so a single chain of
        // runs exists.
        if (first) handler.post(this);
    }

    public synchronized void removeListener(TimeListener l) {
        listeners.remove(l);
        if (listeners.isEmpty()) handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        InfoPanel panel = Aplicacion.instance.messenger;
        Calendar now = Calendar.getInstance();
        timeData.value = String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // The cast truncates, so 89.9 shows as 89, and a failed read shows as -1.
        batteryData.value = String.valueOf((int) getBatteryLevel());
        panel.publishAll(timeData, batteryData);
        synchronized (this) {
            // This is checked under the same lock as add and remove, so a run that races with the
            // removal of the last listener does not reschedule itself.
            if (!listeners.isEmpty()) handler.postDelayed(this, PERIOD);
        }
    }
}
