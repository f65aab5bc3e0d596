/*
 * Checks the IBP index screen against a MockWebServer, started and shut down around each test,
 * with IbpClient.uploadUrl redirected to it. The screen begins the upload on its own as soon as it
 * is set up with a track id, and it finishes itself when the reply arrives. A successful reply
 * must yield a multipart POST that carries the GPX, a RESULT_OK whose "ibpdata" extra holds the
 * parsed ModalityData, and the same index written back to the stored track. An error reply must
 * cancel and show its reason in a toast.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.IbpClient;
import unnamed.ModalityData;
import unnamed.Track;
import unnamed.TrackDbOps;

/** The IBP index screen: the track's GPX goes to the analysis service, the index comes back onto the track. */
@RunWith(RobolectricTestRunner.class)
public class ActivityIbpIndexTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // uploadUrl is a static field, so it is reassigned in every setUp to the port of that
        // test's fresh server.
        IbpClient.uploadUrl = server.url("/api/").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void sendsTheGpxAndStoresTheIndexOnTheTrack() throws Exception {
        Track track = Uploads.savedTrack("Hill walk");
        // Only the "hiking" block's ibp value is checked later, as ModalityData.hikingIbp = 57.
        server.enqueue(new MockResponse().setBody(
                "{\"detectedmodality\":\"hiking\",\"reference\":\"r1\",\"hiking\":{\"ibp\":57,\"accuclimb\":120}}"));

        ActivityIbpIndex screen = Robolectric.buildActivity(ActivityIbpIndex.class,
                new Intent().putExtra("track_id", track.dbId)).setup().get();
        // No click is needed: setup alone starts the request, and finishing marks the end.
        Uploads.await(screen::isFinishing);

        // takeRequest waits at most 10 seconds and returns null if nothing arrived, so the lines
        // after it depend on the upload having been sent.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        String body = request.getBody().readUtf8();
        // The multipart part must be named UPLOADED_FILE and its content must hold track points.
        assertTrue(body.contains("name=\"UPLOADED_FILE\"") && body.contains("<trkpt"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ModalityData data = (ModalityData) shadowOf(screen).getResultIntent().getSerializableExtra("ibpdata");
        assertEquals(57, data.hikingIbp);
        // The database write can finish after the result is set, so the stored track is polled
        // until its index reads 57.
        Uploads.await(() -> {
            Track saved = TrackDbOps.loadTrack(track.dbId, false, false, true);
            return saved != null && saved.modalityData != null && saved.modalityData.hikingIbp == 57;
        });
    }

    @Test
    public void aServerErrorCancelsWithTheReason() throws Exception {
        Track track = Uploads.savedTrack("Hill walk");
        server.enqueue(new MockResponse().setBody("{\"error\":\"no points\"}"));

        ActivityIbpIndex screen = Robolectric.buildActivity(ActivityIbpIndex.class,
                new Intent().putExtra("track_id", track.dbId)).setup().get();
        Uploads.await(screen::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The toast list is used as the failure message; the server's "error" text is expected
        // after a colon at the end of a toast.
        assertTrue(Uploads.toasts().toString(), Uploads.toasts().stream().anyMatch(t -> t.endsWith(": no points")));
    }
}
