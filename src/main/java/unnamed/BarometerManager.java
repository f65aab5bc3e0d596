/*
 * Reads air pressure from the device pressure sensor or from another source, smooths it, and
 * converts it to a barometric altitude against a stored reference pressure. The first subscribe
 * starts the chosen source: the sensor listener, BaroTempController or TempeHumeService. The last
 * unsubscribe stops that source and clears the readings. Each reading goes through onPressure,
 * which blends it with the previous value and refreshes the dashboard items at most once every two
 * seconds. Calibration solves for the reference pressure that makes the current pressure match a
 * known altitude and saves it under "gps_pstb"; startCalibration hands the sampling to a
 * CalibrationTask on the worker pool.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.HashSet;

public class BarometerManager {
    public static BarometerManager instance;
    /**
     * Resolved once, when the class is initialised, from the application object, so
     * Aplicacion.instance must exist before this class is first touched.
     */
    public static final SensorManager sensorManager = (SensorManager) Aplicacion.instance
            .getSystemService(Context.SENSOR_SERVICE);

    public final InfoPanel display = Aplicacion.instance.messenger;
    /**
     * baroItem shows readings passed with fromBt false, baroBtItem those passed with fromBt true,
     * and altitudeItem the altitude derived from either.
     */
    public final InfoPanel.DashboardValue baroItem = new InfoPanel.DashboardValue(InfoPanel.DashboardField.BAROMETRO);
    public final InfoPanel.DashboardValue baroBtItem = new InfoPanel.DashboardValue(InfoPanel.DashboardField.BAROMETRO_BT);
    public final InfoPanel.DashboardValue altitudeItem = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ALTURABAR);
    public Sensor barometer;
    /**
     * Reference pressure in the same units as the sensor readings (mbar); it is loaded from
     * preferences, defaults to 1013.25 and is replaced by calibrate.
     */
    public double referencePressure;
    /**
     * Time in milliseconds of the last dashboard refresh, used by onPressure to refresh at most
     * every 2000 ms.
     */
    public long lastUpdate;
    /**
     * Latest smoothed pressure; 0 means no reading yet, which getAltitudeMeters reports as -9999
     * and calibrate rejects.
     */
    public double pressure;
    public LoadTask calibrationTask;
    /**
     * Set by subscribe when the BARO_TEMP or TEMPE_HUME source is a remote tool, so that
     * unsubscribe does not stop a local controller it never started.
     */
    public boolean remote;

    public final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float mbar = event.values[0];
            // A zero reading is dropped because pressure 0 is the "no reading" marker used
            // throughout the class.
            if (mbar == 0)
                return;
            onPressure(mbar, false, true);
        }
    };
    /**
     * Only emptiness of this set matters: the first add starts a source and the last removal stops
     * it; anonymous subscribers compare by identity, so each is a separate entry.
     */
    public final HashSet<BarometerSubscriber> subscribers = new HashSet<>();

    public interface BarometerSubscriber {
    }

    public BarometerManager() {
        try {
            // getDefaultSensor returns null on devices without a pressure sensor; barometer then
            // stays null and subscribe registers nothing.
            barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        } catch (Exception e) {

        }
        // A saved zero is replaced by the standard 1013.25 because pressure / 0 would make the
        // altitude formula infinite.
        referencePressure = PreferenceUtils.getDouble(ProfileUtils.getDefaultPrefs(), "gps_pstb",
                1013.25);
        if (referencePressure == 0)
            referencePressure = 1013.25;
    }

    public static BarometerManager getInstance() {
        if (instance == null) {
            synchronized (BarometerManager.class) {
                if (instance == null) {
                    instance = new BarometerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true as soon as the external barometer setting is on, without checking for a
     * built-in sensor.
     */
    public static boolean hasBarometer() {
        if (Aplicacion.instance.settings.externalBarometer)
            return true;
        Sensor barometer = null;
        try {
            barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        } catch (Exception e) {

        }
        return (barometer != null);
    }

    public static boolean hasEnvironmentSensors() {
        return hasBarometer() || Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.BARO_TEMP)
                || Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.TEMPE_HUME);
    }

    /**
     * Calibrates only when a pressure reading exists. The altitude comes from the elevation model
     * when allowGeoid is set, otherwise from the GPS fix when allowGps is set, and -9999 marks it
     * as unknown. Returns true when calibrate was called, whether or not calibrate accepted the
     * new reference.
     */
    public boolean updateFromLocation(Location location, boolean allowGeoid, boolean allowGps) {
        boolean result = false;
        if (getAltitudeMeters() > -9999) {
            double altitude = -9999;
            if (allowGeoid) {
                altitude = CompositeElevationProvider.getDefault().getElevation(location.getLatitude(),
                        location.getLongitude());
            } else if (allowGps) {
                altitude = (float) location.getAltitude();
            }
            if (altitude > -9999) {
                calibrate(altitude);
                result = true;
            }
        }
        return result;
    }

    /**
     * Standard-atmosphere formula h = 44307.69 * (1 - (p/p0)^0.190284); for example p = 899.0 and
     * p0 = 1013.25 gives a ratio of 0.88725, raised to the power that is 0.97749, so about 997 m.
     */
    public double getAltitudeMeters() {
        if (pressure == 0)
            return -9999;
        else
            return (1 - Math.pow(pressure / referencePressure, 0.190284)) * 44307.69396;
    }

    /**
     * A source is started only when no subscriber exists yet. useBaro selects the pressure sensor,
     * registered at UI rate unless an external barometer is configured. Otherwise BARO_TEMP is
     * used unless tempHumeRemote is set, and TEMPE_HUME after that.
     */
    public void subscribe(BarometerSubscriber subscriber, boolean useBaro) {
        if (subscribers.isEmpty()) {
            if (useBaro) {
                if (!Aplicacion.instance.settings.externalBarometer && barometer != null) {
                    sensorManager.registerListener(sensorListener, barometer, SensorManager.SENSOR_DELAY_UI);
                }
            } else if (!Aplicacion.instance.settings.tempHumeRemote &&
                    Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.BARO_TEMP)) {
                if (Aplicacion.instance.settings.baroTempRemote) {
                    // A remote tool supplies readings itself, so nothing is started here.
                    remote = true; // remote tool
                } else {
                    remote = false;
                    BaroTempController.getInstance().start();
                }
            } else if (Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.TEMPE_HUME)) {
                if (Aplicacion.instance.settings.tempHumeRemote) {
                    remote = true; // remote tool
                } else {
                    remote = false;
                    TempeHumeService.getInstance().start();
                }
            }
        }

        subscribers.add(subscriber);
    }

    /**
     * Setting pressure to 0 makes the altitude unknown again until the next reading.
     */
    public void reset() {
        pressure = 0;
        altitudeItem.clear();
        baroItem.clear();
        baroBtItem.clear();
    }

    /**
     * Announces the start, cancels any running calibration, restarts track recording and adds a
     * private subscriber so that a source runs while samples are taken. The CalibrationTask later
     * unsubscribes that same subscriber with the same barometerFromSensor setting.
     */
    public void startCalibration(boolean useBaro, final long rTrk) {
        Aplicacion.instance.showToastResourceOnMain(R.string.bar_cal2, Toast.LENGTH_LONG, 4);
        VibrationHelper.vibrateAlarm();
        AlertSoundManager.playSound(null);
        if (calibrationTask != null) {
            calibrationTask.cancel();
        }
        TrackLogger.getInstance().restartRecording(false, 0);

        BarometerSubscriber barometerSubscriber = new BarometerSubscriber() {
        };

        subscribe(barometerSubscriber, Aplicacion.instance.settings.barometerFromSensor);
        calibrationTask = new CalibrationTask(this, barometerSubscriber, useBaro, rTrk);
        Aplicacion.instance.getWorkerPool().submit(calibrationTask);
    }

    /**
     * Stored as a string under the key the constructor reads back with PreferenceUtils.getDouble;
     * apply writes asynchronously.
     */
    public final void savePressure(double val) {
        SharedPreferences.Editor editor = ProfileUtils.getDefaultEditor();
        editor.putString("gps_pstb", String.valueOf(val));
        editor.apply();

    }

    /**
     * When nothing listens, the value is set to "--" and nothing is published.
     */
    public final void updateAltitudeDisplay() {
        if (display.hasListeners(altitudeItem.field)) {
            // Uses a fixed locale with grouping and no decimals, scaled by altitudeFactor; 997.2 m
            // with factor 1 becomes "997".
            altitudeItem.value = String.format(Aplicacion.fallbackLocale,
                    "%,.0f", getAltitudeMeters() * Aplicacion.instance.settings.altitudeFactor);

            altitudeItem.label = Aplicacion.instance.settings.altitudeUnit;
            display.publish(altitudeItem);
        } else {
            altitudeItem.value = "--";
        }
    }

    /**
     * fromBt selects which pressure item is refreshed; the altitude item is refreshed in both
     * cases.
     */
    public final void updateDisplays(boolean fromBt) {

        final InfoPanel.DashboardValue p = fromBt ? baroBtItem : baroItem;

        if (display.hasListeners(p.field)) {
            // pressureFactor converts mbar to the chosen unit, shown with one decimal.
            double pressure_converted = pressure * Aplicacion.instance.settings.pressureFactor;
            InstrumentFormatter.format(p,
                    pressure_converted, "%,.1f");

            p.label = Aplicacion.instance.settings.barometerUnits;
            display.publish(p);

        }
        updateAltitudeDisplay();
    }

    /**
     * Inverse of getAltitudeMeters: p/p0 = (1 - h/44307.69)^5.2553, so the new reference is
     * pressure divided by that factor. For example 899.0 at 997.2 m gives a factor of 0.88725 and
     * a reference of 1013.25. A zero pressure yields 0, and altitudes above 44307.69 yield NaN;
     * the > 0 test rejects both.
     */
    public void calibrate(double altitude) {
        try {
            double barometricPressure = Math.pow(1 - altitude / 44307.69396, 5.255302600323726);
            double newRef = pressure / barometricPressure;
            if (newRef > 0) {
                referencePressure = newRef;
                savePressure(referencePressure);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Exponential smoothing at 80% old and 20% new applies once a previous reading exists; for
     * example 1000.0 then 1005.0 stores 1001.0. The first reading is stored as is. The stored
     * value always changes, but displays refresh only after 2000 ms.
     */
    public void onPressure(double mbar, boolean fromBt, boolean averaging) {
        double toDisplay = mbar;

        if (averaging && pressure > 0) {
            // promedio %80 old  - 20% new
            toDisplay = 0.8 * pressure + 0.2 * mbar;
        }
        pressure = toDisplay;

        long time = System.currentTimeMillis();
        if (time - lastUpdate > 2000) {
            lastUpdate = time;
            updateDisplays(fromBt);
        }
    }

    /**
     * Cancelling makes the task's wait loop end; the task still unsubscribes but skips finish.
     */
    public void stopCalibration() {
        if (calibrationTask != null) {
            calibrationTask.cancel();
            calibrationTask = null;
        }
    }

    /**
     * Must be called with the same useBaro as the matching subscribe, or the wrong source is
     * stopped. Local controllers are stopped only when remote is false, and the readings are reset
     * once no subscriber remains.
     */
    public void unsubscribe(BarometerSubscriber subscriber, boolean useBaro) {
        subscribers.remove(subscriber);
        if (subscribers.isEmpty()) {
            if (useBaro) {
                if (!Aplicacion.instance.settings.externalBarometer && barometer != null) {
                    sensorManager.unregisterListener(sensorListener);
                }
            } else if (!Aplicacion.instance.settings.tempHumeRemote &&
                    Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.BARO_TEMP)) {
                if (!remote) {
                    BaroTempController.getInstance().stop();
                }
            } else if (Aplicacion.instance.tracker.isAvailable(TrackerService.TrackerType.TEMPE_HUME)) {
                if (!remote) {
                    TempeHumeService.getInstance().stop();
                }
            }


            reset();
        }
    }

}
