/*
 * Lets the user pick a Bluetooth Low Energy device from a list filled by a timed scan, and returns
 * its address to the calling activity. onCreate checks the scan and connect permissions on API
 * level S and later, then builds the scan settings, the callback and the filters taken from the
 * intent extras. onResume asks for Bluetooth to be enabled if needed and then starts a scan
 * through setScanning, which schedules stopScanning ten seconds later. UiScanCallback adds each
 * reported device to DeviceAdapter on the UI thread. A tap on a row finishes with RESULT_OK and a
 * "device_address" extra, and the scanning flag decides which menu items are shown.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import androidx.core.content.ContextCompat;
import unnamed.ViewUnbinder;

public class ActivityBluetoothSmartSearch extends MiSherlockFragmentActivity implements AdapterView.OnItemClickListener {
    public BluetoothAdapter  bluetoothAdapter;
    /**
     * True from a start of the scan until its stop; onCreateOptionsMenu reads it to choose the
     * visible menu items.
     */
    public boolean           scanning;
    /**
     * Assigned only after the permission check in onCreate passes, so onPause, onResume and
     * onDestroy treat null as the activity having given up in onCreate and do nothing.
     */
    public MiSherlockFragmentActivity.ActivityHandler handler;

    public DeviceAdapter adapter;
    /**
     * Obtained by updateScan on first use and dropped in onDestroy.
     */
    public  BluetoothLeScanner scanner;

    public ScanSettings scanSettings;
    public ScanCallback scanCallback;
    /**
     * Filled once by loadScanFilters from the intent extras; updateScan passes it only while
     * showAllDevices is true.
     */
    public final ArrayList<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Changed by the menu_all item; updateScan reads it only when a scan starts, so a change takes
     * effect at the next start.
     */
    public boolean showAllDevices = true;

    /**
     * Static accessor through which UiScanCallback reaches the list adapter.
     */
    public static DeviceAdapter getAdapter(ActivityBluetoothSmartSearch search) {
        return search.adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListView view = new ListView(this);
        setContentView(view);
        setActionBar();

        // Without either runtime permission the activity closes before handler is set, which makes
        // the later lifecycle methods return early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(Aplicacion.instance, android.Manifest.permission.BLUETOOTH_CONNECT)
            !=PackageManager.PERMISSION_GRANTED || android.content.pm.PackageManager.PERMISSION_GRANTED!= ContextCompat.checkSelfPermission(Aplicacion.instance, android.Manifest.permission.BLUETOOTH_SCAN))) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_bt, Toast.LENGTH_LONG, 3);
            finish();
            return;
        }

        handler=new ActivityHandler(this);
        view.setOnItemClickListener(this);

        BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext()
            .getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            aplicacion.showShortToastResource(R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT);
            finish();
        }

        // Load filters from extras
        loadScanFilters();

        scanCallback = new UiScanCallback(this);

        // Low-latency mode reports devices quickly, which suits scans that last at most ten
        // seconds.
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        adapter = new DeviceAdapter();
        view.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // While scanning only stop is offered; otherwise scan and reset are offered.
        menu.findItem(R.id.menu_stop).setVisible(scanning);
        menu.findItem(R.id.menu_scan).setVisible(!scanning);
        menu.findItem(R.id.menu_reset).setVisible(!scanning);

        // The refresh item shows an indeterminate progress view for as long as a scan runs.
        if (scanning)
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        else
            menu.findItem(R.id.menu_refresh).setActionView(null);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler==null) return;
        // Stops the scanner and clears the pending timeout before the references below are
        // dropped.
        setScanning(false);
        ViewUnbinder.unbind(findViewById(android.R.id.content));
        scanCallback = null;
        scanner = null;
        bluetoothAdapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler==null) return;
        // Stopping and clearing here means each return to the screen starts from an empty list,
        // because onResume begins a fresh scan.
        setScanning(false);
        adapter.clearDevices();
        adapter.notifyDataSetChanged();
    }

    public final void stopScanning(){
        // Runs as the delayed callback posted by setScanning; the guard skips it when it fires
        // after the activity has started to close.
        if (destroyed || isFinishing()) return;
        scanning=false;
        updateScan(false);
        // Rebuilds the menu so that scan and reset replace stop.
        invalidateOptionsMenu();
    }

    @Override
    public void onResume() {

        super.onResume();
        if (handler==null) return;
        // Ensures Bluetooth is enabled on the device.  If bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 is matched in onActivityResult, where a refusal closes the activity;
            // if the user accepts, onResume runs again and starts the scan.
            startActivityForResult(enableBtIntent, 1);
            return;
        }

        setScanning(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // User chose not to enable Bluetooth.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onItemClick(AdapterView parent, View v,int position,long id){
        BluetoothDevice dev = adapter.getDevice(position);
        if (dev == null) return;

        // Only the last 17 characters are used, and only if they look like XX:XX:XX:XX:XX:XX
        String address=dev.getAddress();
        // For example "AA:BB:CC:DD:EE:FF" is 17 characters long with ':' at index 2 and index 14,
        // so it is returned unchanged; a shorter address returns without a result.
        if (address.length()>=17){
            address=address.substring(address.length()-17);
            if (address.charAt(2)!=':' || address.charAt(14)!=':') return;
        }else return;



        // The caller receives RESULT_OK with the trimmed address under "device_address".
        Intent intentResult = new Intent();
        intentResult.putExtra("device_address", address);
        this.setResult(RESULT_OK, intentResult);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_scan:
                // Clearing first lets a manual rescan list only the devices seen in that scan.
                adapter.clearDevices();
                adapter.notifyDataSetChanged();
                setScanning(true);
                break;
            case R.id.menu_stop:
                setScanning(false);
                break;
            case R.id.menu_reset:
                // Finishes with RESULT_OK and an empty "device_address", unlike a row tap, which
                // always sends 17 characters.
                Intent intentResult = new Intent();
                intentResult.putExtra("device_address", "");
                setResult(RESULT_OK, intentResult);
                finish();
                break;
            case R.id.menu_all:
                // The flag takes the item's state before the toggle, so an unchecked item becomes
                // checked and sets showAllDevices to false.
                boolean sta = item.isChecked();
                item.setChecked(!sta);
                showAllDevices = sta;
                break;
        }
        return true;
    }

    /**
     * Starts or stops the scan; a started scan stops by itself after 10 seconds.
     */
    public final void setScanning(boolean scanning){
        // The timeout is posted before the scan starts, so every started scan has one; stopping
        // removes every pending message on the handler, including that timeout.
        if (scanning) {
            handler.postDelayed(this::stopScanning, 10000);
            this.scanning = true;
            updateScan(true);
        } else {
            this.scanning = false;
            updateScan(false);
            handler.removeCallbacksAndMessages(null);
        }
        invalidateOptionsMenu();
    }

    public static class ViewHolder {
        public TextView deviceName;
        public TextView deviceAddress;
    }

    /**
     * Acquires the filters for this scan, and turns them into system filters.
     */
    public final void loadScanFilters(){
        // Each extra is optional, and all three kinds go into one list; Android reports a device
        // when it matches any filter in the list.
        String[] devNames = this.getIntent().getStringArrayExtra("dev_name");
        if (devNames != null) {
            for (String dev_name : devNames) {
                ScanFilter filter;
                // Null names are skipped.
                if (dev_name == null) continue;
                filter = new ScanFilter.Builder().setDeviceName(dev_name).build();
                scanFilters.add(filter);
            }
        }

        int[] manufacturerIds = this.getIntent().getIntArrayExtra("manufacturer_id");
        if (manufacturerIds != null) {
            for (int id: manufacturerIds) {
                ScanFilter filter;
                // Zero ids are skipped; the empty data and mask make the filter match on the
                // manufacturer id alone.
                if (id==0) continue;
                filter= new ScanFilter.Builder().setManufacturerData(id,new byte[] {},new byte[] {}).build();
                scanFilters.add(filter);
            }
        }

        String[] services = this.getIntent().getStringArrayExtra("service");
        if (services != null) {
            for (String dev_name : services) {
                ScanFilter filter;
                if (dev_name == null) continue;
                // ParcelUuid.fromString throws IllegalArgumentException on a malformed UUID
                // string, which would end onCreate with that exception.
                filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(dev_name)).build();
                scanFilters.add(filter);
            }
        }

    }

    /**
     * Ensures that the scanner is in the correct state.
     *
     */

    public final void updateScan(boolean scanning) {
        if (scanner == null && bluetoothAdapter != null) {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        // Returns without action when Bluetooth is off or has no LE scanner; setScanning still
        // updates the flag and the menu.
        if (scanner == null || !bluetoothAdapter.isEnabled()) {
            return;
        }

        if (scanning) {
            // An empty filter list means every advertising device is reported.
            scanner.startScan(showAllDevices ? scanFilters : new ArrayList<>(), scanSettings, scanCallback);
        }
        else {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Backs the ListView with the devices found so far, in the order they were first reported.
     */
    public class DeviceAdapter extends BaseAdapter {
        public final ArrayList<BluetoothDevice> devices = new ArrayList<>();
        public final LayoutInflater inflater = getLayoutInflater();

        public void addDevice(BluetoothDevice device) {
            // contains relies on BluetoothDevice.equals, so a device reported many times during a
            // scan is listed once.
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }

        public void clearDevices() {
            devices.clear();
        }

        public BluetoothDevice getDevice(int position) {
            return devices.get(position);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id, because rows have no other stable key.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // General ListView optimization code.
            if (view == null) {
                view = inflater.inflate(R.layout.listitem_device, null);

                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = view.findViewById(R.id.device_address);
                viewHolder.deviceName = view.findViewById(R.id.device_name);

                view.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = devices.get(i);
            String deviceName = device.getName();
            // A null or empty advertised name falls back to the unknown_device string.
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
            }
            else {
                viewHolder.deviceName.setText(R.string.unknown_device);
            }
            viewHolder.deviceAddress.setText(device.getAddress());

            return view;
        }
    }

    public static class UiScanCallback extends ScanCallback {
        /**
         * A weak reference lets the activity be collected even while the scanner still holds this
         * callback.
         */
        public final WeakReference<ActivityBluetoothSmartSearch> activityRef;

        public UiScanCallback(ActivityBluetoothSmartSearch activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ActivityBluetoothSmartSearch activity = activityRef.get();
            // Results arriving after the activity has started to close are ignored.
            if (activity==null || activity.destroyed || activity.isFinishing()) return;
            final BluetoothDevice device = result.getDevice();
            // The list adapter is changed on the UI thread, where the ListView reads it.
            activity.runOnUiThread(() -> addDeviceToAdapter(activity, device));
        }

        public static void addDeviceToAdapter(ActivityBluetoothSmartSearch activity, BluetoothDevice device) {
            // Checked again because the activity may start closing between the post and the run.
            if (activity.destroyed || activity.isFinishing()) return;
            ActivityBluetoothSmartSearch.getAdapter(activity).addDevice(device);
            ActivityBluetoothSmartSearch.getAdapter(activity).notifyDataSetChanged();
        }
    }
}
