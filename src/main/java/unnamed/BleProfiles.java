/*
 * Maps Bluetooth GATT profiles to service and characteristic UUIDs and turns each characteristic
 * change into an Android Handler message. Each profile's onCharacteristicChanged checks the UUID
 * against its own fields first, then against batteryLevelUuid, and ignores any other UUID. Data
 * goes out as what 8882, with the value bytes as obj and their length in arg1; the battery level
 * goes out as what 8887, with the level in arg1 and no obj. sendToTarget hands the message to the
 * handler's own looper thread.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import java.util.UUID;

public abstract class BleProfiles {

    public static UUID getBatteryLevelUuid() {
        return batteryLevelUuid;
    }

    public static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Contract for a profile: the service UUIDs and characteristic UUIDs it uses, and the decoding
     * of a changed characteristic into handler messages.
     */
    public interface GattProfile {
        UUID[] getServiceUuids();
        /**
         * None of the four profiles lists batteryLevelUuid here, even though each one handles it
         * in onCharacteristicChanged.
         */
        UUID[] getCharacteristic();
        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, Handler handler);
    }
    public static class HeartRateProfile implements GattProfile {

        /**
         * Every profile instance holds its own UUID fields, and both getters build a fresh array
         * on each call, so a caller may change the returned array.
         */
        public final UUID serviceUuid = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        public final UUID measurementUuid = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
        @Override
        public UUID[] getServiceUuids() { return new UUID[]{serviceUuid}; }
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, Handler handler) {
            if (measurementUuid.equals(characteristic.getUuid())) {
                // The value is read at offset 1, as 16-bit when bit 0 of the flags byte (offset 0)
                // is set and as 8-bit otherwise.
                int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                int format = ((flags & 0x01) != 0)?BluetoothGattCharacteristic.FORMAT_UINT16:BluetoothGattCharacteristic.FORMAT_UINT8;
                // hr is always sent as four big-endian bytes, so an 8882 message from this profile
                // always has arg1 4. For example, a 16-bit reading of 300 becomes {0, 0, 1, 44}.
                int hr = characteristic.getIntValue(format, 1);
                byte[] result = toBytes(hr);
                // arg2 is 0 here; NordicUartProfile uses arg2 values 1 to 4 under the same what
                // code.
                handler.obtainMessage(8882, result.length, 0, result).sendToTarget();
            } else if (getBatteryLevelUuid().equals(characteristic.getUuid())) {
                // The battery level is the unsigned byte at offset 0, so it ranges from 0 to 255
                // and travels in arg1.
                int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handler.obtainMessage(8887, batteryLevel, 0, null).sendToTarget();
            }
        }
        /**
         * Encodes all 32 bits with the most significant byte first; 72 becomes {0, 0, 0, 72}.
         */
        public final byte[] toBytes(int i ) {
            return new byte[] {
                    (byte) (i >> 24),
                    (byte) (i >> 16),
                    (byte) (i >> 8),
                    (byte) i
            };
        }
        @Override
        public UUID[] getCharacteristic() {
            return new UUID[]{ measurementUuid };
        }
    }
    public static class CyclingSpeedCadenceProfile implements GattProfile {

        public final UUID serviceUuid = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
        public final UUID measurementUuid = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");
        @Override
        public UUID[] getServiceUuids() { return new UUID[]{serviceUuid}; }
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, Handler handler) {
            if (measurementUuid.equals(characteristic.getUuid())) {
                // The raw value bytes are forwarded without parsing, and arg2 stays 0.
                byte[] data = characteristic.getValue();
                handler.obtainMessage(8882, data.length, 0, data).sendToTarget();
            } else if (getBatteryLevelUuid().equals(characteristic.getUuid())) {
                int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handler.obtainMessage(8887, batteryLevel, 0, null).sendToTarget();
            }
        }
        @Override
        public UUID[] getCharacteristic() {
            return new UUID[]{ measurementUuid };
        }
    }
    public static class CyclingPowerProfile implements GattProfile {

        public final UUID serviceUuid = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
        public final UUID measurementUuid = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");
        @Override
        public UUID[] getServiceUuids() { return new UUID[]{serviceUuid}; }
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, Handler handler) {
            if (measurementUuid.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                // A null or empty value sends no message at all.
                if (data != null && data.length > 0) {
                    handler.obtainMessage(8882, data.length, 0, data).sendToTarget();
                }
            } else if (getBatteryLevelUuid().equals(characteristic.getUuid())) {
                int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handler.obtainMessage(8887, batteryLevel, 0, null).sendToTarget();
            }
        }
        @Override
        public UUID[] getCharacteristic() {
            return new UUID[]{ measurementUuid };
        }
    }
    public static class NordicUartProfile implements GattProfile {

        public final UUID serviceUuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
        public final UUID controlUuid = UUID.fromString("6a800001-b5a3-f393-e0a9-e50e24dcca9e");
        public final UUID ackUuid = UUID.fromString("EBE0CCB0-7A0A-4B0C-8A1A-6FF2997DA3A6");
        public final UUID statusUuid = UUID.fromString("6a80b280-b5a3-f393-e0a9-e50e24dcca9e");
        public final UUID txUuid = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
        public final UUID rxUuid = UUID.fromString("6E400005-B5A3-F393-E0A9-E50E24DCCA9E");
        public final UUID dataUuid = UUID.fromString("ebe0ccc1-7a0a-4b0c-8a1a-6ff2997da3a6");
        @Override
        public UUID[] getServiceUuids() { return new UUID[]{ serviceUuid,controlUuid,ackUuid }; }
        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, Handler handler) {
            // All four data characteristics share what 8882 and are told apart by arg2: 1 for
            // txUuid, 2 for statusUuid, 3 for rxUuid and 4 for dataUuid. Their value bytes are
            // passed through unparsed.
            if (txUuid.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                handler.obtainMessage(8882, data.length, 1, data).sendToTarget();
            } else if (statusUuid.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                handler.obtainMessage(8882, data.length, 2, data).sendToTarget();
            } else if (rxUuid.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                handler.obtainMessage(8882, data.length, 3, data).sendToTarget();
            } else if (dataUuid.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                handler.obtainMessage(8882, data.length, 4, data).sendToTarget();
            } else if (getBatteryLevelUuid().equals(characteristic.getUuid())) {
                int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handler.obtainMessage(8887, batteryLevel, 0, null).sendToTarget();
            }
        }
        @Override
        public UUID[] getCharacteristic() {
            // The order of this array differs from the arg2 numbering in onCharacteristicChanged,
            // so an index into it cannot stand in for arg2.
            return new UUID[]{ rxUuid, txUuid, statusUuid, dataUuid };
        }
    }
}
