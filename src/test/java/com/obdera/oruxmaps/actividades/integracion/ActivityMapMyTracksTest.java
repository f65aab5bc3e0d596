/*
 * Exercises the MapMyTracks upload screen against a MockWebServer whose URL, user and password are
 * put into the current profile's preferences before each test. The server first answers with a 401
 * Basic challenge and then with a success XML. The client therefore sends the request twice, and
 * only the retry carries credentials. The test checks that retry's path, Basic Authorization
 * header and form fields, and then waits for the screen to finish with the success toast.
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

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.ProfileUtils;
import unnamed.Track;

/** The MapMyTracks upload screen, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMapMyTracksTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // commit() writes synchronously, so the settings are in place before the screen reads them
        // on start.
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit()
                .putString("mapmytracks_url", server.url("/api/").toString())
                .putString("mapmytracks_user", "ana").putString("mapmytracks_pass", "pw").commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void uploadsTheTrackWithTheAccountAndReportsSuccess() throws Exception {
        Track track = Uploads.savedTrack("Evening run");
        // Responses are served in the order they are enqueued: this challenge answers the first,
        // unauthenticated request, which makes the client retry with Basic credentials.
        server.enqueue(new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"api\""));
        server.enqueue(new MockResponse().setBody("<?xml version=\"1.0\"?><message><type>success</type></message>"));

        ActivityMapMyTracks screen = Robolectric.buildActivity(ActivityMapMyTracks.class,
                new Intent().putExtra("track_id", track.dbId)).setup().get();
        Uploads.await(() -> screen.track != null && screen.progressDialog == null); // loaded, then handed to the screen
        screen.findViewById(R.id.Bt_uploadGPX).performClick();
        // More than one request means the authenticated retry has reached the server.
        Uploads.await(() -> server.getRequestCount() > 1);

        // Discards the first, challenged request so that the next take returns the retry.
        server.takeRequest(10, TimeUnit.SECONDS);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/", request.getPath());
        assertEquals(okhttp3.Credentials.basic("ana", "pw"), request.getHeader("Authorization"));
        // The body is key=value pairs joined by '&'. Prefixing a dummy URL and '?' lets HttpUrl
        // decode them as query parameters.
        HttpUrl form = HttpUrl.parse("http://x/?" + request.getBody().readUtf8());
        assertEquals("upload_activity", form.queryParameter("request"));
        assertTrue(form.queryParameter("gpx_file").contains("<trkpt"));
        assertEquals("private", form.queryParameter("status"));
        Uploads.await(screen::isFinishing);
        assertTrue(Uploads.toasted(screen.getString(R.string.trip_cargado_ok)));
    }
}
