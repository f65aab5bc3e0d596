/*
 * Shows a small progress dialog while scanning for one Bluetooth Low Energy device, named by the
 * "mac" intent extra, and closes as soon as that device is seen. onCreate checks permissions and
 * LE support, then prepares an unfiltered low-latency scan. onResume starts the scan through
 * updateTimedScan, which also schedules abortScan twenty seconds later. When DialogScanCallback
 * sees a matching address, it posts a SERVICIO message on the application event bus and finishes
 * with RESULT_OK. The timeout finishes with RESULT_CANCELED, and so does the cancel button, which
 * leaves the default result.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import androidx.core.content.ContextCompat;
import unnamed.LocaleContextWrapper;
import unnamed.TypedMessage;
import unnamed.ViewUnbinder;

public class ActivityBluetoothSmartSearchDialog extends MiSherlockFragmentActivity {
    public BluetoothAdapter bluetoothAdapter;

    public BluetoothLeScanner scanner;

    public ScanSettings scanSettings;
    public DialogScanCallback scanCallback;

    public Handler handler;
    public String macAddress;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context so the dialog's resources use the locale chosen by
        // LocaleContextWrapper.
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(Aplicacion.instance.settings.dialogTheme);
        setContentView(R.layout.pairing_dialog_progress);
        setTitle(null);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        findViewById(R.id.container).setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight
                : R.drawable.shape_dialogdark);
        ((TextView) findViewById(R.id.tv)).setText(getString(R.string.connecting_serv,
                getString(getIntent().getIntExtra("device_name",R.string.proceso_largo))));
        findViewById(R.id.cancel_button).setOnClickListener(this::onCancelClicked);

        // Without either permission on API level S and later the activity closes before handler is
        // set, and the lifecycle methods then return early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(Aplicacion.instance, android.Manifest.permission.BLUETOOTH_CONNECT)
                !=PackageManager.PERMISSION_GRANTED || android.content.pm.PackageManager.PERMISSION_GRANTED!= ContextCompat.checkSelfPermission(Aplicacion.instance, android.Manifest.permission.BLUETOOTH_SCAN))) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_bt, Toast.LENGTH_LONG, 3);
            finish();
            return;
        }

        // The handler runs the timeout; a null handler tells the lifecycle methods that onCreate
        // gave up early.
        handler=new Handler();
        // Compared with String.equals against each reported address, so case and format must match
        // exactly; a missing extra never matches, and the scan times out.
        macAddress =getIntent().getStringExtra("mac");
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Aplicacion.instance.showShortToastResource(R.string.ble_not_supported, Toast.LENGTH_SHORT);
            finish();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Aplicacion.instance.showShortToastResource(R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        scanCallback = new DialogScanCallback(this);

        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    }

    private void onCancelClicked(View v) {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler==null) return;
        updateTimedScan(false);
        ViewUnbinder.unbind(findViewById(android.R.id.content));
        scanCallback = null;
        scanner = null;
        bluetoothAdapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler==null) return;
        // Pausing stops the scan and removes the timeout; onResume restarts both, with a full
        // twenty seconds.
        updateTimedScan(false);
    }

    @Override
    public void onResume() {

        super.onResume();
        if (handler==null) return;
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1 is matched in onActivityResult, where a refusal closes the dialog.
            startActivityForResult(enableBtIntent, 1);
            return;
        }

        updateTimedScan(true);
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

    public final void abortScan(){
        // Called when the twenty-second timeout expires; skipped if the activity is already
        // closing.
        if (destroyed || isFinishing()) return;
        updateScan(false);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Starts or stops the scan; a started scan gives up after 20 seconds.
     *
     */
    private void updateTimedScan(boolean scanState) {
        if (scanState) {
            // The timeout is posted before the scan starts; stopping removes every pending
            // message, including it.
            handler.postDelayed(this::abortScan, 20000);
            updateScan(true);
        } else {
            updateScan(false);
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Ensures that the scanner is in the correct state.
     *
     */
    private void updateScan(boolean scanState) {
        if (scanner == null && bluetoothAdapter != null) {
            scanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        if (scanner == null || !bluetoothAdapter.isEnabled()) {

            return;
        }

        if (scanState) {
            // No filters are given, so every advertising device is reported and the address check
            // happens in the callback.
            scanner.startScan(new ArrayList<>(), scanSettings, scanCallback);
        }
        else {
            scanner.stopScan(scanCallback);
        }

    }

    public static class DialogScanCallback extends ScanCallback {
        public final WeakReference<ActivityBluetoothSmartSearchDialog> dialogRef;

        public DialogScanCallback(ActivityBluetoothSmartSearchDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice newdev = result.getDevice();
            ActivityBluetoothSmartSearchDialog dialog = dialogRef.get();
            // Ignores results once the activity is gone or closing, so it cannot finish twice.
            if (dialog == null || dialog.destroyed || dialog.isFinishing())
                return;
            // The requested device is in range: notify and close with success
            if (newdev.getAddress().equals(getMacAddress(dialog))) {
                // Notifies listeners on the application's event bus before returning success to
                // the caller.
                Aplicacion.instance.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));
                dialog.setResult(Activity.RESULT_OK);
                dialog.finish();
            }
        }

    }

    /**
     * Static accessor through which DialogScanCallback reads the requested address.
     */
    public static String getMacAddress(ActivityBluetoothSmartSearchDialog context) {
        return context.macAddress;
    }
}
