/*
 * Drives live tracking against a MockWebServer whose URL, user and password are written to the
 * profile preferences. Each test first queues a 401 with a Basic challenge, then the replies the
 * service is meant to receive. It starts the live-tracking service, sets the current track's
 * points and moves the main looper's clock on by 21 seconds so that an upload is due. The first
 * test checks the start_activity form and the activity id that is kept. The second test stops the
 * service before the id is handled and checks that a third request follows and that no id is kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live tracking posts the new points of the recording to the MapMyTracks server the settings name (a server on this machine). */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingServiceTest {

    /**
     * Idles the looper and waits up to 200 times 25 ms for a first request. If that request has no
     * Authorization header, it is the first try that got the 401, so the following request is
     * returned instead.
     */
    static RecordedRequest next(MockWebServer server) throws Exception {
        for (int i = 0; i < 200 && server.getRequestCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        RecordedRequest r = server.takeRequest(10, TimeUnit.SECONDS);
        // the first call goes without the account; the 401 asks for it
        return r.getHeader("Authorization") == null ? server.takeRequest(10, TimeUnit.SECONDS) : r;
    }

    @Test
    public void newPointsArePostedToTheServerEveryTwentySeconds() throws Exception {
        Aplicacion app = Aplicacion.instance;
        try (MockWebServer server = new MockWebServer()) {
            // The 401 and its challenge are queued first, so the credentialed retry gets the
            // activity_started reply with id 77.
            server.enqueue(new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"api\""));
            server.enqueue(new MockResponse().setBody("<message><type>activity_started</type><activity_id>77</activity_id></message>"));
            server.start();
            // commit writes the preferences at once, so they are in place before the service
            // starts.
            ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putString("mapmytracks_url", server.url("/api/").toString())
                    .putString("mapmytracks_user", "ana").putString("mapmytracks_pass", "pw").commit();
            TrackLogger.getInstance().createNewTrack();
            Track track = TrackLogger.getInstance().getCurrentTrack();
            track.setName("Run");

            // what the live-tracking dialog's OK does
            assertTrue(app.tracker.startService(TrackerService.TrackerType.LIVETRACKING, "public", "running"));
            assertTrue(app.settings.liveTrackingActive);
            // two fixes recorded since
            track.setPoints(new java.util.ArrayList<>(java.util.List.of(new TrackPoint2(-3.70, 40.42, 650, 1_700_000_000_000L),
                    new TrackPoint2(-3.71, 40.43, 655, 1_700_000_010_000L))));
            // Moving the clock on by 21 seconds passes the 20-second interval named by the test
            // and runs whatever the looper has due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

            RecordedRequest request = next(server);
            assertEquals("/api/", request.getPath());
            assertEquals(okhttp3.Credentials.basic("ana", "pw"), request.getHeader("Authorization"));
            // The form body is parsed as a query string after a placeholder URL so that its fields
            // can be read by name.
            HttpUrl form = HttpUrl.parse("http://x/?" + request.getBody().readUtf8());
            assertEquals("start_activity", form.queryParameter("request"));
            assertEquals("public", form.queryParameter("privacy"));
            // Each point is written as latitude, longitude, altitude and time in seconds, each
            // followed by a space. For example 1_700_000_000_000 ms becomes 1700000000, and -3.70
            // prints as -3.7.
            assertEquals("40.42 -3.7 650.0 1700000000 40.43 -3.71 655.0 1700000010 ", form.queryParameter("points"));
            // The reply is handled after the request was recorded, so the test idles and waits up
            // to 400 times 25 ms for the id to appear.
            for (int i = 0; i < 400 && LiveTrackingService.getInstance().idMyTrack != 77; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals(77, LiveTrackingService.getInstance().idMyTrack);
            app.tracker.stopService(TrackerService.TrackerType.LIVETRACKING);
        }
    }

    @Test
    public void anActivityIdArrivingAfterStopIsNotKeptForTheNextSession() throws Exception {
        Aplicacion app = Aplicacion.instance;
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"api\""));
            server.enqueue(new MockResponse().setBody("<message><type>activity_started</type><activity_id>77</activity_id></message>"));
            // The third reply answers the request sent to end the activity whose id arrived after
            // the stop.
            server.enqueue(new MockResponse().setBody("<message><type>activity_stopped</type></message>"));
            server.start();
            ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putString("mapmytracks_url", server.url("/api/").toString())
                    .putString("mapmytracks_user", "ana").putString("mapmytracks_pass", "pw").commit();
            TrackLogger.getInstance().createNewTrack();
            Track track = TrackLogger.getInstance().getCurrentTrack();
            assertTrue(app.tracker.startService(TrackerService.TrackerType.LIVETRACKING, "public", "running"));
            track.setPoints(new java.util.ArrayList<>(java.util.List.of(new TrackPoint2(-3.70, 40.42, 650, 1_700_000_000_000L))));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            next(server);
            // stopped before the server's reply with the new activity's id is handled
            app.tracker.stopService(TrackerService.TrackerType.LIVETRACKING);
            for (int i = 0; i < 400 && server.getRequestCount() < 3; i++) { // the late id ends that activity
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals(3, server.getRequestCount());
            // -1 means that the service holds no activity id.
            assertEquals(-1, LiveTrackingService.getInstance().idMyTrack);
        }
    }
}
