/*
 * Robolectric test of the dialog that waits for a saved BLE sensor, named by the mac extra. After
 * it grants the scan and connect permissions, reports BLE support and enables the adapter, it
 * takes the callback of the dialog's first active scan and feeds results to it directly. A result
 * from another address leaves the dialog open, and a result from the saved address finishes it
 * with RESULT_OK.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The "waiting for the sensor" dialog the broadcast API opens: it closes with success once the saved sensor advertises. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBluetoothSmartSearchDialogTest {

    @Test
    public void closesWhenTheSavedSensorIsInRange() {
        Aplicacion app = Aplicacion.instance;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // BLE support is reported through the package manager, along with the granted permissions
        // and the enabled adapter set around it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityBluetoothSmartSearchDialog dialog = Robolectric.buildActivity(ActivityBluetoothSmartSearchDialog.class,
                new Intent().putExtra("mac", "C0:FF:EE:00:11:22").putExtra("device_name", R.string.graph_heart)).setup().get();
        // The dialog registers its scan during setup, so the first active scan is the one it
        // started.
        ScanCallback scan = shadowOf(dialog.scanner).getActiveScans().get(0).scanCallback();

        // The scan record is null and the timestamp 0; only the device address is compared against
        // the mac extra.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF"), null, -70, 0));
        assertFalse(dialog.isFinishing());
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(ShadowBluetoothDevice.newInstance("C0:FF:EE:00:11:22"), null, -60, 0));
        // The finish happens inside the callback, with no looper idling needed.
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    }
}
