/*
 * Serves a capabilities document from a local HTTP server and opens the browser screen from the
 * WMS creation menu. A link tapped there is offered, accepted and returned in the result's url
 * extra. That result is handed back to the creation screen, which is expected to request the
 * capabilities from the link and show the address without its scheme.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
public class ActivityURLInterceptorTest {

    /**
     * Stopped after each test, even a failing one, so the server does not stay open.
     */
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence a thread-safe
     * list.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void aLinkTappedInTheBrowserBecomesTheWmsServerOfTheCreationScreen() throws Exception {
        Aplicacion app = MapsScreens.started();
        // Port 0 lets the system pick a free port, which is read back from the server's address to
        // build the link.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wms", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = ActivityWmsCreation2Test.CAPABILITIES.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/wms";

        // the WMS creation screen's menu opens the browser
        ActivityWmsCreation2 wms = Robolectric.buildActivity(ActivityWmsCreation2.class, new Intent(app, ActivityWmsCreation2.class)).setup().get();
        wms.onOptionsItemSelected(new RoboMenuItem(33));
        Intent open = MapsScreens.next(wms);
        ActivityURLInterceptor screen = Robolectric.buildActivity(ActivityURLInterceptor.class, open).setup().get();

        // a link tapped is asked about, and taken
        assertTrue(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, link));
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.confirm_button).performClick();
        assertEquals(link, shadowOf(screen).getResultIntent().getStringExtra("url"));

        shadowOf(wms).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Polls up to 300 idle rounds for the layer names, which are set once the capabilities
        // have been fetched and read.
        for (int i = 0; i < 300 && wms.layerNames == null; i++) idle(); // the capabilities are fetched on a worker
        assertEquals(link.substring("http://".length()), ((EditText) wms.findViewById(R.id.Et_url)).getText().toString());
        assertTrue(queries.get(0).contains("request=GetCapabilities"));
    }
}
