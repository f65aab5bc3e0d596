package unnamed;

import android.location.Location;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Sends positions to a live-tracking server over TCP (host, port), one text line per position:
 * user, time (ms), latitude, longitude, altitude, speed, bearing, and the track's colour and
 * width. The connection is opened on the first send and again after a failure.
 */
public class OkMapTracker {
    public final String host;
    public final String user;
    public final int port;
    public final int color;
    public final int width;
    private Socket socket;
    private Writer writer;

    public OkMapTracker(String host, String user, int port, int color, int width) {
        this.host = host;
        this.user = user;
        this.port = port;
        this.color = color;
        this.width = width;
    }

    public String format(Location loc) {
        return String.format(Locale.US, "%s,%d,%.6f,%.6f,%.1f,%.1f,%.0f,%d,%d\n", user, loc.getTime(), loc.getLatitude(),
                loc.getLongitude(), loc.getAltitude(), loc.getSpeed(), loc.getBearing(), color, width);
    }

    /** Returns whether the line went out; a failure closes the connection. */
    public synchronized boolean send(Location loc) {
        try {
            if (writer == null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 15000);
                writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            }
            writer.write(format(loc));
            writer.flush();
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    public synchronized void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        writer = null;
    }
}
