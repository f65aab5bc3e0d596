/*
 * Checks that a map link on the Mapsforge download page is saved into the maps folder and reported
 * back to the map selector. A local HttpServer stands in for the download site: a path ending in
 * "/" gets an HTML page with one link to valley.map, and any other path gets the bytes of the map
 * file. The page URL is put into the "mapsforge_url" preference before the selector opens the
 * download screen. The test then accepts the link through the WebView client, confirms the dialog
 * and waits for the file. Finally it checks the result intent that back returns.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.SyncWork;
import com.obdera.oruxmapsIGN.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.AlertBuilder;
import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
public class ActivityMapsforgeDownTest {

    /**
     * Created inside the test and stopped in stop(); it stays null if the test fails before
     * HttpServer.create.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void aMapLinkOfTheMapsPageIsDownloadedIntoTheMapsFolder() throws Exception {
        Aplicacion app = MapsScreens.started();
        SyncWork.install();
        final byte[] mapFile = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);
        // Port 0 lets the system choose a free port on the loopback address; the real one is read
        // back when the page URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith("/");
            // The link is relative, so it resolves against the page URL: "/maps/" plus
            // "valley.map" is "/maps/valley.map", which does not end in "/" and is answered with
            // the map bytes.
            byte[] body = page ? "<html><a href=\"valley.map\">valley.map</a></html>".getBytes(StandardCharsets.US_ASCII) : mapFile;
            // The length is sent up front, so the client reads exactly body.length bytes and then
            // the stream is closed.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/";
        ProfileUtils.getDefaultPrefs().edit().putString("mapsforge_url", page).commit();
        app.settings.basicMode = false;

        // opened from the map selector's "add maps"
        ActivityMapSelector3 selector = Robolectric.buildActivity(ActivityMapSelector3.class,
                new Intent(app, ActivityMapSelector3.class)).setup().get();
        selector.onOptionsItemSelected(new RoboMenuItem(R.id.menu_anyadir));
        ActivityMapsforgeDown screen = Robolectric.buildActivity(ActivityMapsforgeDown.class, MapsScreens.next(selector)).setup().get();
        WebView web = screen.findViewById(R.id.webkit);
        // The screen loads the page named by the "mapsforge_url" preference, not a fixed address.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // the page's link to a map file is taken over: asked, then downloaded in the background
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "valley.map"));
        idle();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        File map = new File(app.settings.mapsDir, "valley.map");
        // The download runs off the main thread, so the main looper is idled up to 50 times until
        // the file appears; the byte comparison after it fails if it never does.
        for (int i = 0; i < 50 && !map.exists(); i++) idle();
        assertArrayEquals(mapFile, Files.readAllBytes(map.toPath()));

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals(new String[]{page + "valley.map"}, shadowOf(screen).getResultIntent().getStringArrayExtra("files"));
    }
}
