/*
 * Covers the account's own online tracks screen against a loopback HttpServer that records each
 * request's decoded body and query. The server chooses its reply from the request: download_track
 * gets the KMZ bytes, search_track gets the shared route list, and anything else gets STATS. The
 * listing test expects a stats call followed by a search filtered by the stats id, and a single
 * row. Choosing the download option on that row must then save the track locally with its server
 * id. The sharing test checks that a password containing '&' comes back whole from the launched
 * URIs.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.OruxMapsApi;
import unnamed.RideSummary;
import unnamed.Track;
import unnamed.TrackDbOps;

/** The account's own online tracks: its totals and tracks read from the server, one downloaded into the database. */
@RunWith(RobolectricTestRunner.class)
public class ActivityOruxMapsTracksTest {
    /**
     * The id 7 in this reply is the value the following search must send as users=7.
     */
    static final String STATS = "{\"error\":0,\"stats\":{\"id\":7,\"routes\":1,\"sites\":2,\"distance\":5.2,\"duration\":5400}}";

    HttpServer server;
    final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Body and query are joined with '?' so an assertion finds a parameter wherever it was
            // sent. A request with no query appends the text "null", because getRawQuery returns
            // null.
            String req = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8")
                    + "?" + ex.getRequestURI().getRawQuery(), "UTF-8");
            synchronized (requests) { requests.add(req); }
            // download_track is checked first, so a request matching both words gets the KMZ.
            byte[] body = req.contains("download_track") ? ActivityDownloadTracksTest.kmz()
                    : (req.contains("search_track") ? ActivityDownloadTracksTest.LIST : STATS).getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        OruxMapsApi.SERVER_URL = OruxMapsApi.MIGRATED_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/v4/";
        RideSummary session = new RideSummary(0, "ana@example.org", "pw", "Ana", null, new Date(), 60, 0, 0, false, 0);
        // Unlike the route-detail test, the session is marked active before it is installed.
        session.setActive(true);
        Aplicacion.instance.session = session;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsTheAccountsTracksAndDownloadsOne() throws Exception {
        waitFor(Aplicacion.instance::isStarted);   // screens opened before the start completes close at once
        ActivityOruxMapsTracks screen = Robolectric.buildActivity(ActivityOruxMapsTracks.class).setup().get();
        RecyclerView list = screen.findViewById(android.R.id.list);
        // The single row appears only after both the stats and search calls have completed.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(requests.get(0), requests.get(0).contains("do=my_stats"));
        assertTrue(requests.get(1), requests.get(1).contains("do=search_track") && requests.get(1).contains("users=7"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.amigo).getVisibility());

        // The RecyclerView has no layout here, so a row is created and bound by hand to read its
        // name and to click it.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("Ridge loop", ((TextView) row.itemView.findViewById(R.id.tv_name)).getText().toString());
        row.itemView.performClick();
        // Clicking the row opens an AlertDialog with a choice list.
        ListView choice = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choice.performItemClick(choice.getAdapter().getView(1, null, choice), 1, 1);    // download
        // The entry's imported flag is set once the download has been saved, and its localId then
        // names the stored track.
        waitFor(() -> screen.tracks.get(0).imported);
        assertTrue(requests.get(2), requests.get(2).contains("do=download_track") && requests.get(2).contains("id=77"));
        Track saved = TrackDbOps.loadTrack(screen.tracks.get(0).localId, true, false, false);
        assertEquals(77L, saved.serverId);
        // The downloaded KMZ must yield three stored points and keep the server id 77.
        assertEquals(3, saved.size());
    }

    @Test
    public void sharesTheTrackAndTheLocationWithTheWholePassword() throws Exception {
        // The '&' in this password must be escaped in the shared URIs; otherwise getQueryParameter
        // would return only "pw".
        RideSummary session = new RideSummary(0, "ana@example.org", "pw&1", "Ana", null, new Date(), 60, 0, 0, false, 0);
        session.setActive(true);
        Aplicacion.instance.session = session;
        waitFor(Aplicacion.instance::isStarted);
        ActivityOruxMapsTracks screen = Robolectric.buildActivity(ActivityOruxMapsTracks.class).setup().get();
        // Each share starts an activity, and getNextStartedActivity returns them in launch order.
        screen.shareTrack(77, "nothing");
        Uri track = shadowOf(screen).getNextStartedActivity().getData();
        assertEquals("pw&1", track.getQueryParameter("password"));
        assertEquals("nothing", track.getQueryParameter("option"));
        screen.shareCurrentLocation();
        Uri location = shadowOf(screen).getNextStartedActivity().getData();
        assertEquals("ana@example.org", location.getQueryParameter("user"));
        assertEquals("pw&1", location.getQueryParameter("password"));
    }
}
