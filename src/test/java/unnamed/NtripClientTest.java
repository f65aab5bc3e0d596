/*
 * Runs a one-connection NTRIP caster on a loopback socket, points the profile's NTRIP settings at
 * it, starts the client, and collects what the client hands to its output handler. The caster
 * thread records the request headers, replies with an ICY 200 line, sends a short run of
 * correction bytes, and keeps the socket open for a second. The test then checks the request line
 * and the Basic authorization header. It also checks that the bytes arrive exactly once and
 * unchanged.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RTK corrections from an NTRIP caster on this machine reach the external GPS's output handler. */
@RunWith(RobolectricTestRunner.class)
public class NtripClientTest {

    @Test
    public void correctionBytesFromTheMountPointReachTheGps() throws Exception {
        byte[] rtcm = {(byte) 0xD3, 0x00, 0x13, 0x3E, (byte) 0xD0, 0x00, 0x03};
        // Port 0 picks a free port. A backlog of 1 is enough because only the client connects.
        try (ServerSocket caster = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<String> request = new ArrayList<>();
            Thread serve = new Thread(() -> {
                try (Socket s = caster.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Collects header lines up to the blank line that ends the request.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) request.add(line);
                    OutputStream out = s.getOutputStream();
                    out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    // The pause puts the payload in a later write than the reply line.
                    Thread.sleep(300);
                    out.write(rtcm);
                    out.flush();
                    // Keeping the socket open gives the client time to read the payload before the
                    // connection closes.
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
            });
            serve.start();
            ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit()
                    .putString("ntrip_server", "127.0.0.1").putString("ntrip_port", String.valueOf(caster.getLocalPort()))
                    .putString("ntrip_mount", "MADRID1").putString("ntrip_user", "rover").putString("ntrip_pass", "secret").commit();

            List<byte[]> toGps = new ArrayList<>();
            NtripClient ntrip = new NtripClient();
            ntrip.setOutHandler(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only messages with what 101 are kept as data for the GPS; all others are
                    // ignored.
                    if (msg.what == 101) toGps.add((byte[]) msg.obj);
                }
            });
            ntrip.start();
            // Up to 800 rounds of 25 ms, about 20 s in all, idling the main looper so the handler
            // receives its messages.
            for (int i = 0; i < 800 && toGps.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            ntrip.stop();
            assertEquals("GET /MADRID1 HTTP/1.0", request.get(0));
            assertTrue(request.toString(), request.contains("Authorization: Basic cm92ZXI6c2VjcmV0"));
            // Exactly one chunk: the bytes arrive together and nothing else is forwarded.
            assertEquals(1, toGps.size());
            assertArrayEquals(rtcm, toGps.get(0));
        }
    }
}
