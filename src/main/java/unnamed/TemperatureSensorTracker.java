/*
 * Reads the device temperature sensor and publishes formatted readings to the application's
 * dashboard store. A single shared instance registers with the sensor service when its first
 * listener is added and unregisters when the last one is removed. Each sensor event stores the
 * latest value, and publishing happens at most once every two seconds.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;

import java.util.HashSet;

public class TemperatureSensorTracker implements SensorEventListener {
	/**
	 * The holder class is only initialised on first access, so the instance is created lazily and
	 * only once.
	 */
	public abstract static class SingletonHolder {
		public static final TemperatureSensorTracker instance = new TemperatureSensorTracker();
		
		public static TemperatureSensorTracker getInstance() {
			return instance;
		}
	}
	/**
	 * Resolved when the class loads, which needs the application instance to exist by then.
	 */
	public static final SensorManager sensorManager = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
	
	public final InfoPanel.DashboardValue tempData = new InfoPanel.DashboardValue(InfoPanel.DashboardField.TEMPERATURA);
	public final InfoPanel dataStore = Aplicacion.instance.messenger;
	/**
	 * A set, so adding the same listener twice registers it once; the count decides when to attach
	 * or detach from the sensor.
	 */
	public final HashSet<Listener> listeners = new HashSet<Listener>();
	public interface Listener {
	}
	
	public double lastReading;
	public long lastUpdate;
	
	public static TemperatureSensorTracker getInstance() {
		return SingletonHolder.getInstance();
	}
	
	public static boolean hasSensor() {
		Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		return s != null;
	}
	
	public TemperatureSensorTracker() {
		tempData.unit = "\u00B0";
	}
	
	public final void throttledUpdate() {
		long now = System.currentTimeMillis();
		// Readings that arrive within 2000 ms of the last publish only update lastReading and are
		// shown at the next publish.
		if (now - lastUpdate > 2000) {
			lastUpdate = now;
			publish();
		}
	}
	
	public void addListener(Listener l) {
		// Both the ambient and the older temperature sensor types are registered if present;
		// either one then drives onSensorChanged.
		if (listeners.isEmpty()) {
			Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			if (s != null) {
				sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
			}
			s = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
			if (s != null) {
				sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
			}
		}
		listeners.add(l);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// ignore		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int type = event.sensor.getType();
		if (type == Sensor.TYPE_TEMPERATURE ||
                type == Sensor.TYPE_AMBIENT_TEMPERATURE) {
			lastReading = event.values[0];
			throttledUpdate();
		}
	}

	public final void publish() {
		// Formatting and publishing are skipped when no one watches the temperature field, but the
		// throttle timestamp has already advanced.
		if (dataStore.hasListeners(tempData.field)) {
            InstrumentFormatter.format(tempData, lastReading, "%,.1f");
			dataStore.publish(tempData);
		}
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
		if (listeners.isEmpty()) {
			try {
				sensorManager.unregisterListener(this);
			} catch (Exception ignore) {
			}
			// Clears the stored value so that a later session does not publish a stale reading.
			lastReading = 0;
		}
	}

}
