/*
 * Checks that the downloader fetches the 3x3 block of SRTM3 tiles around a point, unzips each into
 * the DEM folder, and falls back to a second server. Each test writes a region table "smtr.bin"
 * into the app's files folder to say which cells exist and in which folder. It then starts a local
 * HTTP server and points the srtm_url and srtm_url2 preferences at it. It waits on a latch for the
 * asynchronous callback before checking the .hgt files and the requested paths.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The DEM of the 3x3 degrees around a point, fetched as zipped SRTM3 tiles from the servers the settings name. */
@RunWith(RobolectricTestRunner.class)
public class SrtmDownloaderTest {

    private HttpServer server;
    /**
     * Written by the server's handler threads while the test thread reads it afterwards, hence a
     * thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        // Stopping with zero delay frees the port at once so the next test can bind its own
        // server.
        if (server != null) server.stop(0);
    }

    /**
     * Builds a zip with one entry of four bytes; the handler names the entry after the requested
     * tile minus ".zip", e.g. N40W004.hgt.
     */
    private static byte[] zip(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(new byte[]{0, 100, 0, 101});
        }
        return bytes.toByteArray();
    }

    @Test
    public void downloadsAndUnzipsTheTilesAroundAPointFallingBackToTheSecondServer() throws Exception {
        // Waits up to 300 x 100 ms, 30 s, for the app to finish starting, running main-looper
        // tasks between checks so start-up can progress.
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Aplicacion app = Aplicacion.instance;
        // the SRTM3 region of each 1x1 degree cell: two cells a byte, 180 bytes a latitude row
        byte[] regions = new byte[121 * 180];
        for (int lat = 39; lat <= 41; lat++) {
            regions[lat * 180 + 178] = 0x11;            // W004 and W003: Eurasia
            // Leaving N39W005 at 0 makes the downloader skip it, so the 3x3 block yields 8 tiles
            // instead of 9.
            if (lat != 39) regions[lat * 180 + 177] = 0x01; // W005: Eurasia, no data at N39W005
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "smtr.bin"))) {
            out.write(regions);
        }
        // Port 0 lets the system choose a free port, read back from getAddress() to build the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String name = path.substring(path.lastIndexOf('/') + 1);
            // the first server lacks N41W005, the second has every tile
            boolean served = path.startsWith("/second/Eurasia/") || path.startsWith("/first/Eurasia/") && !name.startsWith("N41W005");
            byte[] body = new byte[0];
            try {
                if (served) body = zip(name.replace(".zip", ""));
            } catch (Exception ignored) {
            }
            // A 404 is sent with length -1, which tells HttpServer there is no body.
            exchange.sendResponseHeaders(served ? 200 : 404, served ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // commit() writes synchronously, so the downloader reads the new server URLs.
        ProfileUtils.getDefaultPrefs().edit().putString("srtm_url", base + "/first/")
                .putString("srtm_url2", base + "/second/").commit();
        File dem = new File(app.settings.demDir);

        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger count = new AtomicInteger();
        // The point 40.5, -3.5 lies in cell N40W004, so the block spans N39 to N41 and W005 to
        // W003; the callback receives the number of tiles obtained.
        new SrtmDownloader().downloadAsync(40.5, -3.5, n -> {
            count.set(n);
            done.countDown();
        }, false);
        // The callback runs off the test thread, so the latch bounds the wait at 60 s and fails
        // the test if it never fires.
        assertTrue(done.await(60, TimeUnit.SECONDS));

        // Nine cells minus the empty N39W005 gives 8.
        assertEquals(8, count.get());
        List<String> names = new ArrayList<>();
        for (String name : dem.list()) if (name.endsWith(".hgt")) names.add(name);
        Collections.sort(names);
        assertEquals("[N39W003.hgt, N39W004.hgt, N40W003.hgt, N40W004.hgt, N40W005.hgt, N41W003.hgt, N41W004.hgt, N41W005.hgt]",
                names.toString());
        // Once unzipped, the downloaded archive is removed, leaving only the .hgt.
        assertFalse(new File(dem, "N40W004.hgt.zip").exists());
        // after the first server failed, the rest came from the second
        assertEquals("[/first/Eurasia/N40W005.hgt.zip, /first/Eurasia/N41W005.hgt.zip, /second/Eurasia/N41W005.hgt.zip, "
                + "/second/Eurasia/N39W004.hgt.zip, /second/Eurasia/N40W004.hgt.zip, /second/Eurasia/N41W004.hgt.zip, "
                + "/second/Eurasia/N39W003.hgt.zip, /second/Eurasia/N40W003.hgt.zip, /second/Eurasia/N41W003.hgt.zip]", requests.toString());
    }

    /** A point on a whole west degree lies in the cell that starts there: at -4.0 the block runs W005 to W003. */
    @Test
    public void aPointOnAWholeWestDegreeFetchesTheBlockAroundItsOwnCell() throws Exception {
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Aplicacion app = Aplicacion.instance;
        byte[] regions = new byte[121 * 180];
        for (int lat = 39; lat <= 41; lat++) {
            // Here every cell of the block has data, so all nine tiles are expected.
            regions[lat * 180 + 177] = 0x11; // W006 and W005: Eurasia
            regions[lat * 180 + 178] = 0x11; // W004 and W003: Eurasia
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "smtr.bin"))) {
            out.write(regions);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[0];
            try {
                // This server answers every path with 200 and a zip of the requested tile.
                body = zip(path.substring(path.lastIndexOf('/') + 1).replace(".zip", ""));
            } catch (Exception ignored) {
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Both URLs point at the same server, so no fallback is involved.
        ProfileUtils.getDefaultPrefs().edit().putString("srtm_url", base).putString("srtm_url2", base).commit();

        CountDownLatch done = new CountDownLatch(1);
        // With longitude -4.0 the point belongs to the W004 cell running from -4 to -3, so its
        // neighbours are W005 and W003, not W006.
        new SrtmDownloader().downloadAsync(40.5, -4.0, n -> done.countDown(), false);
        assertTrue(done.await(60, TimeUnit.SECONDS));

        List<String> names = new ArrayList<>();
        for (String name : new File(app.settings.demDir).list()) if (name.endsWith(".hgt")) names.add(name);
        Collections.sort(names);
        // All nine tiles are present, with W006 absent, confirming which cell the whole degree was
        // assigned to.
        assertEquals("[N39W003.hgt, N39W004.hgt, N39W005.hgt, N40W003.hgt, N40W004.hgt, N40W005.hgt, N41W003.hgt, N41W004.hgt, N41W005.hgt]",
                names.toString());
    }
}
