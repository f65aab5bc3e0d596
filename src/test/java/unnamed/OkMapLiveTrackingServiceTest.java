/*
 * Starts OkMap tracking against a one-line listener on a loopback port set in the profile. A fix
 * is posted on the event bus, and the main looper is advanced past the one-minute send. The line
 * the listener receives must match the expected line. Stopping the service must clear the active
 * flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OkMap live tracking sends the GPS position to the OkMap host and port of the settings (a listener on this machine). */
@RunWith(RobolectricTestRunner.class)
public class OkMapLiveTrackingServiceTest {

    @Test
    public void positionIsSentToTheConfiguredHost() throws Exception {
        Aplicacion app = Aplicacion.instance;
        try (ServerSocket okmap = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A one-element array lets the listener thread's lambda hand the line back.
            String[] line = new String[1];
            Thread serve = new Thread(() -> {
                try (Socket s = okmap.accept()) {
                    line[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                } catch (Exception ignored) {
                }
            });
            serve.start();
            ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putString("okmap_url", "127.0.0.1")
                    .putString("okmap_puerto", String.valueOf(okmap.getLocalPort())).putString("okmap_user", "boat1").commit();

            // startService reports success, and the settings flag must be set.
            assertTrue(app.tracker.startService(TrackerService.TrackerType.OKMAPTRACKING));
            assertTrue(app.settings.okMapTrackingActive);
            Location fix = new Location("gps");
            fix.setLatitude(40.5);
            fix.setLongitude(-3.25);
            fix.setTime(1_700_000_000_000L);
            app.eventBus.post(new LocationEvent(fix, 0, 0, 0));
            // the next send, one minute later
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
            // Waits up to ten seconds for the listener thread to read its line and finish.
            serve.join(10000);
            // User, fix time in ms, then latitude and longitude to six decimals, followed by the
            // remaining fields as the service writes them for this fix.
            assertEquals("boat1,1700000000000,40.500000,-3.250000,0.0,0.0,0,-65536,3", line[0]);

            app.tracker.stopService(TrackerService.TrackerType.OKMAPTRACKING);
            assertFalse(app.settings.okMapTrackingActive);
        }
    }
}
