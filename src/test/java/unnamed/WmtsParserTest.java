/*
 * Parses WMTS capabilities and follows a layer through the database to its tiles. A local server
 * returns a green PNG for paths under /tiles and the capabilities document for every other path.
 * fetchCapabilities reads it, insertWmts stores it between getWritableDb and release, and
 * reloading the WMTS list lets findMap return the layer. The second test parses an in-memory
 * document that has no ServiceIdentification.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A WMTS service read from its capabilities on a local server, stored as the creation screen does, and its tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WmtsParserTest {

    private HttpServer server;
    /**
     * The handler thread appends while the test reads the last entry, hence a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * Builds one TileMatrix where each zoom step halves the scale and doubles the width and
     * height: z = 1 gives a 2 × 2 matrix, z = 2 gives 4 × 4.
     */
    static String matrix(int z) {
        return "<TileMatrix><ows:Identifier>" + z + "</ows:Identifier><ScaleDenominator>" + 559082264.0287178 / (1 << z)
                + "</ScaleDenominator><TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner>"
                + "<TileWidth>256</TileWidth><TileHeight>256</TileHeight><MatrixWidth>" + (1 << z) + "</MatrixWidth><MatrixHeight>"
                + (1 << z) + "</MatrixHeight></TileMatrix>";
    }

    @Test
    public void aWmtsServiceReadFromItsCapabilitiesGivesItsTiles() throws Exception {
        // Waits up to 30 s for the application to start, running the main looper each round.
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Aplicacion app = Aplicacion.instance;
        final byte[] png = MbtilesLoaderTest.png(Color.GREEN);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The port is known once the server is created, before start(), so the tile template can
        // embed it.
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        final byte[] capabilities = ("<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\">"
                + "<ows:ServiceIdentification><ows:Title>Local tiles</ows:Title></ows:ServiceIdentification><Contents>"
                + "<Layer><ows:Title>Base</ows:Title><ows:Identifier>base</ows:Identifier><Format>image/png</Format>"
                + "<ows:WGS84BoundingBox><ows:LowerCorner>-180 -85</ows:LowerCorner><ows:UpperCorner>180 85</ows:UpperCorner></ows:WGS84BoundingBox>"
                + "<Style isDefault=\"true\"><ows:Identifier>default</ows:Identifier></Style>"
                + "<TileMatrixSetLink><TileMatrixSet>gm</TileMatrixSet></TileMatrixSetLink>"
                + "<ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"" + base + "/tiles/{TileMatrix}/{TileCol}/{TileRow}.png\"/>"
                + "</Layer><TileMatrixSet><ows:Identifier>gm</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>"
                + matrix(1) + matrix(2) + "</TileMatrixSet></Contents></Capabilities>").getBytes(StandardCharsets.UTF_8);
        // Routes by path: /tiles/... gets the PNG, and anything else, including /wmts, gets the
        // capabilities.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = exchange.getRequestURI().getPath().startsWith("/tiles") ? png : capabilities;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        WmtsSource service = WmtsParser.fetchCapabilities(base + "/wmts", null, null, new java.util.ArrayList());
        assertEquals("Local tiles", service.title);
        // The handle from getWritableDb is released in finally, so it is let go even if the insert
        // assertion fails.
        MapDatabase mdb = MapDatabase.getInstance();
        mdb.getWritableDb();
        try {
            // A negative result would mean the insert failed.
            assertTrue(mdb.insertWmts(service, 0, 0) > -1L);
        } finally {
            mdb.release();
        }
        // Reloaded after the insert, so the stored service becomes a MapSource.
        app.logger.wmtsMaps.load();
        // The layer is looked up by its title with the "WMTS: " prefix.
        MapSource wmts = app.logger.findMap("WMTS: Base");
        assertNotNull(wmts);
        // both tile matrices of the set come back from the database, zoom 1 and 2
        assertEquals(2, wmts.tiles.length);
        // The second entry is the zoom 2 matrix, so matrices keep their document order.
        assertEquals(2, wmts.tiles[1].tileId);

        TileManager tiles = TileManagerFactory.create(wmts, false, false);
        // Fills the template with TileMatrix 1, TileCol 1 and TileRow 0, which gives the request
        // checked below.
        Bitmap tile = tiles.getBitmap(new Tile(1, 0, 1, 256), 0);
        assertEquals(Color.GREEN, tile.getPixel(5, 5));
        // Only the last request is checked, because the capabilities fetch came first.
        assertEquals("/tiles/1/1/0.png", requests.get(requests.size() - 1));
    }

    @Test
    public void capabilitiesWithoutServiceIdentificationStillGiveTheirLayers() throws Exception {
        // ServiceIdentification is optional in a WMTS capabilities document
        byte[] capabilities = ("<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\"><Contents>"
                + "<Layer><ows:Title>Base</ows:Title><ows:Identifier>base</ows:Identifier><Format>image/png</Format>"
                + "<TileMatrixSetLink><TileMatrixSet>gm</TileMatrixSet></TileMatrixSetLink>"
                + "<ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"http://127.0.0.1/tiles/{TileMatrix}/{TileCol}/{TileRow}.png\"/>"
                + "</Layer><TileMatrixSet><ows:Identifier>gm</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>"
                + matrix(1) + "</TileMatrixSet></Contents></Capabilities>").getBytes(StandardCharsets.UTF_8);
        // Parses from a stream, so no server is needed here.
        WmtsSource service = WmtsParser.parseCapabilities(new java.io.ByteArrayInputStream(capabilities));
        // The layer title is still read when the document has no service title.
        assertEquals("Base", WmtsParser.getLayerTitles(service)[0]);
    }
}
