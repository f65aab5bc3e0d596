/*
 * Runs the online place search against a local HTTP server that plays a Nominatim-style geocoder.
 * searchSprings starts the map, serves two places as JSON, points the profile's geocoder
 * preference at the server, and drives the map's search dialog into the search screen. It then
 * waits until both places are listed. choose presses the first row and an option of its menu, then
 * hands the screen's result back to the map. The fields main, here and search carry state from
 * searchSprings to choose and to the assertions, so searchSprings must run first.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import unnamed.TrackRepository;
import unnamed.Waypoint;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySearchTest {

    /**
     * The server is created per test and stopped after it, so that no listener outlives the test.
     */
    private HttpServer server;
    /**
     * The handler adds to this list on the server's thread while the test reads it on its own
     * thread, hence the copy-on-write list.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        // A test that fails before the server is created leaves this field null, so the check
        // avoids a second error on top of the first one.
        if (server != null) server.stop(0);
    }

    /**
     * Builds one geocoder hit as a JSON object, with lat and lon given as strings. Locale.US keeps
     * the decimal point whatever the default locale is. For example, place("Near spring", 40.0,
     * -3.7) gives lat "40.000000" and lon "-3.700000", and the display name is "Near spring,
     * Somewhere".
     */
    private static String place(String name, double lat, double lon) {
        return String.format(Locale.US, "{\"lat\":\"%f\",\"lon\":\"%f\",\"name\":\"%s\",\"display_name\":\"%s, Somewhere\"}", lat, lon, name, name);
    }

    /**
     * main, here and search are written by searchSprings and read by choose and by the tests.
     */
    private ActivityMap2 main;
    private Location here;
    private Intent search;

    /** From the map's search button, the places of a local geocoder for "spring", nearest first. */
    private ActivitySearch searchSprings() throws Exception {
        Aplicacion app = MapsScreens.started();
        main = Robolectric.buildActivity(ActivityMap2.class).setup().get();
        idle();
        here = main.mapController.getLocation();
        // The far place is served first and the near one second, so a nearest-first list proves
        // that the screen sorts the places itself.
        String answer = "[" + place("Far spring", here.getLatitude() + 0.2, here.getLongitude()) + ","
                + place("Near spring", here.getLatitude() + 0.01, here.getLongitude()) + "]";
        // Port 0 lets the system choose a free port, and the port actually taken is read back when
        // the preference is written.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request's query string is recorded before the same fixed answer is sent back.
        server.createContext("/search", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The exact body length is given, so the client receives a sized response and not a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The geocoder's base address is replaced in the current profile, so the search goes to
        // this server and not to the public service.
        ProfileUtils.getProfilePrefs(app.settings.profileName).edit()
                .putString("geocoder_nominatim", "http://127.0.0.1:" + server.getAddress().getPort()).commit();

        // the map's search button asks for the words and the geocoder (the OSM one unless chosen before)
        main.onAction(R.id.button_search, null);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.et_keywords)).setText("spring");
        // Confirming the dialog makes the map start the search screen with the typed words.
        ask.findViewById(R.id.confirm_button).performClick();
        search = MapsScreens.next(main);
        ActivitySearch screen = Robolectric.buildActivity(ActivitySearch.class, search).setup().visible().get();
        // The loop runs up to 300 idles and stops once two places are in, so a missing answer
        // fails at the assertions instead of hanging.
        for (int i = 0; i < 300 && screen.results.size() < 2; i++) idle(); // asked on a background thread
        idle();
        return screen;
    }

    /** Presses the first place of the list and an option of the list it offers, and hands the result to the map. */
    private void choose(ActivitySearch screen, int option) throws Exception {
        ((android.view.ViewGroup) screen.findViewById(android.R.id.list)).getChildAt(0).performClick();
        // Pressing a row opens a list dialog of actions for that place, and the option index
        // chooses one of them.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options.getListView()).performItemClick(option);
        // The screen finishes only after its work is done, so finishing is the signal that its
        // result is ready.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) idle(); // a waypoint is saved on the worker pool first
        // Robolectric does not send the result back, so it is delivered to the map under the
        // intent that started the search.
        shadowOf(main).receiveResult(search, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    @Test
    public void placesFoundByTheGeocoderAreListedNearestFirstAndTheOneChosenIsShownOnTheMap() throws Exception {
        ActivitySearch screen = searchSprings();
        // The first request must carry the typed word as its q parameter.
        assertTrue(queries.get(0).contains("q=spring"));
        android.view.ViewGroup list = screen.findViewById(android.R.id.list);
        assertEquals("Near spring", ((TextView) list.getChildAt(0).findViewById(R.id.Tv_nombre)).getText().toString());
        assertEquals("Far spring", ((TextView) list.getChildAt(1).findViewById(R.id.Tv_nombre)).getText().toString());

        // a place pressed is shown on the map: the map centres on it
        choose(screen, 1);
        // Option 1 marks the result as a waypoint to show, which is what makes the map centre on
        // it.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("wpt_show", false));
        // The map's centre is compared with the near place's coordinates to five decimals, the
        // precision that the served JSON has.
        assertEquals(here.getLatitude() + 0.01, main.mapController.getLocation().getLatitude(), 1e-5);
        assertEquals(here.getLongitude(), main.mapController.getLocation().getLongitude(), 1e-5);
    }

    @Test
    public void aPlaceMadeAWaypointIsSavedAndAddedToTheTrack() throws Exception {
        ActivitySearch screen = searchSprings();
        // Option 0 turns the place into a waypoint, which is saved and then returned to the map.
        choose(screen, 0);
        Waypoint made = null;
        // The waypoint is looked up by name among the logged track's waypoints, and the last match
        // wins.
        for (Waypoint w : main.trackLogger.track.getWaypoints()) if ("Near spring".equals(w.name)) made = w;
        assertNotNull(made);
        // Reading the waypoint back from the repository by its id checks that it was stored as
        // well as added to the track.
        assertEquals("Near spring", TrackRepository.findById(made.id, false).name);
    }
}
