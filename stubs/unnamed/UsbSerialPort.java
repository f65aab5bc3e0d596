// USB serial (usb-serial-for-android, not served): plain stand-in for a USB serial device port.
package unnamed;

import java.io.IOException;

/**
 * One serial port of a USB device: opened, set to a line setting (baud rate, data bits, stop bits,
 * parity), read with a timeout and closed.
 */
public interface UsbSerialPort {

    void open() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Reads into dest, waiting at most timeoutMillis; returns the bytes read (0 on timeout). */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
