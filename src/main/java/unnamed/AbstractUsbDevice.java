/*
 * Base for USB serial ports that keeps the device, its open connection and two 16384-byte buffers,
 * one for reads and one for writes, each paired with its own lock object.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public abstract class AbstractUsbDevice implements UsbSerialPort {

    public final Object mReadBufferLock = new Object();
    public final Object mWriteBufferLock = new Object();
    public final UsbDevice device;
    public final UsbDeviceConnection connection;
    public byte[] mReadBuffer;
    public byte[] mWriteBuffer;

    public AbstractUsbDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
        mReadBuffer = new byte[16384];
        mWriteBuffer = new byte[16384];
    }

}
