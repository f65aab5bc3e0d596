/*
 * Tests ActivityStrava, the screen that uploads a stored track to Strava, against a local
 * MockWebServer set as StravaServer's root. With a valid login, the screen posts the track to the
 * uploads endpoint, returns the new id in its result and queues a StravaUpdaterWorker. Without a
 * login, it first starts MiStravaLoginActivity; the code returned from there is exchanged at the
 * token endpoint, and the new token is saved through TokenStore. Each test queues exactly the one
 * reply it expects.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiStravaLoginActivity;
import com.obdera.oruxmaps.workers.StravaUpdaterWorker;
import com.obdera.oruxmaps.workers.SyncWork;
import com.obdera.oruxmapsIGN.R;
import com.teldarix.stravazpot.common.api.StravaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.Track;

/** The Strava upload screen, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStravaTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        StravaServer.setRootUrl(server.url("/").toString());
        // Done before any screen is built, because the upload test later queries WorkManager for
        // the work the screen queued.
        SyncWork.install();
    }

    @After
    public void tearDown() throws Exception {
        StravaServer.setRootUrl(null);
        server.shutdown();
    }

    /**
     * expiresAt is in epoch seconds, as the callers' currentTimeMillis() / 1000 shows; acc-1 is
     * the token the upload must send as Bearer.
     */
    private static void login(long expiresAt) {
        TokenStore.saveToken(Aplicacion.instance, "STRAVA_STATS_PREFERENCES", "acc-1", "ref-1", expiresAt, "Ana");
    }

    @Test
    public void uploadsTheGpxAndQueuesTheSportTypeUpdate() throws Exception {
        login(System.currentTimeMillis() / 1000 + 3600);
        Track track = Uploads.savedTrack("Sunday run");
        // The queued upload reply carries id 55 and a processing status; 55 is the value the
        // result intent must hold.
        server.enqueue(new MockResponse().setBody("{\"id\":55,\"status\":\"Your activity is still being processed.\"}"));

        ActivityStrava screen = Robolectric.buildActivity(ActivityStrava.class,
                new Intent().putExtra("track_id", track.dbId).putExtra("title", "Sunday run")).setup().get();
        Uploads.await(() -> screen.track != null);
        ((Spinner) screen.findViewById(R.id.Sp_tipoGPX)).setSelection(2); // Run
        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        Uploads.await(screen::isFinishing);

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/v3/uploads", request.getPath());
        assertEquals("Bearer acc-1", request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        // The multipart body holds a gzipped GPX part, the title from the intent and the text
        // orux_track.
        assertTrue(body.contains("gpx.gz") && body.contains("Sunday run") && body.contains("orux_track"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(55L, shadowOf(screen).getResultIntent().getLongExtra("strava_id", -1));
        // Work is looked up by its tag, the worker's class name. A single item in ENQUEUED state
        // shows the update was queued once and has not run yet.
        List<WorkInfo> work = WorkManager.getInstance(Aplicacion.instance)
                .getWorkInfosByTag(StravaUpdaterWorker.class.getName()).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void withoutALoginTheStravaLoginCodeIsExchangedForATokenThatIsStored() throws Exception {
        Track track = Uploads.savedTrack("Sunday run");
        // The one queued reply answers the token exchange; its athlete's first and last names are
        // joined into the stored user name.
        server.enqueue(new MockResponse().setBody("{\"access_token\":\"acc-9\",\"refresh_token\":\"ref-9\","
                + "\"expires_at\":2000000000,\"athlete\":{\"id\":7,\"firstname\":\"Ana\",\"lastname\":\"Ruiz\"}}"));
        ActivityStrava screen = Robolectric.buildActivity(ActivityStrava.class,
                new Intent().putExtra("track_id", track.dbId)).setup().get();
        Uploads.await(() -> screen.track != null && screen.progressDialog == null); // loaded, then handed to the screen

        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(MiStravaLoginActivity.class.getName(), login.getComponent().getClassName());
        // Feeds the login screen's result back to ActivityStrava by hand, with the code under the
        // extra key that ActivityStrava reads.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("StravaLoginActivity.RESULT_CODE", "code-5"));
        // The exchange finishes off the main thread, so the test polls until a token is stored.
        Uploads.await(() -> TokenStore.loadToken(screen, "STRAVA_STATS_PREFERENCES") != null);

        String form = server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        // The token request is a URL-encoded form carrying the code from the login result and the
        // authorization_code grant.
        assertTrue(form, form.contains("code=code-5") && form.contains("grant_type=authorization_code"));
        TokenStore.StoredToken stored = TokenStore.loadToken(screen, "STRAVA_STATS_PREFERENCES");
        assertEquals("acc-9", stored.accessToken);
        assertEquals("ref-9", stored.refreshToken);
        // expires_at from the reply is stored unchanged, in seconds.
        assertEquals(2000000000L, stored.expiresAt);
        assertEquals("Ana Ruiz", stored.userName);
    }
}
