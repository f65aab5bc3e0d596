/*
 * Runs a one-shot NTRIP caster on a loopback ServerSocket and drives the source table screen from
 * the map's GPS settings. The caster thread reads the first request line and answers with a fixed
 * source table. The settings' sensors section is pointed at it, and its "download table" item
 * starts the table screen for a result. The test waits for the two mount points, sorts them by
 * name from the menu and picks LISBOA. It then feeds the screen's result back to the settings and
 * checks the stored mount point and GGA flag.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AlertBuilder;

/** The NTRIP caster set in the sensor settings, on this machine: its mount points are listed and the one picked goes back to the settings. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNtripSourceTableTest {

    /**
     * A source table with one CAS line and two STR lines, each line ended by CRLF. Only STR lines
     * become entries, so there are 2. The ninth STR field is the country shown beside the mount
     * point ("MADRID1 (ESP)"), and the twelfth is the NMEA flag: 1 for MADRID1 and 0 for LISBOA.
     */
    static final String TABLE = "SOURCETABLE 200 OK\r\n"
            + "CAS;caster.local;2101;Local;Test;0;ESP;40.4;-3.7;0.0.0.0;0;none\r\n"
            + "STR;MADRID1;Madrid;RTCM 3.2;1004(1);2;GPS+GLO;NET;ESP;40.42;-3.70;1;0;sNTRIP;none;B;N;9600;x\r\n"
            + "STR;LISBOA;Lisboa;RTCM 3.1;1004(1);2;GPS;NET;PRT;38.72;-9.14;0;0;sNTRIP;none;N;Y;4800;x\r\n"
            + "ENDSOURCETABLE\r\n";

    @Test
    public void casterOfTheSensorSettingsIsListedAndThePickedMountPointKept() throws Exception {
        ActivityMap2Test.addMap();
        ActivityMap2 map = ActivityMap2Test.open();
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection;
        // try-with-resources closes the socket when the test ends.
        try (ServerSocket caster = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // A one-element array lets the lambda store the request line for the main thread to
            // check.
            String[] request = new String[1];
            // Serves exactly one connection: it reads only the first request line, writes the
            // table, and keeps the socket open for 500 ms. Errors are swallowed, so a failure
            // there shows up as a null request or an empty entry list.
            Thread serve = new Thread(() -> {
                try (Socket s = caster.accept()) {
                    request[0] = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    OutputStream out = s.getOutputStream();
                    out.write(TABLE.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            });
            serve.start();
            // the map's GPS settings: the caster is typed into the sensors section
            map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_conf_gps));
            ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class, shadowOf(map).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The preference fragment in content2 is the sensors section that holds the NTRIP
            // settings.
            PreferenceFragmentCompat sensors = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content2);
            ((EditTextPreference) sensors.findPreference("ntrip_server")).setText("127.0.0.1");
            ((EditTextPreference) sensors.findPreference("ntrip_port")).setText(String.valueOf(caster.getLocalPort()));
            sensors.findPreference("ntrip_down_table").performClick();
            // The started intent is kept so its result can be handed back to the settings later.
            ShadowActivity.IntentForResult table = shadowOf(settings).getNextStartedActivityForResult();

            ActivityNtripSourceTable screen = Robolectric.buildActivity(ActivityNtripSourceTable.class, table.intent).setup().get();
            // Polls up to 800 times, 25 ms apart, about 20 seconds, while the worker reads the
            // table.
            for (int i = 0; i < 800 && screen.entries.isEmpty(); i++) { // the table is read on a worker
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            // the table is asked for without a mount point
            assertEquals("GET / HTTP/1.0", request[0]);
            // The two STR lines give two entries, and the CAS line is not one of them.
            assertEquals(2, screen.entries.size());
            RecyclerView list = screen.findViewById(android.R.id.list);
            // Without a measure and a layout pass the RecyclerView creates no child views; 480 by
            // 800 is enough to hold both rows.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            // Before sorting, the table's own order holds, so MADRID1 comes first.
            assertEquals("MADRID1 (ESP)", ((TextView) list.getChildAt(0).findViewById(R.id.Tv_1)).getText().toString());

            // sorted by name from the menu, Lisboa comes first; picking it and confirming hands its mount point and GGA flag back
            ActivityMap2Test.pressMenuItem(screen, R.id.bt_name);
            // The sort does not finish within one idle, so the test polls up to 200 times, 25 ms
            // apart, for LISBOA to reach the top.
            for (int i = 0; i < 200 && !"LISBOA".equals(screen.entries.get(0).mountPoint); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            // A second layout rebinds child 0 to the sorted order.
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            assertEquals("LISBOA (PRT)", ((TextView) list.getChildAt(0).findViewById(R.id.Tv_1)).getText().toString());
            list.getChildAt(0).performClick();
            ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // Delivers the screen's result to the settings as the system would, using the intent
            // that started it.
            shadowOf(settings).receiveResult(table.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("LISBOA", sensors.getPreferenceManager().getSharedPreferences().getString("ntrip_mount", null));
            // LISBOA's NMEA flag is 0 in the table, so "requires GGA" ends unchecked.
            assertFalse(((CheckBoxPreference) sensors.findPreference("ntrip_requiresgga")).isChecked());
        }
    }
}
