/*
 * Tests the athlete's Strava routes screen against a MockWebServer set as StravaServer's root and
 * reset to null afterwards. A token valid for an hour is saved. One route is queued for the list,
 * followed by a GPX that the app's own writer produces from a two-point track. The test opens the
 * screen for athlete 7, checks the paged list request, clicks the row, confirms the dialog, and
 * expects the second request to export that route's GPX.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.teldarix.stravazpot.common.api.StravaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import unnamed.AlertBuilder;
import unnamed.Track;

/** The athlete's Strava routes: listed, and the GPX of the chosen one fetched for import, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRoutesStravaTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Only the root is given; the request paths checked below show that the client adds
        // /api/v3/ itself.
        StravaServer.setRootUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        // The root URL is static, so it is cleared before the server goes away.
        StravaServer.setRootUrl(null);
        server.shutdown();
    }

    @Test
    public void listsTheRoutesAndFetchesTheChosenOnesGpx() throws Exception {
        // The expiry is in epoch seconds: the current second plus 3600, one hour ahead.
        TokenStore.saveToken(Aplicacion.instance, "STRAVA_STATS_PREFERENCES", "acc-1", "ref-1",
                System.currentTimeMillis() / 1000 + 3600, "Ana");
        server.enqueue(new MockResponse().setBody("[{\"id\":301,\"name\":\"Coast loop\",\"distance\":8000.0}]"));
        Track route = new Track("Coast loop", new java.util.Date(1_700_000_000_000L));
        route.getCurrent().appendPoint(new unnamed.TrackPoint2(-8.1, 43.1, 10f, 1_700_000_000_000L), false);
        route.getCurrent().appendPoint(new unnamed.TrackPoint2(-8.2, 43.2, 20f, 1_700_000_060_000L), false);
        // Serving GPX from GpxWriter gives the importer a file in the app's own output format.
        server.enqueue(new MockResponse().setBody(unnamed.GpxWriter.toGpxBytes(route, "UTF-8").toString("UTF-8")));
        Uploads.started();

        ActivityRoutesStrava screen = Robolectric.buildActivity(ActivityRoutesStrava.class,
                new Intent().putExtra("athlete", 7L)).setup().get();
        RecyclerView list = screen.findViewById(android.R.id.list);
        Uploads.await(() -> list.getAdapter().getItemCount() == 1);
        // Requests are taken in arrival order; this first one is the list page with page 1 and 40
        // per page.
        assertEquals("/api/v3/athletes/7/routes?page=1&per_page=40", server.takeRequest(5, TimeUnit.SECONDS).getPath());

        // Measuring and laying out in a 1000 by 2000 area makes the RecyclerView create view
        // holders, so position 0 can be found and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Uploads.await(() -> ShadowDialog.getLatestDialog() instanceof AlertBuilder);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // A count of 2 means the export request has followed the list request.
        Uploads.await(() -> server.getRequestCount() == 2);

        // Route id 301 from the list reply must be the one exported.
        assertEquals("/api/v3/routes/301/export_gpx", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }
}
