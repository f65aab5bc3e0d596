// USB serial (usb-serial-for-android, not served): small working replacement for its input loop.
package unnamed;

import java.io.IOException;

/**
 * Reads a serial port until stopped and hands each chunk to the listener; a read error ends the
 * loop and is reported through onRunnerStopped.
 */
public class SerialInputRunner implements Runnable {

    public interface Listener {
        void onDataReceived(byte[] data);

        void onRunnerStopped(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private volatile boolean running = true;

    public SerialInputRunner(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int n = port.read(buffer, 200);
                if (n > 0) {
                    byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    listener.onDataReceived(data);
                }
            }
        } catch (IOException e) {
            running = false;
            listener.onRunnerStopped(e);
        }
    }
}
