/*
 * Opens a serial port on an attached USB device and keeps one shared instance of the link through
 * getInstance. connect scans the attached devices. For the first device without permission it
 * registers permissionReceiver and asks the system, and that receiver calls connect again once
 * permission is granted. Otherwise it opens the first port that accepts the saved serial settings
 * and registers detachReceiver to close the port when that device is unplugged. Results and
 * failures reach the Handler given to connect as numbered empty messages.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class UsbSerialManager {
    public static final String TAG = "oruxmaps--" + UsbSerialManager.class.getSimpleName() + "->";
    public static UsbSerialManager instance;
    public final Aplicacion app = Aplicacion.instance;
    /**
     * True from the permission request until the reply arrives. While it is true, connect does not
     * scan again.
     */
    public boolean permissionPending;
    public UsbManager usbManager;
    public Handler handler;
    /**
     * True while a port is open or a permission request is pending. disconnect clears it, which
     * makes a later permission reply do nothing.
     */
    public boolean connected;
    public SerialLineReader port;
    public UsbDevice device;
    public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs under the same lock as connect and disconnect. The receiver unregisters itself
            // at once, so it handles one reply per request.
            if ("com.android.example.USB_PERMISSION".equals(intent.getAction())) {
                synchronized (UsbSerialManager.this) {
                    app.unregisterReceiver(permissionReceiver);
                    permissionPending = false;
                    // A disconnect that happened while waiting cleared connected, so the reply is
                    // ignored.
                    if (!connected) return;
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // With permission now granted, connect scans again and can open the
                        // device. If it fails, message 14935027 is posted.
                        if (!connect(handler)) {
                            connected = false;
                            if (handler != null) handler.sendEmptyMessage(14935027);
                        }
                    } else { // permission denied
                        Log.d(TAG, "permission denied for device " + dev);
                        connected = false;
                        if (handler != null) handler.sendEmptyMessage(14893875);
                    }
                }
            }
        }
    };

    public final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(intent.getAction())) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only our own port is closed, and only its detach is handled.
                String devStr = dev.getDeviceName();
                if (device != null && port!=null && device.getDeviceName().equals(devStr)) {
                    port.close();
                    port = null;
                    device = null;
                    if (handler != null) handler.sendEmptyMessage(14935011);
                    AlertSoundManager.playSound(null);
                }
            }
        }
    };

    /**
     * Creates the instance on first use; later calls return the same object.
     */
    public static UsbSerialManager getInstance(){
        if (instance==null) instance = new UsbSerialManager();
        return instance;
    }

    public final void requestPermission(Context context, UsbManager manager, UsbDevice device) {
        // The mutable flag lets the system add the device and grant extras; newer Android versions
        // require a mutability flag on PendingIntents.
        PendingIntent mPermissionIntent =
                PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(context.getPackageName()),
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and higher require an explicit export flag
            context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(permissionReceiver, filter);
        }
        manager.requestPermission(device, mPermissionIntent);
    }

    /**
     * Returns the baud rate, data bits, stop bits and parity in that order, defaulting to 4800, 8,
     * 1 and 0. This is the same order SerialLineReader.open takes them in.
     */
    public final int[] readSerialSettings() {
        SharedPreferences settings = ProfileUtils.getProfilePrefs(app.settings.profileName);
        int[] bbps = new int[4];
        bbps[0] = PreferenceUtils.getInt(settings, "usb_bauds", 4800);
        bbps[1] = PreferenceUtils.getInt(settings, "usb_nbits", 8);
        bbps[2] = PreferenceUtils.getInt(settings, "usb_stop", 1);
        bbps[3] = PreferenceUtils.getInt(settings, "usb_parity", 0);
        return bbps;
    }

    public final boolean isOpen() {
        return port != null;
    }

    /**
     * Unregistering can throw when connected was set only for a pending permission and no detach
     * receiver exists. That exception is ignored so the port and fields are still cleared.
     */
    public synchronized void disconnect() {
        try {
            if (connected) {
                app.unregisterReceiver(detachReceiver);
            }
        } catch (Exception ignored) {
        }
        connected = false;
        if (port != null) port.close();
        port = null;
        device = null;
        handler = null;
    }

    /**
     * Returns true when a port was opened or a permission request is pending, and false when no
     * device gave a usable port. The handler is kept before the pending check so a later
     * permission reply reports to it.
     */
    public synchronized boolean connect(Handler handler) {
        this.handler = handler;
        if (!permissionPending) {
            if (isOpen()) disconnect();
            this.handler = handler;
            int[] bbs = readSerialSettings();
            usbManager = (UsbManager) Aplicacion.instance.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
            Collection<UsbDevice> deviceList = deviceMap.values();
            connected = false;
            for (UsbDevice d : deviceList) {
                // Stops at the first device without permission. True is returned for now, and the
                // real open happens when the permission reply calls connect again.
                if (!usbManager.hasPermission(d)) {
                    permissionPending = true;
                    requestPermission(app, usbManager, d);
                    connected = true;
                    break;
                }
                try {
                    List<UsbSerialPort> availableDrivers = UsbSerialProber.findPorts(usbManager, d);
                    if (availableDrivers.isEmpty()) {
                        Log.d(TAG, "  - No UsbSerialDriver available.");
                    } else {
                        // Tries each port the prober finds until one opens. Only then are the
                        // device, the port and the detach receiver recorded.
                        for (UsbSerialPort driver : availableDrivers) {
                            SerialLineReader portr = new SerialLineReader();
                            if (portr.open(driver, this.handler, bbs[0], bbs[1], bbs[2], bbs[3])) {
                                this.device = d;
                                this.port = portr;
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                                app.registerReceiver(detachReceiver, filter);
                                connected = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error setting usb interface");
                }
                // Stops scanning devices after the first one that gives an open port.
                if (connected) break;
            }

        } else {
            connected = true; //permission is pending
        }
        return connected;
    }

}
