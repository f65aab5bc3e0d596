/*
 * Switches the NMEA source to USB in the profile and starts the NMEA receiver with no USB device
 * attached. It then checks that the USB serial manager stays unconnected and closed, and that a
 * usb_not_found toast was shown.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NMEA from a USB serial GPS/AIS with nothing plugged in: the receiver finds no USB device and says so. */
@RunWith(RobolectricTestRunner.class)
public class UsbSerialManagerTest {

    @Test
    public void withoutAUsbDeviceTheReceiverReportsNoneFound() {
        Aplicacion app = Aplicacion.instance;
        // commit() writes synchronously, and loadSensorSettings re-reads the profile so nmeaUsb
        // follows the new value.
        ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putString("nmea_source", "USB").commit();
        new SettingsLoader().loadSensorSettings(ProfileUtils.getProfilePrefs(app.settings.profileName));
        assertTrue(app.settings.nmeaUsb);

        NmeaReceiver.getInstance().start();
        // Runs the work the receiver posted to the main looper, including the search for a device.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UsbSerialManager.getInstance().connected);
        assertFalse(UsbSerialManager.getInstance().isOpen());
        boolean shown = false;
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // getView() can return null; instanceof is false for null, so such toasts are skipped.
            View v = toast.getView();
            shown |= v instanceof TextView && app.getString(R.string.usb_not_found).equals(((TextView) v).getText().toString());
        }
        assertTrue(shown);
        // Stops the receiver so it does not keep running past this test.
        NmeaReceiver.getInstance().stop();
    }
}
