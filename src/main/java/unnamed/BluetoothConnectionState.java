package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Classic Bluetooth serial (SPP) link to one device, such as an external GPS. write(address)
 * connects; data read is posted to the handler line by line (STRING) or in chunks (ARRAYBYTE).
 * Messages: 8881 state changed (arg1: 9991 none, 9992 connecting, 9993 connected), 8882 data read
 * (arg1 length, obj data), 8883 data written, 8884 device name (obj), 8885 connection failed,
 * 8886 connection lost.
 */
public class BluetoothConnectionState implements Channel {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final AtomicInteger connections = new AtomicInteger();
    public static volatile int currentState = 9991;

    public final Handler handler;
    public final Channel.PayloadType payloadType;
    public volatile int state = 9991;
    public volatile BluetoothSocket socket;
    public volatile OutputStream output;
    public Thread worker;
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "BluetoothSerialWrite"));

    public BluetoothConnectionState(Handler handler, Channel.PayloadType payloadType) {
        this.handler = handler;
        this.payloadType = payloadType;
    }

    /**
     * 0: Bluetooth is on; 1: the device has no Bluetooth; 2: Bluetooth is off.
     */
    public static int getAdapterState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return 1;
        return adapter.isEnabled() ? 0 : 2;
    }

    public static int connectedCount() {
        return connections.get();
    }

    public static int getCurrentState() {
        return currentState;
    }

    @Override
    public int getState() {
        return state;
    }

    public final synchronized void setState(int newState) {
        if (state == 9993 && newState != 9993) connections.decrementAndGet();
        if (state != 9993 && newState == 9993) connections.incrementAndGet();
        state = newState;
        currentState = newState;
        handler.obtainMessage(8881, newState, -1).sendToTarget();
    }

    /**
     * Connects to the device with this address, closing any link already open.
     */
    @Override
    public void write(String address) {
        connect(address);
    }

    public synchronized void connect(final String address) {
        stop();
        setState(9992);
        worker = new Thread(() -> run(address), "BluetoothSerial");
        worker.start();
    }

    public final void run(String address) {
        BluetoothSocket s;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(address);
            adapter.cancelDiscovery();
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket = s;
            s.connect();
            synchronized (this) {
                if (worker != Thread.currentThread()) return;
                output = s.getOutputStream();
                handler.obtainMessage(8884, device.getName()).sendToTarget();
                setState(9993);
            }
        } catch (Exception e) {
            closeAndReport(8885);
            return;
        }
        try {
            InputStream in = s.getInputStream();
            if (payloadType == Channel.PayloadType.STRING) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    handler.obtainMessage(8882, line.length(), -1, line).sendToTarget();
                }
            } else {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    handler.obtainMessage(8882, n, -1, Arrays.copyOf(buffer, n)).sendToTarget();
                }
            }
        } catch (IOException ignored) {
        }
        // Reached on a read error or end of stream; after stop() the state is already 9991.
        closeAndReport(8886);
    }

    /** Closes this worker's connection and reports the loss once; a worker replaced meanwhile does nothing. */
    private synchronized void closeAndReport(int message) {
        if (worker != Thread.currentThread()) return;
        closeSocket();
        if (state != 9991) {
            setState(9991);
            handler.obtainMessage(message).sendToTarget();
        }
    }

    /**
     * Sends the bytes on a worker thread; 8883 follows once they are written.
     */
    public void sendBytes(final byte[] data) {
        final OutputStream out = output;
        if (out == null) return;
        writer.execute(() -> {
            try {
                out.write(data);
                out.flush();
                handler.obtainMessage(8883, data.length, -1, data).sendToTarget();
            } catch (IOException e) {
                handler.obtainMessage(8883, -1, -1, data).sendToTarget();
            }
        });
    }

    public final void closeSocket() {
        BluetoothSocket s = socket;
        socket = null;
        output = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (state != 9991) setState(9991);
        closeSocket();
        worker = null;
    }
}
