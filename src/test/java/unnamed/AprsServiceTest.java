/*
 * Runs a one-connection fake APRS-IS server on a free loopback port in a background thread, points
 * the profile's APRS settings at it, starts the APRS tracker service and checks both the login
 * line the app sends and the station parsed from the single packet served. The server thread and
 * the test share only the one-slot login array. After serving, the thread holds the socket open so
 * the client stays connected while the test polls. Stopping the service must clear the active flag
 * and empty the station map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** APRS from an APRS-IS server on this machine (address from the settings): the app logs in and the stations heard appear on the map layer. */
@RunWith(RobolectricTestRunner.class)
public class AprsServiceTest {

    @Test
    public void logsInAndShowsTheStationsHeard() throws Exception {
        Aplicacion app = Aplicacion.instance;
        // Port 0 lets the system pick a free port; the backlog of 1 is enough for the single
        // client.
        try (ServerSocket aprsIs = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A one-element array so the server lambda can hand the login line back to the test
            // thread.
            String[] login = new String[1];
            Thread serve = new Thread(() -> {
                try (Socket s = aprsIs.accept()) {
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    out.println("# aprsc 2.1.14");
                    // The client's first line after the banner is taken as its login.
                    login[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    out.println("# logresp EA4ABC verified");
                    // The position is in degrees and minutes: 4903.50N is 49 + 3.50/60 = 49.0583
                    // and 07201.75W is -(72 + 1.75/60) = -72.0292, the values checked below.
                    out.println("N0CALL-9>APRS,WIDE1-1,TCPIP*:!4903.50N/07201.75W>088/036 on the road");
                    // Keeps the connection open so the client does not see the stream end before
                    // the station is checked.
                    Thread.sleep(2000);
                } catch (Exception ignored) {
                }
            });
            serve.start();
            // commit() writes synchronously, so the settings loader that follows reads the new
            // values.
            ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putBoolean("aprs_on", true)
                    .putString("aprs_ip", "127.0.0.1:" + aprsIs.getLocalPort()).putString("aprs_user", "EA4ABC")
                    .putString("aprs_pass", "12345").putString("aprs_filter", "r/40.4/-3.7/50").commit();
            // Copies the profile's values into app.settings; without it the service would start
            // with the old address.
            new SettingsLoader().loadSensorSettings(ProfileUtils.getProfilePrefs(app.settings.profileName));

            // what the map's APRS button does
            assertTrue(app.tracker.startService(TrackerService.TrackerType.APRS, false));
            assertTrue(app.settings.aprsActive);
            AprsService aprs = AprsService.getInstance();
            // Up to 800 × 25 ms, about 20 s; idling the main looper runs the work the service
            // posts there.
            for (int i = 0; i < 800 && aprs.getStationMap().isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals("user EA4ABC pass 12345 vers OruxMaps 4.0.0 filter r/40.4/-3.7/50", login[0]);
            AprsService.StationMarker station = (AprsService.StationMarker) aprs.getStationMap().get("N0CALL-9");
            assertEquals(49.0583, station.latitude, 1e-3);
            assertEquals(-72.0292, station.longitude, 1e-3);

            app.tracker.stopService(TrackerService.TrackerType.APRS);
            assertFalse(app.settings.aprsActive);
            assertTrue(aprs.getStationMap().isEmpty());
        }
    }
}
