/*
 * Drives the ActivitySicami upload screen end to end against a local MockWebServer whose address
 * is written into OruxMapsApi.SERVER_URL. setUp also puts a logged-in session on
 * Aplicacion.instance. Each test saves a track, queues one JSON reply, opens the screen on that
 * track, renames it and presses upload. It then checks the screen's result intent and the track's
 * row in TrackDbOps. They must carry the id from the reply, or -1 when the reply's error field is
 * nonzero.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import unnamed.OruxMapsApi;
import unnamed.RideSummary;
import unnamed.Track;
import unnamed.TrackDbOps;

/** Uploading a track to the account's server, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySicamiTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // SERVER_URL is static, so it is set here before any screen is built, and every screen in
        // the test talks to this server.
        OruxMapsApi.SERVER_URL = server.url("/v4/").toString();
        Aplicacion.instance.setSession(new RideSummary(12, "ana@mail.test", "pw", "ana", null, null, 0, 0, 0, false, 0));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Only one reply is queued, so the upload must be the only request. The first await waits for
     * the track to load and the type spinner to get its adapter; clicking upload before then would
     * find no track to send. The method returns once the screen is finishing, so its result can be
     * read.
     */
    private ActivitySicami upload(Track track, String reply) {
        server.enqueue(new MockResponse().setBody(reply));
        ActivitySicami screen = Robolectric.buildActivity(ActivitySicami.class,
                new Intent().putExtra("track_id", track.dbId)).setup().get();
        Uploads.await(() -> screen.track != null && screen.typeSpinner.getAdapter() != null);
        ((EditText) screen.findViewById(R.id.et_name)).setText("Hills at dawn");
        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        Uploads.await(screen::isFinishing);
        return screen;
    }

    @Test
    public void sendsTheTrackAsKmzAndKeepsTheServersId() throws Exception {
        Track track = Uploads.savedTrack("Morning");
        ActivitySicami screen = upload(track, "{\"error\":0,\"id\":88}");

        // takeRequest waits up to 10 seconds and returns null if nothing arrived, which would fail
        // this line before any assertion runs.
        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(body, body.contains("upload_kmz") && body.contains("ana@mail.test"));
        // The body is a multipart form whose parts include one named kmz and one named real.
        assertTrue(body, body.contains("name=\"kmz\"") && body.contains("name=\"real\""));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(88L, shadowOf(screen).getResultIntent().getLongExtra("server_id", -1));
        // The row is updated off the main thread, so it is polled rather than read once; 88 is the
        // id from the queued reply.
        Uploads.await(() -> TrackDbOps.loadTrack(track.dbId, false, false, false).serverId == 88);
        assertEquals("Hills at dawn", TrackDbOps.loadTrack(track.dbId, false, false, false).getName());
    }

    @Test
    public void aServerErrorKeepsTheTrackOffTheServer() throws Exception {
        Track track = Uploads.savedTrack("Morning");
        ActivitySicami screen = upload(track, "{\"error\":1}");

        // With error 1 the result intent still exists; the default of 0 here lets the assertion
        // tell a missing extra apart from the -1 the screen writes.
        assertEquals(-1L, shadowOf(screen).getResultIntent().getLongExtra("server_id", 0));
        assertEquals(-1L, TrackDbOps.loadTrack(track.dbId, false, false, false).serverId);
    }
}
