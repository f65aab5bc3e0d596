/*
 * Serves BRouter replies from a bare socket HTTP server on a free loopback port. For each
 * connection it reads the request line, skips the headers up to the blank line and records the
 * request line. It answers the GeoJSON text when the query asks for format=geojson, otherwise the
 * GPX text, then closes. Setup points the "brouter_server" setting at this server. The test routes
 * between two points with a no-go waypoint, waits on the main looper for the callback, and checks
 * the query parameters and the track built from the replies.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BRouter over HTTP: the server the "brouter_server" setting names answers GPX and GeoJSON. */
@RunWith(RobolectricTestRunner.class)
public class BRouterTaskTest {
    /**
     * A GPX reply with two named turn waypoints and four track points.
     */
    static final String GPX = "<?xml version='1.0'?><gpx version='1.1' creator='test' xmlns='http://www.topografix.com/GPX/1/1'>"
            + "<wpt lat='40.001' lon='-3.0'><name>left</name></wpt>"
            + "<wpt lat='40.002' lon='-3.001'><name>take exit 3</name></wpt>"
            + "<trk><name>r</name><trkseg>"
            + "<trkpt lat='40.0' lon='-3.0'><ele>600</ele></trkpt><trkpt lat='40.001' lon='-3.0'><ele>601</ele></trkpt>"
            + "<trkpt lat='40.002' lon='-3.001'><ele>602</ele></trkpt><trkpt lat='40.003' lon='-3.001'><ele>603</ele></trkpt>"
            + "</trkseg></trk></gpx>";
    /**
     * A GeoJSON reply: "total-time" is 600, and the "messages" table has a header row and two rows
     * whose WayTags differ.
     */
    static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{"
            + "\"total-time\":\"600\",\"messages\":[[\"Longitude\",\"Latitude\",\"Elevation\",\"Distance\",\"WayTags\"],"
            + "[\"-3000000\",\"40001000\",\"601\",\"111\",\"highway=residential\"],"
            + "[\"-3001000\",\"40003000\",\"603\",\"250\",\"highway=track\"]]}}]}";

    ServerSocket server;
    /**
     * Filled by the server thread under its own lock.
     */
    final List<String> queries = new ArrayList<>();
    /**
     * Held in a field so the callback stays strongly reachable while the task runs.
     */
    Router.RouteCallback callback;

    /** A bare HTTP server: BRouter takes raw "|" in its query, which com.sun's server refuses. */
    @Before
    public void startServer() throws Exception {
        // A backlog of 5 lets several requests wait while one is served.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // stopServer closes the socket; accept() then throws, the exception is swallowed and
            // the loop condition ends the thread.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    String q = in.readLine();
                    // Reads up to the blank line that ends the headers; no request body is read.
                    while (!in.readLine().isEmpty()) { }
                    synchronized (queries) { queries.add(q); }
                    byte[] body = (q.contains("format=geojson") ? GEOJSON : GPX).getBytes("UTF-8");
                    OutputStream out = s.getOutputStream();
                    // Content-Length and "Connection: close" tell the client where the body ends.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    out.write(body);
                    out.flush();
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit()
                .putString("brouter_server", "http://127.0.0.1:" + server.getLocalPort() + "/brouter").commit();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void httpRouteIsReadWithTurnsAndNogos() throws Exception {
        Waypoint nogo = new Waypoint(null, 0, 0, -3.5, 40.5, 0f, null, 78, "", "");
        // The query is expected to carry this 150.7 radius as 150.
        nogo.setRadius(150.7, 0, 40.5, -3.5);
        Track[] result = new Track[1];
        boolean[] done = new boolean[1];
        // The task holds its callback weakly, as the planner screen holds it strongly.
        callback = (track, err) -> { result[0] = track; done[0] = true; };
        new BRouterTask().calculate(Arrays.asList(new Waypoint(null, 0, 0, -3.0, 40.0, 0f, null, 1, "", ""), nogo,
                        new Waypoint(null, 0, 0, -3.001, 40.003, 0f, null, 1, "", "")),
                callback, true, "trekking", null);
        // Up to 400 × 25 ms, about 10 s.
        for (int i = 0; i < 400 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done[0]);
        // Two requests must reach the server; only the first one's parameters are checked.
        assertEquals(2, queries.size());
        String q = queries.get(0);
        assertTrue(q, q.contains("profile=trekking"));
        // Only the start and end points appear in lonlats; the no-go point goes to "nogos"
        // instead.
        assertTrue(q, q.contains("lonlats=-3.0,40.0|-3.001,40.003"));
        assertTrue(q, q.contains("nogos=-3.5,40.5,150"));
        Track t = result[0];
        assertNotNull(t);
        // Two runs of way tags give two segments that share the point where the style changes.
        assertEquals(2, t.getSegments().size());
        // The reply's "total-time" of 600 s becomes 600 000 ms.
        assertEquals(600_000L, t.stoppedTime);
        List<Waypoint> w = t.getWaypoints();
        assertEquals(1000, w.get(0).type);   // left
        assertEquals(1011, w.get(1).type);   // take exit 3
    }
}
