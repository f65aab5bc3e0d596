/*
 * Checks that one dispatch of a saved track sends it to each chosen service, all pointed at one
 * MockWebServer. A dispatcher records the body of each request by path and answers each known path
 * with a canned success; any other path gets 404. setUp points each client's URL or profile
 * preference at the server and stores the credentials and tokens the uploads use. SyncWork then
 * installs a WorkManager that runs jobs inline. The test waits for the requests, checks which
 * paths were hit and what their bodies carry, and looks for one success toast per service.
 */
package com.obdera.oruxmaps.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.TokenStore;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;
import com.teldarix.stravazpot.common.api.StravaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.GpxUploader;
import unnamed.IbpClient;
import unnamed.ProfileUtils;
import unnamed.SiteClient;
import unnamed.Track;
import unnamed.UploadDispatcher;

/** The automatic upload of a recorded track to every chosen service, run by WorkManager, against one local server. */
@RunWith(RobolectricTestRunner.class)
public class UploaderIntegrationWorkerTest {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> bodies = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                // The server calls dispatch on its own threads, so writes to the shared map are
                // made under the map's lock.
                synchronized (bodies) {
                    // Only the last body per path is kept; a later request to the same path
                    // replaces it.
                    bodies.put(path, request.getBody().readUtf8());
                }
                switch (path) {
                    case "/osm/gpx/create": return new MockResponse().setBody("77");
                    case "/mmt/": return new MockResponse().setBody("<message><type>success</type></message>");
                    case "/tb/sso": return new MockResponse().setBody("<result><session>s1</session></result>");
                    case "/tb/upload/file": return new MockResponse().setBody("<result><id>5</id></result>");
                    case "/ibp/": return new MockResponse().setBody("{\"detectedmodality\":\"hiking\",\"hiking\":{\"ibp\":40}}");
                    case "/api/v3/uploads": return new MockResponse().setBody("{\"id\":9}");
                    // Any path without a case here, including a request from a service not listed,
                    // gets 404.
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        GpxUploader.osmUploadUrl = server.url("/osm/gpx/create").toString();
        SiteClient.tagebuchUrl = server.url("/tb/").toString();
        IbpClient.uploadUrl = server.url("/ibp/").toString();
        StravaServer.setRootUrl(server.url("/").toString());
        // commit() writes synchronously, so the MapMyTracks URL and both sets of credentials are
        // in the profile before any upload reads them.
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit()
                .putString("mapmytracks_url", server.url("/mmt/").toString())
                .putString("mapmytracks_user", "ana").putString("mapmytracks_pass", "pw")
                .putString("trainingstagebuch_user", "ana").putString("trainingstagebuch_pass", "pw").commit();
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        // The OSM token has no refresh token and an expiry of 0. The Strava token has both, with
        // expiry an hour ahead.
        TokenStore.saveToken(Aplicacion.instance, "OSM_STATS_PREFERENCES", "osm-tok", null, 0, "ana");
        TokenStore.saveToken(Aplicacion.instance, "STRAVA_STATS_PREFERENCES", "acc-1", "ref-1", inAnHour, "Ana");
        // Installed last, after every URL and token is in place.
        SyncWork.install();
    }

    @After
    public void tearDown() throws Exception {
        StravaServer.setRootUrl(null);
        server.shutdown();
    }

    @Test
    public void sendsTheTrackToEachChosenService() throws Exception {
        Track track = Uploads.savedTrack("Commute");

        new UploadDispatcher().dispatchUploads(track,
                new String[]{"OpenStreetMaps", " MapMyTracks", "Trainingstagebuch", "IBP index", "Strava", "Unknown"});
        // Six is the number of paths checked below: OSM, MapMyTracks, the Trainingstagebuch login
        // and upload, IBP and Strava.
        Uploads.await(() -> server.getRequestCount() >= 6);

        // The message shows the paths actually hit if one is missing.
        assertTrue(bodies.keySet().toString(), bodies.keySet().containsAll(java.util.Arrays.asList(
                "/osm/gpx/create", "/mmt/", "/tb/sso", "/tb/upload/file", "/ibp/", "/api/v3/uploads")));
        assertTrue(bodies.get("/mmt/").contains("request=upload_activity"));
        // "<trkpt" shows that these services received GPX track points.
        assertTrue(bodies.get("/tb/upload/file").contains("<trkpt"));
        assertTrue(bodies.get("/ibp/").contains("<trkpt"));
        assertTrue(bodies.get("/api/v3/uploads").contains("Commute"));
        // These are the names expected in the toasts. They differ from the chosen names for IBP
        // ("IbpIndex" against "IBP index").
        for (String service : new String[]{"OpenStreetMaps", "MapMyTracks", "Trainingstagebuch", "IbpIndex", "Strava"}) {
            String ok = Aplicacion.instance.getString(R.string.uploaded_track_ok, service);
            // The failure message lists the toasts shown, so the missing success can be seen.
            assertTrue(ok + " in " + Uploads.toasts(), Uploads.toasted(ok));
        }
    }
}
