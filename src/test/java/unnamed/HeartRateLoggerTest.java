/*
 * Checks that one heart rate notification from a BLE belt reaches both the logger's heart rate and
 * the value sent to the listener registered for the pulse field. The test grants the Bluetooth
 * permissions and sets a belt address. It starts the logger and reports a connected state through
 * the connection's GATT callback, then one measurement. It drains the main looper before checking,
 * and after stopping the logger it checks that the settings' active flag is false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A BLE heart rate belt (Robolectric's Bluetooth shadows): its notifications reach the dashboard's pulse field. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateLoggerTest {

    /**
     * Builds a notifiable characteristic that carries the measurement UUID of the heart rate
     * profile and the given raw bytes, as a belt would send it.
     */
    static BluetoothGattCharacteristic measurement(byte... value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(new BleProfiles.HeartRateProfile().measurementUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(value);
        return c;
    }

    @Test
    public void heartRateNotificationsReachThePulseField() {
        Aplicacion app = Aplicacion.instance;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        List<String> shown = new ArrayList<>();
        InfoPanel.DashboardListener field = v -> shown.add(v.value);
        app.messenger.addListener(InfoPanel.DashboardField.PULSO.titleRes, field);
        // The address is set before start, and the assertion below on link.gatt shows that start
        // opened a GATT link from it.
        app.settings.heartMonitorLe = "00:11:22:33:44:55";

        HeartRateLogger logger = HeartRateLogger.getInstance();
        logger.start(new Object[0]);
        BluetoothConnection link = (BluetoothConnection) logger.connection;
        assertNotNull(link.gatt);
        // The connected state is reported first, so the notification that follows arrives on a
        // link the logger sees as open.
        link.callback.onConnectionStateChange(link.gatt, 0, BluetoothProfile.STATE_CONNECTED);
        // flags 0: the rate is one byte
        link.callback.onCharacteristicChanged(link.gatt, measurement((byte) 0, (byte) 72));
        // The looper is idled before any check, so that work posted to the main thread by the
        // notification has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(72, logger.getHeartRate());
        // Only the last shown value is checked, because the field may have received other values
        // before this one.
        assertEquals("72", shown.get(shown.size() - 1));

        logger.stop();
        assertEquals(false, app.settings.heartLoggerActive);
    }
}
