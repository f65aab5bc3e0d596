/*
 * Tests rating and commenting a searched online route against a JDK HttpServer on a free loopback
 * port. Every request body is URL-decoded and recorded in arrival order, and every reply is the
 * same COMMENTS JSON. OruxMapsApi's base URLs are pointed at the server and a session is installed
 * before the screen opens. The test fills in and confirms the comment form, then expects exactly
 * three calls in order (rate, comment, feedback) and a comment list built from the last reply.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler;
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

/** A searched online route rated and commented: the rating, then the comment, then the comments read again. */
@RunWith(RobolectricTestRunner.class)
public class ActivityOruxMapsRouteDetallTest {
    /**
     * Fixed reply to every request. Its single comment entry is why the list must end with exactly
     * one row.
     */
    static final String COMMENTS = "{\"status\":0,\"rate\":4.5,\"rate_count\":2,\"comments\":[{\"id\":9,"
            + "\"user_email\":\"luis@example.org\",\"user\":\"Luis\",\"comment\":\"Great views\",\"rate\":5,\"created\":1700000000}]}";

    HttpServer server;
    /**
     * Filled by the server's handler thread and read by the test thread; additions are
     * synchronized on the list itself.
     */
    final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Decoding the whole body turns '+' and %-escapes back into text, so assertions can
            // match plain strings such as "comment=Worth it".
            String req = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
            synchronized (requests) { requests.add(req); }
            byte[] body = COMMENTS.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Both base URLs get the same local address, so requests reach this server whichever base
        // the client uses.
        OruxMapsApi.SERVER_URL = OruxMapsApi.MIGRATED_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/v4/";
        Aplicacion.instance.session = new RideSummary(0, "ana@example.org", "pw", "Ana", null, new Date(), 60, 0, 0, false, 0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls up to 2400 times, idling the main looper and then sleeping 25 ms, about 60 seconds in
     * all. Idling runs the callbacks that background work posted. The final assert fails the test
     * if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void ratesAndCommentsTheRouteThenShowsTheComments() throws Exception {
        waitFor(Aplicacion.instance::isStarted);   // screens opened before the start completes close at once
        SearchTracksMessageHandler.TrackSearched route = new SearchTracksMessageHandler.TrackSearched();
        route.id = 77;
        route.name = "Ridge loop";
        route.userEmail = "ana@example.org";
        route.description = "Along the ridge";
        ActivityOruxMapsRouteDetall screen = Robolectric.buildActivity(ActivityOruxMapsRouteDetall.class,
                new Intent(Aplicacion.instance, ActivityOruxMapsRouteDetall.class).putExtra("ruta", route)).setup().get();
        assertEquals("Ridge loop", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());

        screen.findViewById(R.id.tv_comentar).performClick();
        // The dialog opened by the comment link is the latest one shown.
        Dialog form = ShadowDialog.getLatestDialog();
        ((RatingBar) form.findViewById(R.id.rb_puntos)).setRating(4);
        ((EditText) form.findViewById(R.id.et_comment)).setText("Worth it");
        form.findViewById(R.id.confirm_button).performClick();
        ListView comments = screen.findViewById(R.id.list_comments);
        // The one-row list comes from the feedback reply, the last of the three calls, so by then
        // all three have been recorded.
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
        assertEquals(3, requests.size());
        // The rating bar's value is sent as a float, so a rating of 4 appears as "rate=4.0".
        assertTrue(requests.get(0), requests.get(0).contains("do=rate_track") && requests.get(0).contains("rate=4.0") && requests.get(0).contains("id=77"));
        assertTrue(requests.get(1), requests.get(1).contains("do=comment_track") && requests.get(1).contains("comment=Worth it"));
        assertTrue(requests.get(2), requests.get(2).contains("do=feedback_track"));
        // Passing a null convertView makes the adapter inflate a fresh row for inspection.
        View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("Great views", ((TextView) row.findViewById(R.id.tv_comment)).getText().toString());
    }
}
