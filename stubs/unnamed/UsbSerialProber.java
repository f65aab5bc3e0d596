// USB serial (usb-serial-for-android, not served): plain stand-in for the driver prober of the USB host.
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Collections;
import java.util.List;

/**
 * Finds the serial ports a USB device offers. The stand-in carries no device drivers, so no
 * device offers a port.
 */
public final class UsbSerialProber {

    public static List<UsbSerialPort> findPorts(UsbManager manager, UsbDevice device) {
        return Collections.emptyList();
    }
}
