/*
 * Waits for startup, adds a shadow rotation-vector sensor, and sets the trip computer's tab
 * preference to the vario compass page only. It opens the trip computer screen and polls its
 * fragments until a resumed CompassVarioFragment appears. The compass tracker's orientation
 * listener must then be registered with the sensor manager. One rotation event is sent, and the
 * page's compass view must hold a bearing of 90° within 1°.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityTripComputerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The trip computer's vario compass page (CompassVarioFragment) turns with the phone's rotation-vector sensor (Robolectric's sensor shadows). */
@RunWith(RobolectricTestRunner.class)
public class CompassVarioFragmentTest {

    @Test
    public void compassPointsWhereThePhoneFaces() throws Exception {
        Aplicacion app = Aplicacion.instance;
        // Up to 400 × 25 ms while the main looper is idled for startup work.
        for (int i = 0; i < 400 && !app.isStarted(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The shadow lets the test add sensors, query listeners and send events.
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // Added before the screen is built, so the sensor exists when its listener is registered.
        sensors.addSensor(rotation);
        // the trip computer with only its vario compass page
        ProfileUtils.getDefaultPrefs().edit().putString(TabItem.PREF_KEY, "3,true;0,false;1,false;2,false;4,false;5,false;6,false;7,false;8,false;9,false").commit();
        ActivityTripComputerView screen = Robolectric.buildActivity(ActivityTripComputerView.class).setup().visible().get();
        CompassVarioFragment page = null;
        // Up to 200 × 25 ms, about 5 s, for the page to be created and resumed.
        for (int i = 0; i < 200 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : screen.getSupportFragmentManager().getFragments())
                if (f instanceof CompassVarioFragment && f.isResumed()) page = (CompassVarioFragment) f;
            Thread.sleep(25);
        }
        // The tracker's sensor is cast to OrientationSensor to reach the listener it registered.
        assertTrue(sensors.hasListener(((OrientationSensor) CompassTracker.getInstance().sensor).sensorListener));

        // lying flat, turned to face east: a rotation of -90 degrees about the vertical axis
        float half = (float) Math.toRadians(-45);
        Thread.sleep(150);
        // The values are a unit quaternion x, y, z, w = (0, 0, sin(-45°), cos(-45°)), about (0, 0,
        // -0.707, 0.707): the half angle of a -90° turn about the vertical axis.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the view's bearing field directly and expects 90° within 1°.
        assertEquals(90f, page.compassView.bearing, 1f);
    }
}
