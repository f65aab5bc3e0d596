/*
 * Checks that a WMS service written to wms_services.xml in the storage folder loads as a MapSource
 * of type WMS and fetches its tiles through GetMap. The test waits for the application to start
 * and runs a local server that records each query and answers with a green PNG. It then writes the
 * XML pointing at that server, reloads the WMS list, and asks a TileManager for one tile, checking
 * both the pixel and the exact request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A WMS service of the maps folder's wms_services.xml: its tiles are GetMap requests to the server it names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WmsServiceLoaderTest {

    private HttpServer server;
    /**
     * The server's handler thread adds to this list while the test thread reads it, so it is a
     * CopyOnWriteArrayList.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void aWmsServiceOfTheMapsFolderGivesTilesFromGetMapRequests() throws Exception {
        // Waits at most 300 × 100 ms = 30 s, running the main looper each round so startup work
        // posted there can finish.
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Aplicacion app = Aplicacion.instance;
        final byte[] png = MbtilesLoaderTest.png(Color.GREEN);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw query keeps the text exactly as sent, so the expected string below compares
            // it byte for byte.
            requests.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try (FileWriter w = new FileWriter(new File(app.getStorageDir() + AppConstants.SERVICES_DIR, "wms_services.xml"))) {
            w.write("<wms_services><wms><name>Local</name><uid>9100</uid><format>image/png</format>"
                    + "<coordinatesystem>EPSG:4326</coordinatesystem><layers>base</layers>"
                    + "<url>http://127.0.0.1:" + server.getAddress().getPort() + "/wms?</url>"
                    + "<minzoomlevel>1</minzoomlevel><maxzoomlevel>10</maxzoomlevel></wms></wms_services>");
        }
        // Reloaded after the file is written, so the new service is read.
        app.logger.wmsMaps.load();
        MapSource wms = null;
        // Picks the source whose code ends in the service name; if several match, the last one
        // wins.
        for (MapSource m : app.logger.getWmsSources()) if (m.getCode().endsWith("Local")) wms = m;
        assertNotNull(wms);
        assertEquals(MapSource.MapType.WMS, wms.getMapType());

        TileManager tiles = TileManagerFactory.create(wms, false, false);
        Bitmap tile = tiles.getBitmap(new Tile(1, 0, 1, 256), 0);
        // Only a tile decoded from the server's PNG is green at (5, 5).
        assertEquals(Color.GREEN, tile.getPixel(5, 5));
        // tile x 1, y 0 of zoom 1 is the north-east quarter of the Mercator world
        assertEquals("[version=1.1.1&service=WMS&request=GetMap&Layers=base&styles=&SRS=EPSG:4326"
                + "&BBOX=0.000000,0.000000,180.000000,85.051129&width=256&height=256&format=image/png]", requests.toString());
    }
}
