/*
 * Tests ActivityTracksStrava, the screen that lists the athlete's Strava activities, against a
 * local MockWebServer. The server uses a dispatcher that answers by path instead of a queue, so
 * the screen may make its calls in any order and any number of times. Every request is logged in
 * seen as its method, path with query, Authorization header and body, and the tests make their
 * assertions on that log. The cases are a valid login, an expired login refreshed before the list
 * loads, a first login through the login screen, linking a stored track to a matching activity,
 * and a 401 that clears the login.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityTracks;
import com.obdera.oruxmapsIGN.R;
import com.teldarix.stravazpot.common.api.StravaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.AlertBuilder;
import unnamed.TrackDbOps;

/** The list of the athlete's Strava activities, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTracksStravaTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Filled on the server's thread and read on the test thread, hence the synchronized list.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * volatile because the dispatcher reads it on the server's thread; a test sets it before
     * building the screen.
     */
    private volatile int activitiesStatus = 200;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // encodedPath leaves out the query, so the switch matches
                // /api/v3/athlete/activities whatever paging parameters come with it.
                String path = request.getRequestUrl().encodedPath();
                // readUtf8 drains the body, so it is read here once, only for the log; a GET logs
                // an empty body.
                seen.add(request.getMethod() + " " + request.getPath() + " " + request.getHeader("Authorization")
                        + " " + request.getBody().readUtf8());
                switch (path) {
                    case "/oauth/token":
                        // A refresh and a code exchange both get the new token acc-2, which
                        // expires one hour from now, in seconds.
                        return new MockResponse().setBody("{\"access_token\":\"acc-2\",\"refresh_token\":\"ref-2\","
                                + "\"expires_at\":" + (System.currentTimeMillis() / 1000 + 3600) + "}");
                    case "/api/v3/athlete":
                        return new MockResponse().setBody("{\"id\":7,\"firstname\":\"Ana\",\"lastname\":\"Ruiz\",\"email\":\"a@b.c\"}");
                    case "/api/v3/athletes/7/stats":
                        return new MockResponse().setBody("{}");
                    case "/api/v3/athlete/activities":
                        // The status is 200 unless a test changes it, and the body stays the same
                        // either way. It holds two activities: 11 has start times and a start
                        // point, while 12 has none, so the list tests wait for exactly 2 items.
                        return new MockResponse().setResponseCode(activitiesStatus).setBody(
                                "[{\"id\":11,\"name\":\"Morning Ride\",\"type\":\"Ride\",\"distance\":12000.0,"
                                        + "\"start_date\":\"2023-11-14T22:13:20Z\",\"start_date_local\":\"2023-11-14T23:13:20Z\","
                                        + "\"start_latlng\":[40.4,-3.7]},"
                                        + "{\"id\":12,\"name\":\"Evening Run\",\"type\":\"Run\",\"distance\":5000.0}]");
                    default:
                        // Any other path gets a 404.
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        StravaServer.setRootUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        StravaServer.setRootUrl(null);
        server.shutdown();
    }

    private static void login(long expiresAt) {
        TokenStore.saveToken(Aplicacion.instance, "STRAVA_STATS_PREFERENCES", "acc-1", "ref-1", expiresAt, "Ana");
    }

    @Test
    public void listsTheAthletesActivities() {
        // An expiry one hour ahead keeps the stored token acc-1 in use with no refresh.
        login(System.currentTimeMillis() / 1000 + 3600);
        // The screen needs a started app; Uploads.started waits for start-up, or sets the started
        // state if start-up never ends.
        Uploads.started();
        ActivityTracksStrava screen = Robolectric.buildActivity(ActivityTracksStrava.class).setup().get();
        RecyclerView list = screen.findViewById(android.R.id.list);
        Uploads.await(() -> list.getAdapter().getItemCount() == 2);

        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("GET /api/v3/athlete/activities?")
                && s.contains("page=1") && s.contains("per_page=40") && s.contains("Bearer acc-1")));
        // The header view shows the athlete as last name, comma, first name, built from the
        // /api/v3/athlete reply.
        assertEquals("Ruiz, Ana", ((TextView) screen.findViewById(R.id.amigo).findViewById(R.id.tv_nombre)).getText().toString());
    }

    @Test
    public void anExpiredLoginIsRefreshedFirst() {
        // An expiry of 1000 seconds after the epoch is long past, so the stored token counts as
        // expired.
        login(1000);
        Uploads.started();
        ActivityTracksStrava screen = Robolectric.buildActivity(ActivityTracksStrava.class).setup().get();
        RecyclerView list = screen.findViewById(android.R.id.list);
        Uploads.await(() -> list.getAdapter().getItemCount() == 2);

        // The refresh must be the first request, made before any API call uses the old token.
        String refresh = seen.get(0);
        assertTrue(refresh, refresh.startsWith("POST /oauth/token ") && refresh.contains("refresh_token=ref-1")
                && refresh.contains("grant_type=refresh_token"));
        // The refreshed token replaces the stored one.
        assertEquals("acc-2", TokenStore.loadToken(screen, "STRAVA_STATS_PREFERENCES").accessToken);
        assertTrue(seen.stream().anyMatch(s -> s.startsWith("GET /api/v3/athlete/activities?") && s.contains("Bearer acc-2")));
    }

    /** On first use the Strava login opens; once it answers, the activities of the first page are listed. */
    @Test
    public void afterTheFirstLoginTheFirstPageIsListed() {
        // No login is stored in this test, so building the screen starts the login activity for a
        // result.
        Uploads.started();
        ActivityTracksStrava screen = Robolectric.buildActivity(ActivityTracksStrava.class).setup().get();
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The returned code is sent to /oauth/token; that reply gives acc-2, which the list
        // request must then carry.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("StravaLoginActivity.RESULT_CODE", "code-1"));
        RecyclerView list = screen.findViewById(android.R.id.list);
        Uploads.await(() -> list.getAdapter().getItemCount() == 2);

        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("GET /api/v3/athlete/activities?")
                && s.contains("page=1") && s.contains("Bearer acc-2")));
    }

    /** Strava gives the local start time with a Z too (Madrid, UTC+1, here); the track started at the same instant. */
    @Test
    public void aSyncLinksTheStoredTrackThatStartedWhereAndWhenTheActivityDid() {
        login(System.currentTimeMillis() / 1000 + 3600);
        Uploads.started();
        // Hands the screen the stored tracks through the app's tracks_list extra, as a list
        // holding one item.
        ActivityTracks.TrackItem item = new ActivityTracks.TrackItem();
        // The track's first point, at 40.40, -3.70 and 1_700_000_000_000 ms, matches activity 11's
        // start_latlng and its start_date of 1_700_000_000 s; start_date_local is one hour later.
        item.track = Uploads.savedTrack("Morning ride");
        Aplicacion.instance.putExtra("tracks_list", new ArrayList<>(List.of(item)));
        ActivityTracksStrava screen = Robolectric.buildActivity(ActivityTracksStrava.class).setup().get();
        RecyclerView list = screen.findViewById(android.R.id.list);
        Uploads.await(() -> list.getAdapter().getItemCount() == 2);

        // Asserting the click's result checks that the screen handled menu item 499.
        assertTrue(shadowOf(screen).clickMenuItem(499));
        // The dialog appears only after background work, so it is polled for before its button is
        // pressed.
        Uploads.await(() -> ShadowDialog.getLatestDialog() instanceof AlertBuilder);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // The match is written to the database: the stored track's stravaId becomes 11, the first
        // activity's id.
        Uploads.await(() -> TrackDbOps.loadTrack(item.track.dbId, false, false, false).stravaId == 11);
    }

    @Test
    public void aRevokedLoginIsForgottenAndTheScreenCloses() {
        login(System.currentTimeMillis() / 1000 + 3600);
        // The activities call now answers 401 even though the token is not expired.
        activitiesStatus = 401;
        Uploads.started();
        ActivityTracksStrava screen = Robolectric.buildActivity(ActivityTracksStrava.class).setup().get();
        Uploads.await(screen::isFinishing);

        // loadToken returns null because the revoked login was removed from storage.
        assertNull(TokenStore.loadToken(screen, "STRAVA_STATS_PREFERENCES"));
    }
}
