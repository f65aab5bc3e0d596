package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Set;

import unnamed.BluetoothConnectionState;
import androidx.core.content.ContextCompat;
import unnamed.LocaleContextWrapper;

/**
 * Lists any paired devices and devices detected in the area after
 * discovery. When a device is chosen by the user, the MAC address of
 * the device is sent back to the parent Activity in the result Intent.
 */
public class ActivityBluetoothSearch extends MiSherlockFragmentActivity {


	// Member fields
	public BluetoothAdapter bluetoothAdapter;
	/**
	 * Rows are plain "name\naddress" strings, or a placeholder text with no address.
	 */
	public ArrayAdapter pairedAdapter;
	public ArrayAdapter newDevicesAdapter;
	/**
	 * Drives which menu items are shown. startScan sets it; the stop item and the end of discovery clear it.
	 */
	public boolean discovering;

	// The on-click listener for all devices in the ListViews
	public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Cancel discovery
			bluetoothAdapter.cancelDiscovery();

			// Get the device MAC address, which is the last 17 chars in the View
			final String info = ((TextView) v).getText().toString();
			// A MAC address is 17 characters, as in "AA:BB:CC:DD:EE:FF". Checking for ':' at
			// indexes 2 and 14 makes taps on the "none paired" or "none found" placeholder rows do
			// nothing.
			if (info.length() >= 17) {
				String address = info.substring(info.length() - 17);
				// Check is valid address
				if (address.charAt(2) == ':' && address.charAt(14) == ':') {

					// Create the result Intent and include the MAC address
					Intent intent = new Intent();
					// The parent reads the address from "device_address". Reset puts an empty
					// string there.
					intent.putExtra("device_address", address);

					// Set result and finish this Activity
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
	};

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
	}

	public final void populatePairedDevices(){
		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		// If there are paired devices, add each one to the ArrayAdapter
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				pairedAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			String noDevices = getResources().getText(R.string.none_paired).toString();
			pairedAdapter.add(noDevices);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after the enable request started in onCreate. Only state 0 lists the paired
		// devices, and any other state ends the activity.
		if(BluetoothConnectionState.getAdapterState() == 0){
			populatePairedDevices();
		}else{
			aplicacion.showShortToastResource(R.string.not_connected, 0);
			finish();
		}
	}

	/**
	 * Set up the UI and background operations for scanning.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// requestWindowFeature must come before setContentView, or Android throws.
		setContentView(R.layout.device_list);
		setActionBar();
		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		// From API 31 both permissions are needed for getBondedDevices and discovery. Returning
		// here leaves pairedAdapter null, and onDestroy relies on that.
		if(Build.VERSION.SDK_INT >= 31) {
			if(ContextCompat.checkSelfPermission(Aplicacion.instance, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(Aplicacion.instance, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
				Aplicacion.instance.showToastResourceOnMain(R.string.err_bt, 1, 3);
				finish();
				return;
			}
		}

		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		pairedAdapter = new ArrayAdapter(this, R.layout.device_name);
		newDevicesAdapter = new ArrayAdapter(this, R.layout.device_name);

		// Find and set up the ListView for paired devices
		ListView pairedListView = this.findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedAdapter);
		pairedListView.setOnItemClickListener(itemClickListener);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = this.findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(newDevicesAdapter);
		newDevicesListView.setOnItemClickListener(itemClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver is registered for two actions, and onReceive branches on the action. The
		// single unregisterReceiver in onDestroy removes both.
		this.registerReceiver(discoveryReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(discoveryReceiver, filter);

		// check if bluetooth is enabled
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			aplicacion.showErrorMessage(getString(R.string.bt_not_aval), 1);
			finish();
		} else {
			if (bluetoothAdapter.isEnabled()) {
				populatePairedDevices();
			} else {
				Intent enablingBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				try{
					// Request code 0. The outcome arrives in onActivityResult.
					startActivityForResult(enablingBTIntent, 0);
				}catch (ActivityNotFoundException e){
					aplicacion.showErrorMessage(getString(R.string.bt_not_aval), 1);
					finish();
				}

			}
		}
	}

	/**
	 * Create the options menu and show the scan or stop items.
	 *
	 * @param menu The options menu in which you place your items.
	 * @return You must return true for the menu to be displayed;
	 * if you return false it will not be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		menu.findItem(R.id.menu_all).setVisible(false);
		// Rebuilt on every invalidateOptionsMenu, so the items follow the current discovering
		// flag.
		if (!discovering) {
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_reset).setVisible(true);
			menu.findItem(R.id.menu_refresh).setActionView(null);
		} else {
			menu.findItem(R.id.menu_stop).setVisible(true);
			menu.findItem(R.id.menu_scan).setVisible(false);
			menu.findItem(R.id.menu_reset).setVisible(false);
			menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
		}
		return true;
	}

	/**
	 * Clean up. Cancel discovery and unregister the discovery receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A null pairedAdapter means onCreate returned before registering the receiver.
		// Unregistering it then would throw IllegalArgumentException.
		if (pairedAdapter == null) {
			return;
		}
		// Make sure we're not doing discovery anymore
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}

		// Unregister broadcast receivers
		this.unregisterReceiver(discoveryReceiver);
	}

	/**
	 * Respond to menu item selection. Start or cancel discovery.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.menu_scan) {
			if(bluetoothAdapter != null){
				bluetoothAdapter.cancelDiscovery();
			}
			startScan();
		} else if (id == R.id.menu_stop) {
			if(bluetoothAdapter != null){
				bluetoothAdapter.cancelDiscovery();
			}
			discovering = false;
		} else if (id == R.id.menu_reset) {
			Intent intent = new Intent();
			// An empty address, not a MAC, is returned as RESULT_OK.
			intent.putExtra("device_address", "");
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		// Runs for every item except home, including ids not handled above.
		invalidateOptionsMenu();
		return true;
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	public final void startScan() {
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		newDevicesAdapter.clear();

		// If we're already discovering, stop it
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		bluetoothAdapter.startDiscovery();
		discovering = true;
	}

	/**
	 * The BroadcastReceiver that listens for discovered devices and
	 * changes the title when discovery is finished.
	 */
	public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// If it's already paired, skip it, because it's been listed already
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
				}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				discovering = false;
				invalidateOptionsMenu();
				// Adds a placeholder only when discovery ended with no new devices listed.
				if (newDevicesAdapter.getCount() == 0) {
					String noDevices = getResources().getText(R.string.none_found).toString();
					newDevicesAdapter.add(noDevices);
				}
			}
		}
	};

}
