/*
 * Shares the phone's step detector as one instance. The sensor is registered when the first
 * listener is added and unregistered when the last is removed. Adding and removing are
 * synchronized on the instance. Delivery copies the list under the same lock, so listeners can be
 * added or removed while steps are being passed on.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

/**
 * The phone's step detector. While at least one listener is registered each detected step is
 * passed on to the listeners.
 */
public class StrideSensor implements SensorEventListener {

    public interface StrideListener {
        void onStrides(int count);
    }

    /**
     * The holder class creates the instance on the first call to getInstance.
     */
    public abstract static class SingletonHolder {
        public static final StrideSensor instance = new StrideSensor();
    }

    public final ArrayList<StrideListener> listeners = new ArrayList<>();

    public static StrideSensor getInstance() {
        return SingletonHolder.instance;
    }

    static SensorManager sensorManager() {
        return (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized void addListener(StrideListener l) {
        // A listener that is already registered is ignored, so one remove undoes one add.
        if (listeners.contains(l)) return;
        if (listeners.isEmpty()) {
            SensorManager sm = sensorManager();
            Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            // Without a sensor manager or a step detector nothing is registered, but the listener
            // is still added and is never called.
            if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
        }
        listeners.add(l);
    }

    public synchronized void removeListener(StrideListener l) {
        listeners.remove(l);
        if (listeners.isEmpty()) {
            try {
                sensorManager().unregisterListener(this);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_STEP_DETECTOR) return;
        // one event per step
        int count = Math.max(1, (int) event.values[0]);
        StrideListener[] current;
        synchronized (this) {
            current = listeners.toArray(new StrideListener[0]);
        }
        for (StrideListener l : current) l.onStrides(count);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
