/*
 * Starts a local HTTP server whose handler waits sixteen seconds before it sends a three-byte
 * body. It then checks that FileDownloader.downloadToFile, despite the delay, returns a file
 * holding exactly those bytes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import com.obdera.oruxmaps.Aplicacion;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Files fetched from a local server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private HttpServer server;

    @After
    public void stop() {
        // A zero delay frees the port at once; the null check covers a test that ended before the
        // server was created.
        if (server != null) server.stop(0);
    }

    @Test
    public void aDownloadThatTakesOverFifteenSecondsIsKept() throws Exception {
        byte[] body = {1, 2, 3};
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Sixteen seconds puts the first response byte past a fifteen-second wait.
                Thread.sleep(16000);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        File dest = new File(Aplicacion.instance.getTempDir(), "slow.kmz");
        File got = FileDownloader.downloadToFile("http://127.0.0.1:" + server.getAddress().getPort() + "/t", dest.getAbsolutePath(), null);
        assertArrayEquals(body, Files.readAllBytes(got.toPath()));
    }
}
