package unnamed;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Surface;

import com.obdera.oruxmaps.Aplicacion;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device compass. While at least one OrientationListener is registered the orientation sensor
 * runs; each reading goes to the listeners and to the dashboard (compass bearing, magnetic and
 * true, and the front and side levels). The magnetic declination comes from the last position on
 * the bus. Pitch and roll offsets set by the user level the device and are kept in preferences.
 */
public class CompassTracker {

    public interface OrientationListener {
        /**
         * bearing: degrees from true north; pitch and roll: degrees.
         */
        void onOrientationChanged(float bearing, float pitch, float roll);
    }

    public abstract static class Holder {
        public static final CompassTracker instance = new CompassTracker();
    }

    public static CompassTracker getInstance() {
        return Holder.instance;
    }

    public final CopyOnWriteArrayList<OrientationListener> listeners = new CopyOnWriteArrayList<>();
    public final InfoPanel panel = Aplicacion.instance.messenger;
    public final InfoPanel.DashboardValue magneticBearing = new InfoPanel.DashboardValue(InfoPanel.DashboardField.RUMBO_BRUJULA);
    public final InfoPanel.DashboardValue trueBearing = new InfoPanel.DashboardValue(InfoPanel.DashboardField.RUMBO_BRUJULANORTEVERDADERO);
    public final InfoPanel.DashboardValue frontLevel = new InfoPanel.DashboardValue(InfoPanel.DashboardField.LADEOFRONTAL);
    public final InfoPanel.DashboardValue sideLevel = new InfoPanel.DashboardValue(InfoPanel.DashboardField.LADEOLATERAL);
    public final InfoPanel.DashboardValue frontLevelAvg = new InfoPanel.DashboardValue(InfoPanel.DashboardField.LADEOFRONTAL_AVG);
    public final InfoPanel.DashboardValue sideLevelAvg = new InfoPanel.DashboardValue(InfoPanel.DashboardField.LADEOLATERAL_AVG);
    public final Listener locationListener = this::onLocation;
    public SensorTracker sensor;
    public volatile int rotation = Surface.ROTATION_0;
    public volatile float declination;
    public float pitchOffset;
    public float rollOffset;
    public long lastPublish;

    public CompassTracker() {
        pitchOffset = ProfileUtils.getDefaultPrefs().getFloat("compass_pitch_offset", 0f);
        rollOffset = ProfileUtils.getDefaultPrefs().getFloat("compass_roll_offset", 0f);
        refreshLabels();
    }

    /**
     * Registers the listener and starts the sensor for the first one. Returns false when the
     * device has no orientation sensor; the listener is kept anyway.
     */
    public synchronized boolean addListener(OrientationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
        if (sensor == null) {
            SensorManager manager = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
            if (manager == null || manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null) return false;
            sensor = new OrientationSensor(this, manager);
            sensor.declination = declination;
            Aplicacion.instance.eventBus.register(LocationEvent.TYPE, locationListener);
            return sensor.start();
        }
        return true;
    }

    /**
     * Stops the sensor once the last listener is gone.
     */
    public synchronized void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && sensor != null) {
            sensor.stop();
            sensor = null;
            Aplicacion.instance.eventBus.unregister(LocationEvent.TYPE, locationListener);
        }
    }

    /**
     * The display rotation of the screen in front (Surface.ROTATION_*).
     */
    public void setMode(int rotation) {
        this.rotation = rotation;
    }

    public float getDeclination() {
        return declination;
    }

    public void setPitchOffset(float offset) {
        pitchOffset = offset;
        ProfileUtils.getDefaultPrefs().edit().putFloat("compass_pitch_offset", offset).apply();
    }

    public void setRollOffset(float offset) {
        rollOffset = offset;
        ProfileUtils.getDefaultPrefs().edit().putFloat("compass_roll_offset", offset).apply();
    }

    /**
     * Units of the dashboard values, read again after a settings change.
     */
    public void refreshLabels() {
        String unit = Aplicacion.instance.settings.angleUnit;
        magneticBearing.unit = unit;
        trueBearing.unit = unit;
        frontLevel.unit = "\u00B0";
        sideLevel.unit = "\u00B0";
        frontLevelAvg.unit = "\u00B0";
        sideLevelAvg.unit = "\u00B0";
    }

    public final void onLocation(LocationEvent event) {
        Location loc = event.location;
        if (loc == null) return;
        GeomagneticField field = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(), (float) loc.getAltitude(), System.currentTimeMillis());
        declination = field.getDeclination();
        SensorTracker s = sensor;
        if (s != null) s.declination = declination;
    }

    /**
     * A new reading from the sensor: goes to every listener, and to the dashboard at most once
     * per sensor update interval.
     */
    public void update(float bearing, float pitch, float roll, float pitchAverage, float rollAverage) {
        for (OrientationListener l : listeners) {
            l.onOrientationChanged(bearing, pitch, roll);
        }
        SensorTracker s = sensor;
        long now = System.currentTimeMillis();
        if (s == null || now - lastPublish < s.getUpdateInterval()) return;
        lastPublish = now;
        float factor = (float) Aplicacion.instance.settings.angleFactor;
        float magnetic = (bearing - declination + 360f) % 360f;
        magneticBearing.value = String.format(Aplicacion.fallbackLocale, "%03.0f", magnetic * factor);
        trueBearing.value = String.format(Aplicacion.fallbackLocale, "%03.0f", bearing * factor);
        frontLevel.value = String.format(Aplicacion.fallbackLocale, "%.0f", pitch - pitchOffset);
        sideLevel.value = String.format(Aplicacion.fallbackLocale, "%.0f", roll - rollOffset);
        frontLevelAvg.value = String.format(Aplicacion.fallbackLocale, "%.0f", pitchAverage - pitchOffset);
        sideLevelAvg.value = String.format(Aplicacion.fallbackLocale, "%.0f", rollAverage - rollOffset);
        panel.publishAll(magneticBearing, trueBearing, frontLevel, sideLevel, frontLevelAvg, sideLevelAvg);
    }
}
