/*
 * Checks that a POST queued through the call queue still gets its reply when the local server
 * waits sixteen seconds before answering. A call that gave up after fifteen seconds or less would
 * fail this test. The server is stopped after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Calls of the upload clients, run against a local server. */
public class HttpCallQueueTest {
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void aReplyThatTakesOverFifteenSecondsStillArrives() throws Exception {
        // Port 0 lets the system pick a free port, which the URL below reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(16000);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes());
            }
        });
        server.start();
        String[] got = new String[1];
        // The callback stores the HTTP code, or the message when no response came. The assertion
        // follows with no wait, so the test needs the callback to have run before enqueuePost
        // returns.
        new HttpCallQueue((response, code, message) -> got[0] = response == null ? message : "" + response.code()).enqueuePost("http://127.0.0.1:" + server.getAddress().getPort() + "/up", null, null, null, null, null, null);
        assertEquals("200", got[0]);
    }
}
