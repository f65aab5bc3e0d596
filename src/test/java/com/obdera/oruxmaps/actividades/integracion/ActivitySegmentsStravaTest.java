/*
 * Tests the athlete's starred Strava segments screen against a MockWebServer set as StravaServer's
 * root. In the first test the server sends one segment and then its streams. The screen lists the
 * segment, and the row's choice dialog plus a confirmation import it, so the test finds the stored
 * track by name and checks its second point. In the second test a 401 must close the screen with
 * an auth-error toast and delete the stored token.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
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
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.AlertBuilder;
import unnamed.Track;
import unnamed.TrackDbOps;

/** The athlete's starred Strava segments: listed, and the chosen one imported as a track, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySegmentsStravaTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        StravaServer.setRootUrl(server.url("/").toString());
        // Runs before each test, after the server is started and the root is set.
        Uploads.started();
    }

    @After
    public void tearDown() throws Exception {
        StravaServer.setRootUrl(null);
        server.shutdown();
    }

    /**
     * Saves the access and refresh tokens under the Strava preferences key, with expiresAt in
     * epoch seconds.
     */
    private static void token(long expiresAt) {
        TokenStore.saveToken(Aplicacion.instance, "STRAVA_STATS_PREFERENCES", "acc-1", "ref-1", expiresAt, "Ana");
    }

    @Test
    public void importsTheChosenSegmentsStreamsAsATrack() throws Exception {
        token(System.currentTimeMillis() / 1000 + 3600);
        server.enqueue(new MockResponse().setBody("[{\"id\":41,\"name\":\"Col climb\",\"distance\":1200.0}]"));
        // Streams keyed by type: each latlng pair is [latitude, longitude] and altitude runs
        // parallel, so the second point must be 43.2, -8.2 at 20 m.
        server.enqueue(new MockResponse().setBody("{\"latlng\":{\"data\":[[43.1,-8.1],[43.2,-8.2]]},"
                + "\"altitude\":{\"data\":[10.0,20.0]}}"));

        ActivitySegmentsStrava screen = Robolectric.buildActivity(ActivitySegmentsStrava.class).setup().get();
        RecyclerView list = screen.findViewById(android.R.id.list);
        Uploads.await(() -> list.getAdapter().getItemCount() == 1);
        RecordedRequest page = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v3/segments/starred?page=1&per_page=40", page.getPath());
        // The saved access token must go out as a Bearer header.
        assertEquals("Bearer acc-1", page.getHeader("Authorization"));

        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Idling the main looper lets the row click's choice dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The pick then opens a confirmation dialog, whose positive button starts the import.
        Uploads.await(() -> ShadowDialog.getLatestDialog() instanceof AlertBuilder);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();

        // The import_ok toast marks the end of the import.
        Uploads.await(() -> Uploads.toasted(screen.getString(R.string.import_ok)));
        RecordedRequest streams = server.takeRequest(5, TimeUnit.SECONDS);
        // Only the path prefix is fixed; the list of requested keys after it is not asserted.
        assertTrue(streams.getPath(), streams.getPath().startsWith("/api/v3/segments/41/streams?key_by_type=true&keys="));
        Track saved = null;
        // Finds the imported track among all stored tracks by its segment name; if several match,
        // the last one wins.
        for (Object t : TrackDbOps.loadAllTracks(false, false)) if ("Col climb".equals(((Track) t).getName())) saved = (Track) t;
        // Reloaded by id with the first flag set, which is the form whose points are read below.
        saved = TrackDbOps.loadTrack(saved.dbId, true, false, false);
        assertEquals(2, saved.getCurrent().size());
        assertEquals(43.2, saved.getCurrent().getPoints().get(1).latitude, 1e-9);
        assertEquals(-8.2, saved.getCurrent().getPoints().get(1).longitude, 1e-9);
        assertEquals(20f, saved.getCurrent().getPoints().get(1).altitude, 0.01f);
    }

    @Test
    public void aRefusedTokenIsForgotten() {
        token(System.currentTimeMillis() / 1000 + 3600);
        // A 401 in reply to the first page request.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"message\":\"Authorization Error\"}"));

        ActivitySegmentsStrava screen = Robolectric.buildActivity(ActivitySegmentsStrava.class).setup().get();
        // The screen closes itself after the refused request.
        Uploads.await(screen::isFinishing);
        assertTrue(Uploads.toasted(screen.getString(R.string.error_auth_strava)));
        // loadToken returning null shows the refused token was removed from storage.
        assertEquals(null, TokenStore.loadToken(Aplicacion.instance, "STRAVA_STATS_PREFERENCES"));
    }
}
