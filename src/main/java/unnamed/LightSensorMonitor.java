/*
 * Turns ambient light readings into a two-state level: 1 at or above the configured threshold, -1
 * below. It reports changes to one callback after a one-second delay. start registers the sensor
 * and the callback. Sensor events set pendingLevel and schedule commitLevel, at most once at a
 * time, and commitLevel delivers the latest pending value. One shared instance is reached through
 * getInstance.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;

public class LightSensorMonitor {
    public LevelCallback listener;
    public final SensorManager sensorManager;
    public final SensorEventListener sensorListener;
    public final Sensor lightSensor;
    public int pendingLevel;
    /**
     * Stays 0 until a level is accepted, so the first reading after start or stop always schedules
     * a report.
     */
    public int currentLevel;
    /**
     * Keeps at most one commitLevel queued; cleared when it runs.
     */
    public boolean scheduled;
    public final Runnable updateRunnable;

    public LightSensorMonitor() {
        updateRunnable = this::commitLevel;
        sensorListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                pendingLevel = event.values[0] >= Aplicacion.instance.settings.ngtLevel ? 1 : -1;
                // debounce: apply the new level one second later
                if (pendingLevel != currentLevel && !scheduled) {
                    scheduled = true;
                    Aplicacion.instance.repostDelayed(updateRunnable, 1000L);
                }
            }
        };
        sensorManager = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }

    public static LightSensorMonitor getInstance() {
        return Holder.get();
    }

    public final void commitLevel() {
        scheduled = false;
        // If the callback returns false, the level is not recorded, so the next differing reading
        // schedules another attempt.
        if (currentLevel != pendingLevel && listener != null && listener.accept(pendingLevel)) {
            currentLevel = pendingLevel;
        }
    }

    public void start(LevelCallback callback) {
        listener = callback;
        // Without a light sensor, only the callback is stored and no reports arrive.
        if (lightSensor != null) {
            sensorManager.registerListener(sensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        listener = null;
        currentLevel = 0;
        if (lightSensor != null) {
            sensorManager.unregisterListener(sensorListener, lightSensor);
        }
    }

    public interface LevelCallback {
        boolean accept(int level);
    }

    public static abstract class Holder {
        public static final LightSensorMonitor instance = new LightSensorMonitor();

        public static LightSensorMonitor get() {
            return instance;
        }
    }
}
