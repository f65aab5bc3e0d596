package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ImageDatabase;
import unnamed.MbtilesLoaderTest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight") // a phone reports day or night; the app picks its theme from it
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMapDownloaderTest {

    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void downloadsTheTilesOfAnAreaFromTheSourceServerIntoAnOfflineMap() throws Exception {
        // the app ends its start in the background, as behind its splash screen
        for (int i = 0; i < 100 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final byte[] png = MbtilesLoaderTest.png(Color.RED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        // the online map source the app reads from the maps folder points at this server
        Aplicacion app = Aplicacion.instance;
        try (FileWriter w = new FileWriter(new File(app.settings.mapsDir, "onlinemapsources.xml"))) {
            w.write("<onlinemapsources><onlinemapsource uid=\"9001\"><name>Local tiles</name>"
                    + "<url><![CDATA[http://127.0.0.1:" + server.getAddress().getPort() + "/{$z}/{$x}/{$y}.png]]></url>"
                    + "<minzoom>8</minzoom><maxzoom>9</maxzoom><projection>MERCATORESFERICA</projection>"
                    + "<servers></servers><cacheable>0</cacheable><downloadable>1</downloadable>"
                    + "</onlinemapsource></onlinemapsources>");
        }
        app.logger.onlineMaps.load();
        app.settings.warnNoWifi = false;

        Intent intent = new Intent(app, ActivityMapDownloader.class).putExtra("latlon", new double[]{40.1, -3.9, 40.9, -3.1});
        ActivityMapDownloader activity = Robolectric.buildActivity(ActivityMapDownloader.class, intent).setup().get();
        idle();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        int index = -1;
        for (int i = 0; i < sources.getListView().getCount(); i++)
            if ("Local tiles".equals(sources.getListView().getItemAtPosition(i))) index = i;
        sources.getListView().performItemClick(null, index, index);
        idle();

        // zoom 8 only
        LinearLayout rows = activity.findViewById(R.id.Rl_botones);
        CheckBox zoom8 = (CheckBox) ((LinearLayout) rows.getChildAt(0)).getChildAt(0);
        assertEquals("08", zoom8.getText().toString());
        zoom8.setChecked(true);
        ((EditText) activity.findViewById(R.id.Et_map_name)).setText("Area");
        ((CheckBox) activity.findViewById(R.id.cb_mbtiles)).setChecked(false);
        ((Button) activity.findViewById(R.id.Bt_download)).performClick();

        File db = new File(app.settings.mapsDir, "Area" + File.separator + "OruxMapsImages.db");
        for (int i = 0; i < 40 && activity.okCount < activity.totalTiles; i++) idle();
        assertTrue(activity.totalTiles > 0);
        assertEquals(activity.totalTiles, activity.okCount);
        assertEquals(activity.totalTiles, requests.size());
        assertTrue(requests.contains("/8/125/97.png"));
        assertTrue(new File(app.settings.mapsDir, "Area" + File.separator + "Area.otrk2.xml").exists());
        ImageDatabase images = new ImageDatabase(db.getAbsolutePath());
        assertTrue(images.hasImage(0, 0, 8));
        images.close();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
