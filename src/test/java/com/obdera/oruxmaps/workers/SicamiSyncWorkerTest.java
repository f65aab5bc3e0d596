/*
 * Runs the two-way sync worker against a local mock server whose dispatcher labels each request by
 * what it asks for, records that label in calls and answers with a fixed reply. Uploads get an id,
 * downloads get a prepared .kmz, and the three kinds of search get track lists. Before each test,
 * a two-point track is written to .kmz bytes, the API and download roots are pointed at the
 * server, the sync folder preference is set and a session is opened. The tests then check the
 * order of calls, the ids stored in the track database and the text of the result notification, or
 * that nothing is asked without a session.
 */
package com.obdera.oruxmaps.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import unnamed.OruxMapsApi;
import unnamed.ProfileUtils;
import unnamed.RideSummary;
import unnamed.KmlWriter;
import unnamed.Track;
import unnamed.TrackPoint2;
import unnamed.TrackDbOps;
import unnamed.TrackDownloader;

/** Two-way sync of the track list with the account's server, run by WorkManager, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class SicamiSyncWorkerTest {
    private final MockWebServer server = new MockWebServer();
    /** The "do" of each request the server got, in order. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * The reply to the first search; a test may replace it before syncing, as the error test does.
     */
    private String searchReply = "{\"error\":0,\"tracks\":[{\"id\":5}]}";

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body is read once here, because reading it consumes the buffer.
                String body = request.getBody().readUtf8();
                        // The checks run in order: a body with upload_kmz first, then a
                        // download_track query, then type=-1 before type=0 in the body, and any
                        // other request is the third search kind.
                        String call = body.contains("upload_kmz") ? "upload_kmz" : "download_track".equals(request.getRequestUrl().queryParameter("do")) ? "download_track"
                        : body.contains("type=-1") ? "search" : body.contains("type=0") ? "search0" : "search1";
                calls.add(call);
                switch (call) {
                    case "upload_kmz": return new MockResponse().setBody("{\"error\":0,\"id\":77}");
                    case "download_track": return new MockResponse().setBody(kmz());
                    case "search": return new MockResponse().setBody(searchReply);
                    // The type-0 search reports track 5 with type 2, the typeId the downloaded
                    // track is later expected to have.
                    case "search0": return new MockResponse().setBody("{\"error\":0,\"tracks\":[{\"id\":5,\"type\":2}]}");
                    default: return new MockResponse().setBody("{\"error\":0,\"tracks\":[]}");
                }
            }
        });
        // Written before any request can reach the dispatcher, which serves it for download_track.
        kmz = writeKmz();
        server.start();
        OruxMapsApi.SERVER_URL = server.url("/v4/").toString();
        TrackDownloader.DOWNLOAD_URL = server.url("/app2/").toString();
        SyncWork.install();
        // Commits a one-entry sync folder set to the current profile before any sync runs.
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit()
                .putStringSet("sicami_sync_fol", Collections.singleton("---")).commit();
        // A session with id 12 and a non-empty email, so the worker goes on to call the server.
        Aplicacion.instance.setSession(new RideSummary(12, "ana@mail.test", "pw", "ana", null, null, 0, 0, 0, false, 0));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The server's copy of track 5: a two-point track as the app writes it to a .kmz. */
    private static byte[] kmz;

    /**
     * A fresh buffer for each reply, because a buffer is emptied when it is sent as a response
     * body.
     */
    private static Buffer kmz() {
        return new Buffer().write(kmz);
    }

    private static byte[] writeKmz() throws Exception {
        // Two points one minute apart, written by the app's own KML writer; the bytes are then
        // read back from the track's source path.
        Track server = new Track("From the server", new Date(1_700_000_000_000L));
        server.getCurrent().appendPoint(new TrackPoint2(-3.7, 40.4, 650f, 1_700_000_000_000L), false);
        server.getCurrent().appendPoint(new TrackPoint2(-3.69, 40.41, 660f, 1_700_000_060_000L), false);
        KmlWriter.writeKml(Aplicacion.instance.getTempDir().getAbsolutePath(), server, true, true, null, false, false, false, true, false);
        return Files.readAllBytes(new File(server.getSourcePath()).toPath());
    }

    private static String notification() {
        NotificationManager manager = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(666);
        // Null until the result notification with id 666 is posted, which is what the tests wait
        // for.
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void uploadsTheLocalTrackAndDownloadsTheServersOne() throws Exception {
        Track local = Uploads.savedTrack("Recorded here");

        SicamiSyncWorker.runSyncNow();
        Uploads.await(() -> notification() != null);

        // every local track the server lacks goes up (this one and any the app keeps), then the server's new one comes down
        int uploads = java.util.Collections.frequency(calls, "upload_kmz");
        assertTrue(uploads >= 1);
        assertEquals("search", calls.get(0));
        // After the first search and the uploads come the type-0 search, the download of track 5
        // and the last search, in that order.
        assertEquals(List.of("search0", "download_track", "search1"), calls.subList(1 + uploads, calls.size()));
        // The uploaded local track now stores the id 77 taken from the upload reply.
        assertEquals(77, TrackDbOps.loadTrack(local.dbId, false, false, false).serverId);
        boolean downloaded = false;
        for (Object t : TrackDbOps.loadAllTracks(false, false)) downloaded |= ((Track) t).serverId == 5 && ((Track) t).typeId == 2;
        assertTrue(downloaded);
        // The message is formatted with the upload count and one download.
        assertEquals(Aplicacion.instance.getString(R.string.auto_sync_sic_msg, uploads, 1), notification());
    }

    @Test
    public void aServerErrorIsNotifiedAndNothingIsSent() throws Exception {
        searchReply = "{\"error\":1}";
        Uploads.savedTrack("Recorded here");

        SicamiSyncWorker.runSyncNow();
        Uploads.await(() -> notification() != null);

        // An error reply to the first search stops the sync, so no upload or later search follows.
        assertEquals(List.of("search"), calls);
        String[] errors = Aplicacion.instance.getResources().getStringArray(R.array.mt_errors);
        // The reply's error code 1 selects entry 1 of the error strings, which is joined after the
        // sync error text by a colon and a space.
        assertEquals(Aplicacion.instance.getString(R.string.err_sync_sic) + ": " + errors[1], notification());
    }

    @Test
    public void withoutASessionTheServerIsNotAsked() throws Exception {
        Aplicacion.instance.setSession(new RideSummary(0, "", "", null, null, null, 0, 0, 0, false, 0));
        SicamiSyncWorker.runSyncNow();
        // Waits until all sync work has succeeded, reusing the delete test's check; the worker
        // succeeds here without calling the server.
        Uploads.await(() -> SicamiDeleteWorkerTest.done(SicamiSyncWorker.class));
        assertTrue(calls.isEmpty());
        assertNull(notification());
    }
}
