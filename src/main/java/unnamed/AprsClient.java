/*
 * Keeps one background socket connection to an APRS server and turns each received line into a
 * PacketEvent on the application event bus. connect stores the login line and "host:port" address,
 * and startWorker replaces any running worker with one that connects, discards the first server
 * line, sends the login line, then reads lines until cancelled. setLoginLine and setPendingLine
 * only raise flags that the read loop acts on after the next received line. Any failure posts an
 * error, alerts the user and schedules reconnect after 20 seconds on the main looper, and
 * reconnect only acts while running is still true.
 */
package unnamed;

import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class AprsClient {
    public final Aplicacion app = Aplicacion.instance;
    /**
     * Bound to the main looper so the delayed reconnect in onConnectionLost runs on the UI thread.
     */
    public final Handler uiHandler = new Handler(Aplicacion.instance.getMainLooper());

    public abstract static class InstanceHolder {
        public static final AprsClient instance = new AprsClient();

        public static AprsClient get() {
            return instance;
        }
    }

    public static AprsClient getInstance() {
        return InstanceHolder.get();
    }
    /**
     * The only live reader thread; each startWorker cancels the previous one before replacing it.
     */
    public CancelableTask worker;
    public boolean running;
    /**
     * Set by setLoginLine; the read loop resends loginLine after its next received line, then
     * clears it.
     */
    public boolean parseEnabled;
    /**
     * Set by setPendingLine; the read loop sends pendingLine once after its next received line,
     * and only when that line is non-null.
     */
    public boolean loginPending;
    public String loginLine;
    public String serverAddress;
    public String pendingLine;

    public final void connect(String line, String server) {
        loginLine = line;
        serverAddress = server;
        // Clearing this keeps a line queued for an earlier session from being sent on the new
        // connection.
        pendingLine = null;
        startWorker();
    }

    public final void startWorker() {
        if (worker != null) {
            worker.cancel();
        }
        worker = new CancelableTask() {
            @Override
            public void run() {
                PrintWriter pw = null;
                BufferedReader br = null;

                try (Socket socket = new Socket()) {

                    // server address is "host:port"
                    String[] parts = serverAddress.split(":");
                    String host = parts[0];
                    // For "server:14580" this gives host "server" and port 14580; a missing colon
                    // or a non-numeric port throws, which takes the catch path and schedules a
                    // reconnect.
                    int port = Integer.valueOf(parts[1]);

                    socket.connect(new InetSocketAddress(host, port), 10000);

                    InputStream ins = socket.getInputStream();
                    br = new BufferedReader(new InputStreamReader(ins));
                    pw = null;

                    // The first line from the server is read and discarded before the login line
                    // is written.
                    br.readLine();

                    OutputStream os = socket.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os);

                    pw = new PrintWriter(osw);

                    pw.println(loginLine);
                    pw.flush();

                    while (!cancelled) {
                        String line = br.readLine();

                        // A null line means the server closed the stream; unless this worker was
                        // cancelled, that counts as a failure so the catch path retries.
                        if (line == null) {
                            if (cancelled) break;
                            throw new IOException("Stream closed");
                        }

                        // Lines keep being read while running is false, but they are dropped.
                        if (running) {
                            handleLine(line, line.length());
                        }

                        if (parseEnabled && loginLine != null) {
                            pw.println(loginLine);
                            pw.flush();
                            parseEnabled = false;
                        }

                        if (loginPending && pendingLine != null) {
                            pw.println(pendingLine);
                            pw.flush();
                            loginPending = false;
                        }
                    }
                } catch (Exception e) {
                    // Reuses the AIS error text with "AIS" replaced by "APRS".
                    app.postErrorMessage(app.getString(R.string.error_ais).replace("AIS", "APRS"), 1, 3);

                    onConnectionLost();

                } finally {

                    // The socket itself is closed by try-with-resources; this block closes the
                    // reader and writer wrapped around its streams.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception e) {
                        }
                    }
                    if (pw != null) {
                        try {
                            pw.close();
                        } catch (Exception e) {
                        }
                    }

                }
            }
        };
        worker.start();
    }

    public final void stopWorker() {
        if (worker != null) worker.cancel();
        worker = null;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Because this checks running, calling stop() before the 20-second delay ends cancels the
     * pending retry.
     */
    public final void reconnect() {
        if (running) {
            connect(loginLine, serverAddress);
        }
    }

    public void stop() {
        stopWorker();
        running = false;
    }

    /**
     * Does nothing if already running; otherwise it starts a connection and marks the client as
     * running.
     */
    public void start2(String line, String server) {
        if (!running) {
            connect(line, server);
            running = true;
        }
    }

    public void setLoginLine(String line) {
        loginLine = line;
        parseEnabled = true;
    }

    public void setPendingLine(String line) {
        pendingLine = line;
        loginPending = true;
    }

    public final void onConnectionLost() {
        AlertSoundManager.playSound(app.settings.appRingtone);

        app.showToastResourceOnMain(R.string.con_lost_plus, 1, 2);

        AprsClient client = this;

        // After 20000 ms, reconnect starts a new worker, which replaces this one.
        uiHandler.postDelayed(() -> client.reconnect(), 20000L);
    }

    public final void handleLine(String v, int receivedBytes) {
        // Empty lines and lines starting with '#' are skipped, and parse errors or null results
        // are dropped without notice.
        if (!v.isEmpty()) {
            // lines starting with '#' are server comments
            if (v.charAt(0) != '#') {
                try {
                    AprsPacket route = AprsPacketParser.parseFrame(v);

                    if (route != null) {
                        PacketEvent event = new PacketEvent(route, false);
                        Aplicacion.instance.eventBus.post(event);
                    }

                } catch (Exception e) {
                }

            }
        }
    }
}
