/*
 * Wraps the relative-humidity sensor in a lazily built singleton whose listener set decides
 * whether it is registered. The first listener registers it with the SensorManager at UI rate, and
 * the last removal unregisters it and zeroes the reading. Each event updates lastReading, and a
 * throttled copy is formatted to one decimal and sent to the InfoPanel only when that panel has
 * listeners for the field.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;

import java.util.HashSet;

/**
 * The phone's relative humidity sensor, published on the dashboard (HUMEDAD_RELATIVA) while at
 * least one listener is registered. Readings are published at most every 2 s.
 */
public class HumiditySensor implements SensorEventListener {
    public static final int ABSENT = 0, PRESENT = 1;

    public interface HumidityListener {
    }

    /**
     * The holder class is initialised on the first getInstance call, so the instance is built
     * then, exactly once, by class initialisation.
     */
    public abstract static class SingletonHolder {
        public static final HumiditySensor instance = new HumiditySensor();
    }

    public final InfoPanel.DashboardValue humidityData = new InfoPanel.DashboardValue(InfoPanel.DashboardField.HUMEDAD_RELATIVA);
    public final HashSet<HumidityListener> listeners = new HashSet<>();
    public double lastReading;
    public long lastUpdate;

    public HumiditySensor() {
        humidityData.unit = "%";
    }

    public static HumiditySensor getInstance() {
        return SingletonHolder.instance;
    }

    static SensorManager sensorManager() {
        return (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
    }

    /** PRESENT when the device has a humidity sensor, ABSENT otherwise. */
    public static int readState() {
        SensorManager sm = sensorManager();
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null ? PRESENT : ABSENT;
    }

    public void addListener(HumidityListener l) {
        // Only an empty set triggers registration, so registrations never stack; because listeners
        // is a set, adding the same listener twice counts once.
        if (listeners.isEmpty()) {
            SensorManager sm = sensorManager();
            Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
            // With no sensor manager or no sensor, nothing registers, but the listener is still
            // kept in the set.
            if (s != null) sm.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
        }
        listeners.add(l);
    }

    public void removeListener(HumidityListener l) {
        listeners.remove(l);
        if (listeners.isEmpty()) {
            try {
                // Any exception from unregistering is swallowed, so the reading is still reset to
                // 0 afterwards.
                sensorManager().unregisterListener(this);
            } catch (Exception ignore) {
            }
            lastReading = 0;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_RELATIVE_HUMIDITY) return;
        lastReading = event.values[0];
        long now = System.currentTimeMillis();
        // lastUpdate starts at 0, so the first event passes this check; after that, events at 0,
        // 1500 and 2500 ms past an update pass only at 2500.
        if (now - lastUpdate > 2000) {
            lastUpdate = now;
            InfoPanel panel = Aplicacion.instance.messenger;
            // The timestamp has already moved on even when no one listens on the panel, so a
            // skipped publication still starts a new 2 s wait.
            if (panel.hasListeners(humidityData.field)) {
                InstrumentFormatter.format(humidityData, lastReading, "%,.1f");
                panel.publish(humidityData);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
