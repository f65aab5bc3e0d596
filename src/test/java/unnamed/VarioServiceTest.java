/*
 * Drives the vario through the map screen against a Robolectric pressure sensor. Each test adds a
 * fake TYPE_PRESSURE sensor to BarometerManager's sensor manager and clears
 * BarometerManager.instance. It then writes the vario preferences into the current profile, loads
 * them, and toggles the vario with the nav_vario action. The first test feeds falling pressure and
 * checks altitude, climb and that the sensor listener is released. The second feeds one steady
 * reading and checks that climb reads as a plain zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The phone's pressure sensor (Robolectric's sensor shadows): the vario switched on from the map's menu shows barometric altitude and climb. */
@RunWith(RobolectricTestRunner.class)
public class VarioServiceTest {

    /**
     * Filled by the dashboard listeners below as the vario publishes values; only the last entry
     * of each is checked.
     */
    final List<String> altitude = new ArrayList<>();
    final List<String> climb = new ArrayList<>();
    /**
     * Keeps just the value text, so the altitude string can be parsed as a number further down.
     */
    final InfoPanel.DashboardListener altitudeField = v -> altitude.add(v.value);
    /**
     * Appends the suffix, so each climb entry holds the text as the field would show it, and the
     * failure message prints them all.
     */
    final InfoPanel.DashboardListener climbField = v -> climb.add(v.value + v.suffix);

    @Test
    public void varioFromTheMapShowsAltitudeAndClimbFromThePressureSensor() throws Exception {
        Aplicacion app = Aplicacion.instance;
        // The same shadowed manager gets the sensor and is later asked whether the vario's
        // listener is registered, so both checks see one manager.
        ShadowSensorManager sensors = shadowOf(BarometerManager.sensorManager);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(pressure);
        BarometerManager.instance = null;
        // the vario switched on in the sensor settings, sampling 20 times a second
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
        // commit() writes synchronously, so the values are stored before loadSensorSettings reads
        // them on the next line.
        prefs.edit().putBoolean("vario_on", true).putString("vario_uptime", "20").putString("vario_filtroalt", "1")
                .putBoolean("vario_thermal", false).commit();
        new SettingsLoader().loadSensorSettings(prefs);

        // the dashboard holds its fields weakly: the test keeps them
        app.messenger.addListener(InfoPanel.DashboardField.ALTURABAR.titleRes, altitudeField);
        // Listeners are keyed by the field's title resource id, one per dashboard field.
        app.messenger.addListener(InfoPanel.DashboardField.VELOCIDAD_VERTICAL.titleRes, climbField);

        // setup() runs the activity through create, start and resume, so the menu action can be
        // handled.
        ActivityMap2 screen = Robolectric.buildActivity(ActivityMap2.class).setup().get();
        screen.onAction(R.id.nav_vario, null);
        assertTrue(app.settings.varioRunning);
        // Starting the vario must have registered BarometerManager's listener with the sensor
        // manager.
        assertTrue(sensors.hasListener(BarometerManager.getInstance().sensorListener));

        // climbing: the pressure falls 0.05 hPa every 100 ms (about 4 m/s)
        float hPa = 1000f;
        // Forty readings, one every 100 ms, take about four seconds; the last pressure sent is
        // 1000 − 39 × 0.05 = 998.05 hPa.
        for (int i = 0; i < 40; i++, hPa -= 0.05f) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[]{hPa}).build());
            // Runs whatever the reading posted to the main thread before the next one arrives.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // 1000 hPa against the standard 1013.25 hPa is about 111 m
        assertFalse(altitude.isEmpty());
        // Drops both ',' and '.' before parsing, so "111" gives 111; a decimal form such as
        // "111.5" would give 1115 and fail the range check.
        int metres = Integer.parseInt(altitude.get(altitude.size() - 1).replace(",", "").replace(".", ""));
        // The 100–130 m window covers the starting altitude plus the height gained over the
        // roughly 2 hPa drop.
        assertTrue("altitude " + metres, metres > 100 && metres < 130);
        assertFalse(climb.isEmpty());
        // The instanceof check guards the cast; a velocity reading above 1 shows the falling
        // pressure was read as a climb.
        assertTrue("climb " + climb, VarioService.getInstance() instanceof VarioService
                && ((VarioService) VarioService.getInstance()).getVelocityReading() > 1);

        // the second press switches it off and lets the sensor go
        screen.onAction(R.id.nav_vario, null);
        assertFalse(app.settings.varioRunning);
        // Switching off must unregister the same listener instance that was checked above.
        assertFalse(sensors.hasListener(BarometerManager.getInstance().sensorListener));
    }

    @Test
    public void atRestTheVarioShowsZeroClimbWithoutAMinus() throws Exception {
        Aplicacion app = Aplicacion.instance;
        ShadowSensorManager sensors = shadowOf(BarometerManager.sensorManager);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(pressure);
        // Cleared again, because this test builds its own sensor and must not reuse a manager from
        // an earlier test.
        BarometerManager.instance = null;
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
        prefs.edit().putBoolean("vario_on", true).putString("vario_uptime", "20").putString("vario_filtroalt", "1")
                .putBoolean("vario_thermal", false).commit();
        new SettingsLoader().loadSensorSettings(prefs);

        ActivityMap2 screen = Robolectric.buildActivity(ActivityMap2.class).setup().get();
        screen.onAction(R.id.nav_vario, null);
        // standing still: one reading of 1000 hPa before the first sample, then no change
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[]{1000f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // Three seconds with no new reading; the second idle then runs anything posted during that
        // time.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();

        VarioService vario = (VarioService) VarioService.getInstance();
        // Compares exact text, so a tiny negative value shown as "-0" would fail; the mean field
        // is held to the same rule.
        assertEquals("0", vario.fieldVerticalSpeed.value);
        assertEquals("0", vario.fieldMeanVerticalSpeed.value);
        // The vario is switched off before the test ends, so it is not left running.
        screen.onAction(R.id.nav_vario, null);
        assertFalse(app.settings.varioRunning);
    }
}
