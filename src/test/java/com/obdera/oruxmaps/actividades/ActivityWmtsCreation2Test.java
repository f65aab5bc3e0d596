/*
 * Tests the WMTS source screen against a loopback HTTP server. The first test serves a
 * capabilities document with one layer and a three-level tile matrix set, then checks the parsed
 * title, layer names, CRS and matrix count. The second test serves a two-layer variant for paths
 * starting with /two and the one-layer document for any other path. It picks the second layer on
 * the first server, then loads the second server and accepts without a new choice. loadLayers
 * clears wmtsSource before each load so that its polling waits for the new result, not the
 * previous one.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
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
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight") // a phone reports day or night; the app picks its theme from it
public class ActivityWmtsCreation2Test {

    /**
     * Builds one TileMatrix element for zoom z with n = 2^z tiles on each side, and the scale
     * denominator divided by n. Example: z = 2 gives n = 4, ScaleDenominator 559082264.0287178 / 4
     * written with Double.toString, and MatrixWidth and MatrixHeight of 4. The top-left corner and
     * the 256-pixel tile size are the same at every level.
     */
    static String matrix(int z) {
        int n = 1 << z;
        return "<TileMatrix><ows:Identifier>" + z + "</ows:Identifier><ScaleDenominator>" + (559082264.0287178 / n) + "</ScaleDenominator>"
                + "<TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight>"
                + "<MatrixWidth>" + n + "</MatrixWidth><MatrixHeight>" + n + "</MatrixHeight></TileMatrix>";
    }

    /**
     * One layer, with identifier "ortho" and title "Ortho", links to GoogleMapsCompatible. That
     * set gives its CRS as an EPSG URN and has levels 0 to 2.
     */
    public static final String CAPABILITIES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.0.0\">"
            + "<ows:ServiceIdentification><ows:Title>Local WMTS</ows:Title></ows:ServiceIdentification>"
            + "<Contents>"
            + "<Layer><ows:Title>Ortho</ows:Title><ows:Identifier>ortho</ows:Identifier>"
            + "<ows:WGS84BoundingBox><ows:LowerCorner>-10 35</ows:LowerCorner><ows:UpperCorner>5 44</ows:UpperCorner></ows:WGS84BoundingBox>"
            + "<Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style>"
            + "<Format>image/png</Format>"
            + "<TileMatrixSetLink><TileMatrixSet>GoogleMapsCompatible</TileMatrixSet></TileMatrixSetLink>"
            + "</Layer>"
            + "<TileMatrixSet><ows:Identifier>GoogleMapsCompatible</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>"
            + matrix(0) + matrix(1) + matrix(2)
            + "</TileMatrixSet>"
            + "</Contents></Capabilities>";

    /**
     * Started per test on a system-chosen port and stopped after each test in stop().
     */
    private HttpServer server;
    /**
     * The server thread adds to this list while the test thread reads it.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void readsTheLayersAndMatrixSetsOfTheServersGetCapabilities() throws Exception {
        // the app ends its start in the background, as behind its splash screen
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final byte[] body = CAPABILITIES.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Unlike the WMS test, no Content-Type header is set on the response.
        server.createContext("/wmts", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        Intent intent = new Intent(Aplicacion.instance, ActivityWmtsCreation2.class);
        ActivityWmtsCreation2 activity = Robolectric.buildActivity(ActivityWmtsCreation2.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.Et_url)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/wmts");
        activity.findViewById(R.id.Bt_ok_url).performClick();
        // Here the poll waits for wmtsSource, not layerNames, since wmtsSource is what the later
        // asserts read.
        for (int i = 0; i < 150 && activity.wmtsSource == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertTrue(queries.get(0).contains("request=GetCapabilities"));
        assertEquals("Local WMTS", activity.wmtsSource.title);
        // Layer names are the titles ("Ortho"), not the identifiers ("ortho").
        assertArrayEquals(new String[]{"Ortho"}, activity.layerNames);
        assertTrue(activity.findViewById(R.id.Bt_selelect_layers).isEnabled());
        // The activity reports the URN urn:ogc:def:crs:EPSG::3857 as "EPSG:3857".
        assertEquals("EPSG:3857", activity.wmtsSource.layers[0].matrixSets[0].crs);
        // Three matrices come from matrix(0), matrix(1) and matrix(2).
        assertEquals(3, activity.wmtsSource.layers[0].matrixSets[0].matrices.length);
    }

    @Test
    public void aLayerChosenOnOneServerIsNotSavedWithTheNextServersLayers() throws Exception {
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Cuts from the first "<Layer>" up to where the TileMatrixSet starts, which is exactly the
        // whole Ortho layer element.
        String layer = CAPABILITIES.substring(CAPABILITIES.indexOf("<Layer>"), CAPABILITIES.indexOf("<TileMatrixSet><ows:Identifier>"));
        // Appends a copy of that layer with "Ortho" replaced by "Relief". String.replace is
        // case-sensitive, so the copy keeps the identifier "ortho" and only its title changes.
        final byte[] two = CAPABILITIES.replace(layer, layer + layer.replace("Ortho", "Relief")).getBytes(StandardCharsets.UTF_8);
        final byte[] one = CAPABILITIES.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" catches every path. Paths starting with /two get the two-layer body; any
        // other path, such as /wmts, gets the one-layer body.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().startsWith("/two") ? two : one;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ActivityWmtsCreation2 activity = Robolectric.buildActivity(ActivityWmtsCreation2.class,
                new Intent(Aplicacion.instance, ActivityWmtsCreation2.class)).setup().get();
        // Loads the two-layer server, whose layers are "Ortho" and "Relief".
        loadLayers(activity, "/two");
        // the second layer is picked in the dialog the load opens
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The layer button shows the title of the chosen layer.
        assertEquals("Relief", ((Button) activity.findViewById(R.id.Bt_selelect_layers)).getText().toString());
        // another server with one layer; its layer dialog is closed without a choice
        loadLayers(activity, "/wmts");
        // The one-layer server's dialog is closed without choosing, so the earlier "Relief" choice
        // is the only one made.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) activity.findViewById(R.id.Et_name)).setText("Local");
        activity.onOptionsItemSelected(new RoboMenuItem(2)); // accept
        // The screen stays open after accept, and the layer button is empty rather than still
        // naming "Relief", which the second server does not list.
        assertFalse(activity.isFinishing());
        assertEquals("", ((Button) activity.findViewById(R.id.Bt_selelect_layers)).getText().toString());
    }

    /**
     * Types the server address with the given path, clears wmtsSource, presses the URL button and
     * polls up to 150 rounds of 100 ms until a new source is set. A timeout is not reported here;
     * the caller's later asserts catch it.
     */
    private void loadLayers(ActivityWmtsCreation2 activity, String path) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.Et_url)).setText("http://127.0.0.1:" + server.getAddress().getPort() + path);
        // Without this reset, the poll would stop at once on the previous load's source.
        activity.wmtsSource = null;
        activity.findViewById(R.id.Bt_ok_url).performClick();
        for (int i = 0; i < 150 && activity.wmtsSource == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
