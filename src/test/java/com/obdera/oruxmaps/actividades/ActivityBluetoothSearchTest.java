/*
 * Robolectric test of the classic Bluetooth device picker, run on the shadow adapter. A bonded
 * device is registered before the screen is built so it fills the paired list. The scan menu item
 * starts discovery, an ACTION_FOUND broadcast adds a second device to the new-devices list, and
 * tapping that row finishes the screen with RESULT_OK and the device's address.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Bluetooth classic search (Robolectric's Bluetooth shadows): paired and discovered devices are listed and the tapped one's address is returned. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBluetoothSearchTest {

    @Test
    public void pairedAndFoundDevicesAreListedAndThePickedAddressReturned() {
        // The scan and connect runtime permissions are granted first, so the screen can list and
        // scan without asking.
        shadowOf(Aplicacion.instance).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(paired).setName("GPS mouse");
        // Set before setup: the check right after creation expects the bonded device to be listed
        // already.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));

        ActivityBluetoothSearch screen = Robolectric.buildActivity(ActivityBluetoothSearch.class).setup().get();
        // Each row reads the device name, a newline, then the address.
        assertEquals("GPS mouse\n00:11:22:33:44:55", screen.pairedAdapter.getItem(0));

        // scan: a device in range is added to the second list
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan));
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(found).setName("Heart belt");
        // The broadcast goes through the screen's context; the idle below delivers it to the
        // registered receiver.
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Heart belt\nAA:BB:CC:DD:EE:FF", screen.newDevicesAdapter.getItem(0));

        ListView newDevices = screen.findViewById(R.id.new_devices);
        // A ListView creates row views only after measure and layout; without these two calls
        // getChildAt(0) would return null.
        newDevices.measure(0, 0);
        newDevices.layout(0, 0, 480, 800);
        newDevices.performItemClick(newDevices.getChildAt(0), 0, 0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The picked device's address comes back under the device_address extra.
        assertEquals("AA:BB:CC:DD:EE:FF", shadowOf(screen).getResultIntent().getStringExtra("device_address"));
    }
}
