/*
 * Checks multitracking end to end against a MockWebServer. It sets a signed-in session and a
 * shortened send interval, switches tracking on from the map menu, and posts a location event on
 * the event bus. The form the tracker posts must carry the account's email and the fix's position
 * and time. The same menu action then switches tracking off. The test then checks that the
 * tracker's timer is cancelled and that the request count stops growing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Multitracking, switched on from the map's menu, posts this device's position to the own server (a local one). */
@RunWith(RobolectricTestRunner.class)
public class MultitrackTrackerTest {

    /** The next form the server gets whose field do=request carries a position. */
    private static HttpUrl nextPosition(MockWebServer server) throws Exception {
        // Polls for up to ten seconds, idling the main looper each round so queued work runs.
        // Requests without a position are skipped, and null comes back on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            RecordedRequest r = server.takeRequest(50, TimeUnit.MILLISECONDS);
            if (r == null) continue;
            // The body is a URL-encoded form. Prefixing a dummy URL lets HttpUrl decode its
            // fields.
            HttpUrl form = HttpUrl.parse("http://x/?" + r.getBody().readUtf8());
            if ("request".equals(form.queryParameter("do")) && form.queryParameter("lat") != null) return form;
        }
        return null;
    }

    @Test
    public void theMapMenuStartsAndStopsSendingThePosition() throws Exception {
        Aplicacion app = Aplicacion.instance;
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().setBody("{\"error\":0}");
                }
            });
            server.start();
            // Points the API's static server address at the mock server's /v4/ path.
            OruxMapsApi.SERVER_URL = server.url("/v4/").toString();
            // An active session has to be set before the tracker sends anything. Its email is
            // expected back in the posted form.
            RideSummary session = new RideSummary(12, "ana@mail.test", "pw", "Ana", null, null, 0, 0, 0, false, 0);
            session.setActive(true);
            app.setSession(session);
            ActivityMap2 map = Robolectric.buildActivity(ActivityMap2.class).setup().get();
            // the loader keeps 15 s at least; the test sends every 300 ms
            app.settings.multiTime = 300;

            map.onAction(R.id.nav_multi, null);
            assertTrue(app.settings.multitrackActive);
            Location fix = new Location("gps");
            fix.setLatitude(40.5);
            fix.setLongitude(-3.25);
            fix.setTime(1_700_000_000_000L);
            app.eventBus.post(new LocationEvent(fix, 0, 0, 0));

            HttpUrl form = nextPosition(server);
            assertNotNull(form);
            assertEquals("ana@mail.test", form.queryParameter("email"));
            assertEquals("40.5", form.queryParameter("lat"));
            assertEquals("-3.25", form.queryParameter("lon"));
            // The fix time in milliseconds comes back as an ISO-8601 UTC timestamp to the second.
            assertEquals("2023-11-14T22:13:20Z", form.queryParameter("recorded"));

            map.onAction(R.id.nav_multi, null);
            assertFalse(app.settings.multitrackActive);
            // the send timer is cancelled: it takes no more tasks
            assertThrows(IllegalStateException.class, () -> MultitrackTracker.getInstance().timer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                }
            }, 1));
            // a send the timer made just before may still be on its way (the form is posted from a pool thread)
            int sent = -1;
            // Waits until the count stays unchanged over one 400 ms step, for at most 25 rounds.
            // sent starts at -1 so at least one round runs.
            for (int i = 0; i < 25 && server.getRequestCount() != sent; i++) {
                sent = server.getRequestCount();
                Thread.sleep(400);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One more second with no new request shows that nothing is still on its way.
            Thread.sleep(1000);
            assertEquals(sent, server.getRequestCount());
        }
    }
}
