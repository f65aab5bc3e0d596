/*
 * Links to one BLE sensor over GATT and turns its connection changes and readings into handler
 * messages. write() first runs stop(), then opens a new link whose events all go to the one shared
 * callback. The callback skips events from any gatt other than the current one. After connecting
 * it discovers services, subscribe() queues the notification switches and a battery read in
 * pending, and next() issues them one by one as each completes. Notified values and the battery
 * read both go through profile.onCharacteristicChanged.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Bluetooth LE link to one sensor. write(address) connects; after service discovery the
 * notifications of the profile's characteristics (and the battery level) are switched on, and each
 * value goes through the profile to the handler. Messages as BluetoothConnectionState: 8881 state
 * (arg1 9991 none, 9992 connecting, 9993 connected), 8882/8887 from the profile, 8884 device name
 * with the prefix "BT_LE" (the readers pick their LE parser by it),
 * 8885 connection failed, 8886 connection lost.
 */
public class BluetoothConnection implements Channel {
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    public final Context context;
    public final Handler handler;
    public final BleProfiles.GattProfile profile;
    /**
     * Volatile because getState reads it without the lock while GATT callbacks write it.
     */
    public volatile int state = 9991;
    public BluetoothGatt gatt;
    /**
     * Decides on disconnect between 8886 (a link that was up was lost) and 8885 (it never came
     * up).
     */
    public boolean wasConnected;
    /**
     * GATT allows one descriptor write or read at a time; the rest wait here.
     */
    public final ArrayDeque<Object> pending = new ArrayDeque<>();

    public BluetoothConnection(Context context, Handler handler, BleProfiles.GattProfile profile) {
        this.context = context;
        this.handler = handler;
        this.profile = profile;
    }

    @Override
    public int getState() {
        return state;
    }

    public final void setState(int newState) {
        state = newState;
        handler.obtainMessage(8881, newState, -1).sendToTarget();
    }

    /**
     * Connects to the device with this address, closing any link already open.
     */
    @Override
    public synchronized void write(String address) {
        // Closes and nulls the old gatt first, so its late callbacks fail the g != gatt check.
        stop();
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            wasConnected = false;
            setState(9992);
            gatt = device.connectGatt(context, false, callback);
        } catch (Exception e) {
            setState(9991);
            handler.obtainMessage(8885).sendToTarget();
        }
    }

    @Override
    public synchronized void stop() {
        BluetoothGatt g = gatt;
        // The field is nulled before disconnecting, so the callbacks this disconnect raises are
        // ignored.
        gatt = null;
        // Ops left from the old link must not be issued on the next one.
        pending.clear();
        if (g != null) {
            try {
                g.disconnect();
                g.close();
            } catch (SecurityException ignored) {
            }
        }
        // Posts 8881 only on a real change, so repeated stop() calls send nothing.
        if (state != 9991) setState(9991);
    }

    public final synchronized void next(BluetoothGatt g) {
        Object op = pending.poll();
        // An empty queue ends the chain; subscribe only queues descriptors and characteristics.
        if (op == null) return;
        try {
            if (op instanceof BluetoothGattDescriptor) g.writeDescriptor((BluetoothGattDescriptor) op);
            else g.readCharacteristic((BluetoothGattCharacteristic) op);
        } catch (SecurityException ignored) {
        }
    }

    public final synchronized void subscribe(BluetoothGatt g) {
        // A second discovery would otherwise queue every op twice.
        pending.clear();
        for (UUID serviceUuid : profile.getServiceUuids()) {
            BluetoothGattService service = g.getService(serviceUuid);
            if (service == null) continue;
            // Each characteristic UUID of the profile is looked for in every service of the
            // profile; absent ones are skipped.
            for (UUID uuid : profile.getCharacteristic()) {
                BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                if (c == null) continue;
                // Switches on local delivery; the descriptor write below tells the device to send.
                // A characteristic with no config descriptor queues nothing.
                g.setCharacteristicNotification(c, true);
                BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
                if (d != null) {
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    pending.add(d);
                }
            }
        }
        BluetoothGattService battery = g.getService(BATTERY_SERVICE);
        if (battery != null) {
            BluetoothGattCharacteristic level = battery.getCharacteristic(BleProfiles.getBatteryLevelUuid());
            // Queued after all descriptor writes, so the battery level is read last.
            if (level != null) pending.add(level);
        }
        // Starts the chain; onDescriptorWrite and onCharacteristicRead carry it on.
        next(g);
    }

    public final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Events from a link replaced or closed by stop() are dropped.
            if (g != gatt) return;
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    wasConnected = true;
                    setState(9993);
                    handler.obtainMessage(8884, "BT_LE" + g.getDevice().getName()).sendToTarget();
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    setState(9991);
                    handler.obtainMessage(wasConnected ? 8886 : 8885).sendToTarget();
                }
            } catch (SecurityException e) {
                setState(9991);
                handler.obtainMessage(8885).sendToTarget();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // On a failed discovery nothing is subscribed and no data arrives.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    subscribe(g);
                } catch (SecurityException ignored) {
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Moves on whatever the status, so one failed write does not stall the queue.
            next(g);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The battery value is parsed like a notification; next() runs even if the read
            // failed.
            if (status == BluetoothGatt.GATT_SUCCESS) profile.onCharacteristicChanged(characteristic, handler);
            next(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            profile.onCharacteristicChanged(characteristic, handler);
        }
    };
}
