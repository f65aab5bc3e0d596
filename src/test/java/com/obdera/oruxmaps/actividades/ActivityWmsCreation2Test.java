/*
 * Checks the WMS source screen against a real HTTP server on the loopback address and against the
 * app's map database. The first test serves a fixed WMS 1.3.0 capabilities document, types the
 * server address, presses the URL button, and polls until the activity's layerNames is filled. It
 * then checks the GetCapabilities query and the parsed layers, button state and title. The second
 * test stores a WMS row with zeroed bounds and opens it by id twice, checking the name field each
 * time. Both tests first wait for the application's background start to finish.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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

import unnamed.MapDatabase;
import unnamed.WmsLayerConfig;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight") // a phone reports day or night; the app picks its theme from it
public class ActivityWmsCreation2Test {

    /**
     * One parent layer, "All", holds two named children, "roads" and "rivers". The first test
     * checks only the last two entries of layerNames, so any entries the activity puts before them
     * are not checked.
     */
    public static final String CAPABILITIES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
            + "<Service><Name>WMS</Name><Title>Local WMS</Title></Service>"
            + "<Capability><Request><GetMap><Format>image/jpeg</Format><Format>image/png</Format>"
            + "<DCPType><HTTP><Get><OnlineResource xlink:href=\"http://127.0.0.1/wms?\"/></Get></HTTP></DCPType></GetMap></Request>"
            + "<Layer><Title>All</Title><CRS>EPSG:4326</CRS><CRS>EPSG:3857</CRS>"
            + "<EX_GeographicBoundingBox><westBoundLongitude>-10</westBoundLongitude><eastBoundLongitude>5</eastBoundLongitude>"
            + "<southBoundLatitude>35</southBoundLatitude><northBoundLatitude>44</northBoundLatitude></EX_GeographicBoundingBox>"
            + "<BoundingBox CRS=\"EPSG:4326\" minx=\"35\" miny=\"-10\" maxx=\"44\" maxy=\"5\"/>"
            + "<Layer queryable=\"1\"><Name>roads</Name><Title>Roads</Title></Layer>"
            + "<Layer queryable=\"1\"><Name>rivers</Name><Title>Rivers</Title></Layer>"
            + "</Layer></Capability></WMS_Capabilities>";

    /**
     * Created only by the first test, on a port the system picks, and stopped after each test in
     * stop().
     */
    private HttpServer server;
    /**
     * The handler adds to this list on the server's thread while the test thread reads it, which
     * is why a copy-on-write list is used.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        // The server is null when a test never created it, as in the second test. stop(0) closes
        // it without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    @Test
    public void readsTheLayersOfTheServersGetCapabilities() throws Exception {
        // the app ends its start in the background, as behind its splash screen
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            // The loop waits up to 300 rounds of 100 ms, about 30 s, for
            // Aplicacion.instance.isStarted(). Each round idles the main looper so start-up tasks
            // posted there can run.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final byte[] body = CAPABILITIES.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which is read back later from
        // getAddress().getPort(). Backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under /wms has its query recorded and gets the same capabilities body,
        // whatever it asks for.
        server.createContext("/wms", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // The length sent is the UTF-8 byte count of the body, not the string length, so it
            // matches what is written below.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        Intent intent = new Intent(Aplicacion.instance, ActivityWmsCreation2.class);
        ActivityWmsCreation2 activity = Robolectric.buildActivity(ActivityWmsCreation2.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.Et_url)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/wms");
        // The click starts the capabilities fetch. The loop below gives it up to 150 rounds, each
        // a 100 ms sleep plus 100 ms of main-looper time so delayed posts also run, until
        // layerNames is set.
        activity.findViewById(R.id.Bt_ok_url).performClick();
        for (int i = 0; i < 150 && activity.layerNames == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        // If the poll timed out with no request, get(0) throws IndexOutOfBoundsException instead
        // of failing an assertion.
        assertTrue(queries.get(0).contains("request=GetCapabilities"));
        assertTrue(queries.get(0).contains("service=WMS"));
        // If layerNames has length n, subList(n - 2, n) takes its last two names, and they must be
        // "roads" then "rivers" in document order.
        assertEquals(Arrays.asList("roads", "rivers"), Arrays.asList(activity.layerNames).subList(activity.layerNames.length - 2, activity.layerNames.length));
        assertTrue(activity.findViewById(R.id.Bt_selelect_layers).isEnabled());
        // The expected title is the Service element's Title, not the layer title "All".
        assertEquals("Local WMS", activity.wmsSource.title);
    }

    @Test
    public void aStoredWmsOpensForEditingAgainAfterItsMissingBoundsAreFilledIn() throws Exception {
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // a WMS stored without bounds: the first opening computes them and saves the row again
        WmsLayerConfig stored = new WmsLayerConfig();
        stored.title = "Roads";
        stored.baseUrl = "http://127.0.0.1:1/wms?";
        stored.layers = "roads";
        stored.srs = "EPSG:4326";
        stored.bounds = new double[4];
        // getWritableDb comes before the insert, and release runs in finally so it pairs with it
        // even when insertWms throws.
        MapDatabase db = MapDatabase.getInstance();
        db.getWritableDb();
        long row;
        try {
            row = db.insertWms(stored);
        } finally {
            db.release();
        }
        // Opening the row twice checks that the re-saved row also opens. Each round must show the
        // stored title in Et_name.
        for (int i = 0; i < 2; i++) {
            // The extra is the inserted row id plus 18000.
            Intent intent = new Intent(Aplicacion.instance, ActivityWmsCreation2.class).putExtra("idWms", row + 18000);
            ActivityWmsCreation2 activity = Robolectric.buildActivity(ActivityWmsCreation2.class, intent).setup().get();
            assertEquals("Roads", ((EditText) activity.findViewById(R.id.Et_name)).getText().toString());
        }
    }
}
