/*
 * Draws a composite map made of two layers. The lower layer is an online map served by a local
 * server, which answers every tile with a blue PNG. The upper layer is an mbtiles whose one tile
 * is red on the left and clear on the right. The composite is stored in the maps database, and the
 * composite list is reloaded and looked up by name. The drawn tile must be red on the left and
 * blue where the overlay is clear. The test waits for the application to finish starting before it
 * writes or reloads anything.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Composite maps: the layers of an online and an offline map, stored in the maps database, drawn one over the other. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayeredTileProviderTest {

    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** An .mbtiles whose one tile (zoom 1, x 0, y 0) is red on its left half and clear on its right. */
    static void writeHalfRedMbtiles(File file) {
        // A new ARGB_8888 bitmap starts fully transparent, so only columns 0 to 127 turn red and
        // the right half stays clear.
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 128; x++) for (int y = 0; y < 256; y++) b.setPixel(x, y, Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name text, value text)");
        db.execSQL("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        // The bounds cover the whole Mercator world, so tile x 0, y 0 at zoom 1 lies inside them.
        db.execSQL("INSERT INTO metadata VALUES ('format', 'png'), ('bounds', '-180,-85,180,85')");
        ContentValues cv = new ContentValues();
        cv.put("zoom_level", 1);
        cv.put("tile_column", 0);
        // MBTiles counts rows from the south. At zoom 1 there are 2 rows, so row y 0 is stored as
        // tile_row 2^1 - 1 - 0 = 1.
        cv.put("tile_row", 1);
        cv.put("tile_data", png.toByteArray());
        db.insert("tiles", null, cv);
        db.close();
    }

    @Test
    public void aCompositeOfAnOnlineAndAnOfflineMapDrawsTheOfflineLayerOverTheOnlineOne() throws Exception {
        // Polls at most 300 times every 100 ms, about 30 seconds, and idles the main looper each
        // time so that posted startup work can finish.
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Aplicacion app = Aplicacion.instance;
        final byte[] blue = MbtilesLoaderTest.png(Color.BLUE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets the same blue tile, whatever its path.
            exchange.sendResponseHeaders(200, blue.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(blue);
            }
        });
        server.start();
        try (FileWriter w = new FileWriter(new File(app.settings.mapsDir, "onlinemapsources.xml"))) {
            // uid 9004 is the id the composite names for its base layer, and zooms 1 to 2 include
            // the zoom 1 tile drawn below.
            w.write("<onlinemapsources><onlinemapsource uid=\"9004\"><name>Local base</name>"
                    + "<url><![CDATA[http://127.0.0.1:" + server.getAddress().getPort() + "/{$z}/{$x}/{$y}.png]]></url>"
                    + "<minzoom>1</minzoom><maxzoom>2</maxzoom><projection>MERCATORESFERICA</projection>"
                    + "<servers></servers><cacheable>0</cacheable><downloadable>0</downloadable>"
                    + "</onlinemapsource></onlinemapsources>");
        }
        File overlay = new File(app.settings.mapsDir, "halfred.mbtiles");
        writeHalfRedMbtiles(overlay);
        // Both lists are reloaded so that the new XML source and the new mbtiles file are known
        // before the composite looks up its layers.
        app.logger.reload(AppLogger.ONLINE | AppLogger.OFFLINE);

        // the composite as its creation screen stores it: the online base below, the offline map on top
        MultiTrack made = new MultiTrack(app.logger.getOnlineMaps(), app.logger.getMaps(), "mix",
                new long[]{9004, 0}, new String[]{null, overlay.getAbsolutePath()},
                new float[]{1, 1}, new boolean[]{false, false}, null);
        // The parallel arrays give for each layer its online id or its file path, an opacity of 1
        // and a flag. A size of 2 shows that both layers were found in the lists.
        assertEquals(2, made.getTracks().size());
        made.setCode("mix");
        MapDatabase mdb = MapDatabase.getInstance();
        // The writable database is taken before the insert and released in finally, so a failing
        // insert does not leave it held.
        mdb.getWritableDb();
        try {
            mdb.insertMultiMap(made);
        } finally {
            mdb.release();
        }
        // The composite is reloaded from the database and then looked up under its name with the
        // "MxM: " prefix.
        app.logger.multiMaps.load();
        MapSource composite = app.logger.findMap("MxM: mix");
        assertNotNull(composite);

        TileManager tiles = TileManagerFactory.create(composite, false, false);
        Bitmap tile = tiles.getBitmap(new Tile(0, 0, 1, 256), 256);
        // Pixel 5,5 lies in the overlay's red half, and pixel 200,5 lies in its clear half, where
        // the blue base shows through.
        assertEquals(Color.RED, tile.getPixel(5, 5));
        assertEquals(Color.BLUE, tile.getPixel(200, 5));
    }
}
