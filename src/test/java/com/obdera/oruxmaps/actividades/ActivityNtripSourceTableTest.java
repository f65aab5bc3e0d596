package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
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
import org.robolectric.shadows.ShadowDialog;

import unnamed.AlertBuilder;
import unnamed.ProfileUtils2;

/** The NTRIP source table from a caster on this machine: its mount points are listed and the one picked goes back to the sensor settings. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNtripSourceTableTest {

    static final String TABLE = "SOURCETABLE 200 OK\r\n"
            + "CAS;caster.local;2101;Local;Test;0;ESP;40.4;-3.7;0.0.0.0;0;none\r\n"
            + "STR;MADRID1;Madrid;RTCM 3.2;1004(1);2;GPS+GLO;NET;ESP;40.42;-3.70;1;0;sNTRIP;none;B;N;9600;x\r\n"
            + "STR;LISBOA;Lisboa;RTCM 3.1;1004(1);2;GPS;NET;PRT;38.72;-9.14;0;0;sNTRIP;none;N;Y;4800;x\r\n"
            + "ENDSOURCETABLE\r\n";

    @Test
    public void casterTableIsListedAndThePickedMountPointReturned() throws Exception {
        for (int i = 0; i < 400 && !Aplicacion.instance.isStarted(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        try (ServerSocket caster = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String[] request = new String[1];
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
            ProfileUtils2.getProfilePrefs(Aplicacion.instance.settings.profileName).edit()
                    .putString("ntrip_server", "127.0.0.1").putString("ntrip_port", String.valueOf(caster.getLocalPort())).commit();

            ActivityNtripSourceTable screen = Robolectric.buildActivity(ActivityNtripSourceTable.class, new Intent()).setup().get();
            for (int i = 0; i < 200 && screen.entries.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            // the table is asked for without a mount point
            assertEquals("GET / HTTP/1.0", request[0]);
            assertEquals(2, screen.entries.size());
            RecyclerView list = screen.findViewById(android.R.id.list);
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            assertEquals("MADRID1 (ESP)", ((TextView) list.getChildAt(0).findViewById(R.id.Tv_1)).getText().toString());

            // sorted by name from the menu, Lisboa comes first; picking it and confirming hands its mount point and GGA flag back
            ActivityMap2Test.pressMenuItem(screen, R.id.bt_name);
            for (int i = 0; i < 200 && !"LISBOA".equals(screen.entries.get(0).mountPoint); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            assertEquals("LISBOA (PRT)", ((TextView) list.getChildAt(0).findViewById(R.id.Tv_1)).getText().toString());
            list.getChildAt(0).performClick();
            ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals("LISBOA", shadowOf(screen).getResultIntent().getStringExtra("ntrip_mount"));
            assertEquals(false, shadowOf(screen).getResultIntent().getBooleanExtra("req_gga", true));
        }
    }
}
