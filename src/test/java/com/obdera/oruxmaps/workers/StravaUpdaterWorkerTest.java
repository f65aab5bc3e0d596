/*
 * Checks that a delayed Strava upload check, run by WorkManager against a local MockWebServer,
 * polls the upload until it is processed, then sets the activity's sport type and stores the
 * activity id on the track. Three canned responses are enqueued, and the server hands them out in
 * request order: an upload still processing, the same upload now carrying its activity id, and the
 * answer to the update. SyncWork.passDelay skips each delay. Because SyncWork runs work on the
 * calling thread, the server's request count shows how far the worker has got.
 */
package com.obdera.oruxmaps.workers;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.TokenStore;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.teldarix.stravazpot.common.api.StravaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.Track;
import unnamed.TrackDbOps;

/** The delayed check of a Strava upload, run by WorkManager, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class StravaUpdaterWorkerTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Points the Strava client at the mock server, so the paths asserted below are the API
        // paths under its root.
        StravaServer.setRootUrl(server.url("/").toString());
        SyncWork.install();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the root URL set in setUp before the server stops.
        StravaServer.setRootUrl(null);
        server.shutdown();
    }

    @Test
    public void aProcessedUploadGivesTheTrackItsActivityAndSportType() throws Exception {
        // The token's expiry is one hour from now, in seconds since the epoch, as the division by
        // 1000 gives.
        TokenStore.saveToken(Aplicacion.instance, "STRAVA_STATS_PREFERENCES", "acc-1", "ref-1",
                System.currentTimeMillis() / 1000 + 3600, "Ana");
        Track track = Uploads.savedTrack("Sunday run");
        server.enqueue(new MockResponse().setBody("{\"id\":55,\"status\":\"Your activity is still being processed.\"}"));
        server.enqueue(new MockResponse().setBody("{\"id\":55,\"activity_id\":999,\"status\":\"Your activity is ready.\"}"));
        server.enqueue(new MockResponse().setBody("{\"id\":999}"));

        // Upload id 55 matches the "id" in the canned responses and the path /api/v3/uploads/55
        // asserted below.
        StravaUpdaterWorker.enqueueUpload(track.dbId, 55, "Run", 1);
        SyncWork.passDelay(StravaUpdaterWorker.class);
        Uploads.await(() -> server.getRequestCount() == 1);
        assertEquals("/api/v3/uploads/55", server.takeRequest(5, TimeUnit.SECONDS).getPath());

        // not processed yet: checked again four minutes later
        WorkInfo again = WorkManager.getInstance(Aplicacion.instance)
                .getWorkInfosByTag(StravaUpdaterWorker.class.getName()).get().stream()
                .filter(w -> w.getState() == WorkInfo.State.ENQUEUED).findFirst().get();
        // The re-enqueued job's initial delay is read from its WorkSpec and must be 240000 ms;
        // passDelay back-dates the job by this same field.
        assertEquals(TimeUnit.MINUTES.toMillis(4), WorkManagerImpl.getInstance(Aplicacion.instance).getWorkDatabase()
                .workSpecDao().getWorkSpec(again.getId().toString()).initialDelay);
        SyncWork.passDelay(StravaUpdaterWorker.class);
        // Three requests: the first poll, the second poll, and the PUT to the activity.
        Uploads.await(() -> server.getRequestCount() == 3);
        // The first request was taken already, so this takes the second poll. The next take gets
        // the update, which follows once activity_id 999 is known.
        assertEquals("/api/v3/uploads/55", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        RecordedRequest update = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("PUT /api/v3/activities/999", update.getMethod() + " " + update.getPath());
        assertEquals("sport_type=Run", update.getBody().readUtf8());
        Uploads.await(() -> TrackDbOps.loadTrack(track.dbId, false, false, false).stravaId == 999);
    }
}
