/*
 * Checks that an online map source fetches a tile from its server once and then serves it from the
 * on-disk tile cache. Each test serves a blue PNG from a local HTTP server and writes
 * onlinemapsources.xml into the maps folder with a URL template aimed at that server. It reloads
 * the online maps and looks the source up by name. A TileManager built by TileManagerFactory
 * returns the bitmap. The test waits for TileCache's writer thread to store the bytes under the
 * source's timestamp, then fetches again and expects no new request.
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

/** Tiles of an online map: fetched from the server its source names, kept in the tile cache on disk, read from there again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileDownloaderTest {

    private HttpServer server;
    /**
     * Appended on server threads and read on the test thread, hence a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void anOnlineTileIsFetchedOnceAndThenReadFromTheDiskCache() throws Exception {
        // Waits up to 30 s for the app to start, idling the main looper so its start-up work runs.
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Aplicacion app = Aplicacion.instance;
        final byte[] png = MbtilesLoaderTest.png(Color.BLUE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Every path is answered with the same PNG, so the request log alone tells which tile
            // was asked for.
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        // the online source the maps folder names points at this server
        try (FileWriter w = new FileWriter(new File(app.settings.mapsDir, "onlinemapsources.xml"))) {
            w.write("<onlinemapsources><onlinemapsource uid=\"9002\"><name>Local cached</name>"
                    + "<url><![CDATA[http://127.0.0.1:" + server.getAddress().getPort() + "/{$z}/{$x}/{$y}.png]]></url>"
                    + "<minzoom>1</minzoom><maxzoom>12</maxzoom><projection>MERCATORESFERICA</projection>"
                    + "<servers></servers><cacheable>1</cacheable><downloadable>0</downloadable>"
                    + "</onlinemapsource></onlinemapsources>");
        }
        // Reloading makes the online map list pick up the file just written.
        app.logger.onlineMaps.load();
        MapSource source = null;
        for (MapSource m : app.logger.getOnlineMaps()) if ("Local cached".equals(m.getName())) source = m;
        assertNotNull(source);

        TileManager tiles = TileManagerFactory.create(source, false, false);
        // The request path /10/502/385.png shows this is column 502, row 385, zoom 10.
        Tile tile = new Tile(502, 385, 10, 256);
        Bitmap fetched = tiles.getBitmap(tile, 0);
        assertEquals(Color.BLUE, fetched.getPixel(5, 5));
        assertEquals("[/10/502/385.png]", requests.toString());
        // written to the cache database by its writer thread
        TileCache cache = TileCache.getInstance();
        byte[] cached = null;
        // The cache keys tiles by the source's timestamp as map id; polls up to 200 x 100 ms, 20
        // s, for the writer thread.
        for (int i = 0; i < 200 && (cached = cache.getBytes(source.getTimestamp(), 502, 385, 10)) == null; i++) Thread.sleep(100);
        assertNotNull(cached);

        Bitmap again = tiles.getBitmap(tile, 0);
        assertEquals(Color.BLUE, again.getPixel(5, 5));
        // The second fetch comes from the cache, so the server still saw only one request.
        assertEquals(1, requests.size());
    }

    @Test
    public void aTileLeftOfTheDateLineIsCachedUnderItsWrappedColumn() throws Exception {
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Aplicacion app = Aplicacion.instance;
        final byte[] png = MbtilesLoaderTest.png(Color.BLUE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try (FileWriter w = new FileWriter(new File(app.settings.mapsDir, "onlinemapsources.xml"))) {
            w.write("<onlinemapsources><onlinemapsource uid=\"9003\"><name>Local wrapped</name>"
                    + "<url><![CDATA[http://127.0.0.1:" + server.getAddress().getPort() + "/{$z}/{$x}/{$y}.png]]></url>"
                    + "<minzoom>1</minzoom><maxzoom>12</maxzoom><projection>MERCATORESFERICA</projection>"
                    + "<servers></servers><cacheable>1</cacheable><downloadable>0</downloadable>"
                    + "</onlinemapsource></onlinemapsources>");
        }
        app.logger.onlineMaps.load();
        MapSource source = null;
        // The source is found by its name, which is unique to this test.
        for (MapSource m : app.logger.getOnlineMaps()) if ("Local wrapped".equals(m.getName())) source = m;
        assertNotNull(source);

        // column -1 at zoom 10 is the last column, 1023, seen again west of the date line
        TileManager tiles = TileManagerFactory.create(source, false, false);
        // Zoom 10 has 2^10 = 1024 columns, and -1 + 1024 = 1023.
        Tile tile = new Tile(-1, 385, 10, 256);
        assertEquals(Color.BLUE, tiles.getBitmap(tile, 0).getPixel(5, 5));
        assertEquals("[/10/1023/385.png]", requests.toString());
        TileCache cache = TileCache.getInstance();
        byte[] cached = null;
        // The bytes are looked up under column 1023, proving the cache key uses the wrapped
        // column, not -1.
        for (int i = 0; i < 200 && (cached = cache.getBytes(source.getTimestamp(), 1023, 385, 10)) == null; i++) Thread.sleep(100);
        assertNotNull(cached);

        assertEquals(Color.BLUE, tiles.getBitmap(tile, 0).getPixel(5, 5));
        // The repeated fetch of column -1 finds the tile cached under 1023 and makes no second
        // request.
        assertEquals(1, requests.size());
    }
}
