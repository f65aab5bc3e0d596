/*
 * Robolectric test of the BLE sensor search screen on the shadow scanner. The screen is opened
 * with a service extra and must start a scan filtered on that service. A scan result is then fed
 * into the scan's callback, and the row it produces is tapped, which must finish the screen with
 * RESULT_OK and the sensor's address.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** BLE search (Robolectric's Bluetooth shadows): the scan asks for the requested service; an advertising sensor is listed and picked. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBluetoothSmartSearchTest {

    /**
     * The standard Bluetooth heart-rate service, 16-bit 180d written in the Bluetooth base UUID
     * form.
     */
    static final String HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb";

    @Test
    public void scanForTheServiceListsTheSensorAndReturnsItsAddress() {
        shadowOf(Aplicacion.instance).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The service extra is an array of UUID strings; here it holds one entry.
        ActivityBluetoothSmartSearch screen = Robolectric.buildActivity(ActivityBluetoothSmartSearch.class,
                new Intent().putExtra("service", new String[]{HEART_RATE})).setup().get();
        // The scan has already started by the end of setup.
        assertTrue(screen.scanning);
        ShadowBluetoothLeScanner scanner = shadowOf(screen.scanner);
        ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
        // The first scan filter must carry the requested service UUID, in the same lowercase text
        // form.
        assertEquals(HEART_RATE, scan.scanFilters().get(0).getServiceUuid().toString());

        BluetoothDevice belt = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:11:22");
        shadowOf(belt).setName("HRM belt");
        ScanCallback callback = scan.scanCallback();
        // The callback is called directly, and the idle below runs the list update it posts.
        callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(belt, null, -60, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The list has no id, so it is reached as the first child of the content frame.
        ListView rows = (ListView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Measure and layout make the ListView create its row views, so getChildAt(0) is not null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // The row shows the advertised device name, here "HRM belt".
        assertEquals("HRM belt", ((TextView) rows.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("C0:FF:EE:00:11:22", shadowOf(screen).getResultIntent().getStringExtra("device_address"));
    }
}
