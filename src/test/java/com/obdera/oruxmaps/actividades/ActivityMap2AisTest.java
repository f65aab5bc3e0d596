/*
 * Feeds AIS data to the map over a loopback socket. A server sends one AIVDM sentence and keeps
 * the connection open. The AIS preferences point the "IP" source at that server's port, and
 * loadSensorSettings applies them before the map opens. The first nav_ais action turns AIS on and
 * the sentence must produce a vessel entry; the second turns it off and must empty the vessel
 * table.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import unnamed.DebugLog;
import unnamed.ProfileUtils;
import unnamed.SettingsLoader;

/** AIS from the map over the network; in a process of its own, as the AIS service and NMEA receiver keep their Application. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2AisTest {

    @Test
    public void aisShowsTheVesselsOfANetworkFeed() throws Exception {
        // Port 0 takes a free port, with a backlog of 1, bound to loopback only.
        ServerSocket feed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread sender = new Thread(() -> {
            try (Socket s = feed.accept()) {
                OutputStream out = s.getOutputStream();
                out.write("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // read() blocks until the receiver closes its end, which keeps the socket open
                // while AIS runs.
                s.getInputStream().read();   // open until the receiver goes
            } catch (Exception ignored) {
            }
        });
        // As a daemon, a thread still blocked in accept or read cannot keep the JVM alive.
        sender.setDaemon(true);
        sender.start();
        // AIS on, read from the network at this machine's feed
        Aplicacion app = Aplicacion.instance;
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
        prefs.edit().putBoolean("ais_on", true).putString("nmea_source", "IP").putString("ais_ip", "127.0.0.1:" + feed.getLocalPort()).commit();
        new SettingsLoader().loadSensorSettings(prefs);

        ActivityMap2 screen = ActivityMap2Test.open();
        screen.onAction(R.id.nav_ais, null);
        Uploads.await(() -> DebugLog.getInstance().vessels.containsKey(477553000));
        screen.onAction(R.id.nav_ais, null);
        assertTrue(DebugLog.getInstance().vessels.isEmpty());
        // Closing the server socket makes a pending accept throw, and the thread ignores that
        // exception.
        feed.close();
    }
}
