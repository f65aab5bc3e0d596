/*
 * Drives the map screen against a real HTTP server on the loopback interface. An online map source
 * written to the maps directory's XML file is loaded and handed to the screen as the selector's
 * result. Its tiles are then fetched from that server and drawn. Frames are rendered by hand into
 * bitmaps with native graphics, and the test idles the main looper until a request arrives and the
 * centre pixel turns blue.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MosaicView;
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

import unnamed.MapSource;
import unnamed.MbtilesLoaderTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapControllerTest {

    /**
     * Created by the test and stopped after each test; it stays null if the test fails before
     * creating it.
     */
    private HttpServer server;
    /**
     * Holds the paths the server was asked for. It is a copy-on-write list because the server's
     * handler threads add to it while the test thread reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The map of the screen drawn into a picture, as one frame of the view's render thread draws it. */
    static Bitmap picture(ActivityMap2 screen) {
        MosaicView view = (MosaicView) screen.mapController.getView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Holding the view's lock keeps its render thread from changing zoom and viewport
        // mid-draw. The zoom and viewport the view aims at are copied into the ones it draws with,
        // as a frame would do.
        synchronized (view.lock) {
            view.zoomScale = view.imageZoom;
            view.viewport.set(view.viewPortZoom);
            view.drawMosaic(new Canvas(bitmap));
        }
        return bitmap;
    }

    @Test
    public void anOnlineMapChosenInTheSelectorIsShownWithTilesFromItsServer() throws Exception {
        ActivityMap2Test.addMap();
        Aplicacion app = Aplicacion.instance;
        final byte[] png = MbtilesLoaderTest.png(Color.BLUE);
        // Port 0 lets the system pick a free port, which is then read back into the map source's
        // URL.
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
            w.write("<onlinemapsources><onlinemapsource uid=\"9003\"><name>Local blue</name>"
                    + "<url><![CDATA[http://127.0.0.1:" + server.getAddress().getPort() + "/{$z}/{$x}/{$y}.png]]></url>"
                    + "<minzoom>1</minzoom><maxzoom>12</maxzoom><projection>MERCATORESFERICA</projection>"
                    + "<servers></servers><cacheable>0</cacheable><downloadable>0</downloadable>"
                    + "</onlinemapsource></onlinemapsources>");
        }
        app.logger.onlineMaps.load();
        MapSource online = app.logger.findMap("Local blue");
        assertNotNull(online);

        ActivityMap2 screen = ActivityMap2Test.open();
        // what the map selector hands back when a map is picked
        screen.onActivityResult(2, 99, new Intent().putExtra("mapaName", online.getCode() + online.getPath()));
        ActivityMap2Test.idle(500);
        assertEquals(online, screen.mapController.getProvider());
        // the first frame asks for the tiles it shows, the next one draws them
        picture(screen);
        // Waits up to 50 rounds of about 100 ms for the first request to reach the server before
        // drawing again.
        for (int i = 0; i < 50 && requests.isEmpty(); i++) ActivityMap2Test.idle(100);
        Bitmap shown = picture(screen);
        // the tiles are fetched and decoded on the tile provider's threads
        for (int i = 0; i < 200 && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) != Color.BLUE; i++) {
            ActivityMap2Test.idle(100);
            shown = picture(screen);
        }
        // The path follows the URL template {$z}/{$x}/{$y}, so this request is zoom 2, x 1, y 1.
        assertTrue(requests.contains("/2/1/1.png"));
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
