/*
 * Checks the worker that deletes tracks' server copies. Tracks are handed to deleteInBatches,
 * which queues work run through SyncWork, and each delete is a form POST to a local mock server
 * whose replies are queued in order. With a session, the track without a server copy is left out,
 * the other two are sent one request each, and the notification counts the deletes the server
 * accepted. Without a session, no request is made and the work stays enqueued after its first
 * attempt, waiting for a retry.
 */
package com.obdera.oruxmaps.workers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import unnamed.OruxMapsApi;
import unnamed.RideSummary;
import unnamed.Track;

/** Deleting tracks from the account's server copy, run by WorkManager, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class SicamiDeleteWorkerTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The API root is a static field, so it is pointed at the mock server before any work is
        // queued.
        OruxMapsApi.SERVER_URL = server.url("/v4/").toString();
        SyncWork.install();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A track known only by its server id; below, the track with -1 is the one expected to be left
     * out.
     */
    private static Track onServer(long serverId) {
        Track track = new Track();
        track.serverId = serverId;
        return track;
    }

    /**
     * True when every work tagged with the worker's class name has succeeded; also true when there
     * is none, since allMatch on an empty stream is true. The sync test reuses it.
     */
    static boolean done(Class<?> worker) {
        try {
            return WorkManager.getInstance(Aplicacion.instance).getWorkInfosByTag(worker.getName()).get().stream()
                    .allMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void deletesEachServerCopyAndTellsHowMany() throws Exception {
        Aplicacion.instance.setSession(new RideSummary(0, "ana@mail.test", "pw", null, null, null, 0, 0, 0, false, 0));
        // Replies go out in order: the first delete is accepted with error 0, the second reports
        // error 3, so one delete counts as done.
        server.enqueue(new MockResponse().setBody("{\"error\":0}"));
        server.enqueue(new MockResponse().setBody("{\"error\":3}"));

        // Returns 2 because the track with server id -1 is not queued.
        int queued = SicamiDeleteWorker.deleteInBatches(Arrays.asList(onServer(31), onServer(-1), onServer(32)));
        Uploads.await(() -> server.getRequestCount() == 2);

        assertEquals(2, queued);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The request body is a URL-encoded form, parsed by appending it as the query of an
            // arbitrary URL.
            HttpUrl form = HttpUrl.parse("http://x/?" + server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
            assertEquals("delete_track", form.queryParameter("do"));
            assertEquals("ana@mail.test", form.queryParameter("email"));
            ids.add(form.queryParameter("id"));
        }
        assertEquals(Arrays.asList("31", "32"), ids);
        NotificationManager manager = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(666);
        // The text is the delete message formatted with 1, the number of replies with error 0.
        assertEquals(Aplicacion.instance.getString(R.string.delete_sic_msg, 1),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void withoutASessionNothingIsSent() throws Exception {
        // A session with an empty email and password counts as no session here.
        Aplicacion.instance.setSession(new RideSummary(0, "", "", null, null, null, 0, 0, 0, false, 0));

        SicamiDeleteWorker.deleteInBatches(Arrays.asList(onServer(31)));
        // the ids are kept: the work waits to be tried again
        Uploads.await(() -> {
            try {
                return WorkManager.getInstance(Aplicacion.instance).getWorkInfosByTag(SicamiDeleteWorker.class.getName()).get().stream()
                        .allMatch(w -> w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() > 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // However many attempts were made, no request reached the server.
        assertEquals(0, server.getRequestCount());
    }
}
