/*
 * Beacon device that adds temperature, voltage and pressure readings taken from fixed byte pairs
 * of the advertising record.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

public class BluetoothBeaconDevice extends BeaconDeviceBase {
	public BluetoothBeaconDevice(BluetoothDevice device, byte model) {
		super(device, model);
	}
	@Override
	public void parseRecord(int rssi, String name, byte[] record, byte[] record2) {
		// Records shorter than these sizes are ignored entirely, including the base parsing.
		if (record == null || record.length < 17 || record2 == null || record2.length < 29)
			return;
		super.parseRecord(rssi, name, record, record2);
		
		temperature = convertValue(combineBytes(record[9], record[10])/10d);
		voltage = combineBytes(record[11], record[12]) / 10d;
		pressure = combineBytes(record[13], record[14]) / 10d;
	}
}
