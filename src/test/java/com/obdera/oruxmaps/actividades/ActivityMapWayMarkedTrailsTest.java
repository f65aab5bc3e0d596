/*
 * Runs the way-marked trails screen against a local HTTP server that records every request path.
 * The server answers paths containing /gpx with a three-point GPX track and all other paths with a
 * one-route list. The server address goes into the profile's wmt_server setting with a {type}
 * placeholder, which the requests show filled with hiking. The test searches by map box, binds the
 * single row, downloads that route's GPX and opens it on the map, checking the request paths in
 * order.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.ProfileUtils;

/** Waymarked trails: routes in the map area from the route server, one downloaded as GPX and opened on the map. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapWayMarkedTrailsTest {
    /**
     * One route with id 123; that id reappears in the GPX request path and in the saved file name.
     */
    static final String LIST = "{\"results\":[{\"id\":123,\"name\":\"Ridge path\",\"group\":\"REG\",\"itinerary\":[\"Pass\",\"Summit\"]}]}";
    static final String GPX = "<?xml version='1.0'?><gpx version='1.1' creator='t' xmlns='http://www.topografix.com/GPX/1/1'><trk><name>Ridge path</name><trkseg>"
            + "<trkpt lat='40.40' lon='-3.70'/><trkpt lat='40.41' lon='-3.69'/><trkpt lat='40.42' lon='-3.69'/></trkseg></trk></gpx>";

    /**
     * Set up and stopped around each test by the Before and After methods.
     */
    HttpServer server;
    /**
     * Filled on the server's threads and read by the test, so adds are synchronized on the list;
     * index 0 holds the list request and index 1 the GPX download.
     */
    final List<String> paths = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().toString();
            synchronized (paths) { paths.add(p); }
            // Any path containing /gpx gets the track, so one context serves both the list request
            // and the details request.
            byte[] body = (p.contains("/gpx") ? GPX : LIST).getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit()
                .putString("wmt_server", "http://127.0.0.1:" + server.getAddress().getPort() + "/{type}/api/v1").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Idles the main looper and sleeps 25 ms up to 2400 times, about a minute, then asserts the
     * condition so that a timeout fails the test.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void searchesTheAreaDownloadsARouteAndOpensItOnTheMap() throws Exception {
        waitFor(Aplicacion.instance::isStarted);   // screens opened before the start completes close at once
        ActivityMapWayMarkedTrails screen = Robolectric.buildActivity(ActivityMapWayMarkedTrails.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_bbox));
        RecyclerView list = screen.findViewById(R.id.rv);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(paths.get(0), paths.get(0).startsWith("/hiking/api/v1/list/by_area?limit=99&bbox="));
        // The row is created and bound by hand with view type 0 instead of being read from the
        // list's laid-out children.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("Ridge path", ((TextView) row.itemView.findViewById(R.id.Tv_tipo)).getText().toString());

        screen.handleTrailAction(R.id.bt_down, screen.foundRoutes.get(0));   // the row's "download" action
        waitFor(() -> screen.currentTrack != null);
        assertEquals("/hiking/api/v1/details/relation/123/geometry/gpx", paths.get(1));
        // The three trkpt elements of the reply give a track of size 3.
        assertEquals(3, screen.currentTrack.size());

        screen.handleTrailAction(R.id.bt_map, screen.foundRoutes.get(0));    // "open on the map"
        // The start is recorded on the application rather than on the screen, so the intent is
        // read from the application's shadow.
        Intent open = shadowOf(Aplicacion.instance).getNextStartedActivity();
        assertEquals(ActivityMap2.class.getName(), open.getComponent().getClassName());
        // The saved file name is built from WMT_ and route id 123.
        assertTrue(open.getData().getPath().endsWith("WMT_123__.gpx"));
        assertTrue(open.getBooleanExtra("istrack", false));
    }
}
