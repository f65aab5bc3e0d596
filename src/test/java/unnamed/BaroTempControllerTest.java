/*
 * Sets the temperature unit to °F, feeds one frame to BaroTempController, and expects the
 * dashboard to show 68.0 while the track point gets 20 °C (20 × 9/5 + 32 = 68).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaroTempControllerTest {

    /** In °F the dashboard shows the reading converted, and the track point still gets it in °C. */
    @Test
    public void fahrenheitShowsConvertedAndTracksCelsius() {
        Aplicacion.instance.settings.temperatureUnit = "°F";
        BaroTempController c = new BaroTempController();
        // Registers a do-nothing listener for the slot's field, so messages sent for that field
        // have a receiver.
        Aplicacion.instance.messenger.addListener(c.temperatureSlot.field.titleRes, value -> { });

        c.parseFrame(3, new byte[]{0, (byte) 200});
        ThresholdPoint point = new ThresholdPoint(0, 0, 0, 0);
        c.onResult(new HeartRateZones(), point);
        assertEquals("68.0", c.temperatureSlot.value);
        // The point's threshold at index 2 keeps the Celsius value.
        assertEquals(20f, point.getThreshold(2), 0.01f);
    }
}
