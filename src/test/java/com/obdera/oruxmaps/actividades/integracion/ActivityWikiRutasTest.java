/*
 * Tests ActivityWikiRutas, which uploads a stored track to a route wiki as soon as it opens,
 * against a local MockWebServer set as WikiUploader.uploadUrl. The account comes from the
 * profile's wikirutas_user and wikirutas_pass preferences. With them set, the screen posts one
 * multipart form with the account and the GPX. It then shows a dialog when the reply has a url, or
 * shows a toast and closes when it has an error. With an empty account, it closes at once and
 * sends nothing.
 */
package com.obdera.oruxmaps.actividades.integracion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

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
import unnamed.ProfileUtils;
import unnamed.Track;
import unnamed.WikiUploader;

/** The route-wiki upload screen, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWikiRutasTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The full upload URL, path included, is static and set before any screen is built.
        WikiUploader.uploadUrl = server.url("/upload.do").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * commit() writes both values synchronously, so they are in place before the screen reads
     * them; the last test passes empty strings for no account.
     */
    private static void account(String user, String pass) {
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit()
                .putString("wikirutas_user", user).putString("wikirutas_pass", pass).commit();
    }

    @Test
    public void uploadsTheTrackAsGpxWithTheAccountAndOffersTheTrip() throws Exception {
        account("ana", "pw");
        Track track = Uploads.savedTrack("Hill walk");
        server.enqueue(new MockResponse().setBody("{\"url\":\"http://localhost/trip/9\"}"));

        // setup() alone starts the upload; no button is pressed.
        Robolectric.buildActivity(ActivityWikiRutas.class, new Intent().putExtra("track_id", track.dbId)).setup();
        Uploads.await(() -> server.getRequestCount() > 0);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        String body = request.getBody().readUtf8();
        // The user and password go as form fields beside the file part, which holds the GPX points
        // and the track's name.
        assertTrue(body, body.contains("name=\"user\"") && body.contains("ana") && body.contains("pw"));
        assertTrue(body, body.contains("name=\"file\"") && body.contains("<trkpt") && body.contains("Hill walk"));

        Uploads.await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theServersErrorIsShownAndTheScreenCloses() throws Exception {
        account("ana", "pw");
        Track track = Uploads.savedTrack("Hill walk");
        // The text of the reply's error field is what the toast must show.
        server.enqueue(new MockResponse().setBody("{\"error\":\"bad password\"}"));

        ActivityWikiRutas screen = Robolectric.buildActivity(ActivityWikiRutas.class,
                new Intent().putExtra("track_id", track.dbId)).setup().get();
        Uploads.await(screen::isFinishing);
        // Uploads.toasted matches both the app's TextView toasts and plain text ones.
        assertTrue(Uploads.toasted("bad password"));
    }

    @Test
    public void withoutAnAccountNothingIsSent() {
        // Empty user and password count as no account.
        account("", "");
        ActivityWikiRutas screen = Robolectric.buildActivity(ActivityWikiRutas.class,
                new Intent().putExtra("track_id", 1L)).setup().get();
        assertTrue(screen.isFinishing());
        assertTrue(Uploads.toasted(screen.getString(R.string.no_user)));
        // A count of zero shows the account check comes before any request.
        assertEquals(0, server.getRequestCount());
    }
}
