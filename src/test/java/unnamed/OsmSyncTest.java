/*
 * Checks two parts of the OSM sync: the Overpass query builder and the upload of waypoints.
 * OverpassQuery collects filters in any order and renders them in a fixed order in toQueryString.
 * The upload test points the API at a MockWebServer, which answers requests in the order its
 * responses were queued. It reads the third request's body as the change document, then checks
 * that the ids from the diff reply were written back onto the waypoints.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.TokenStore;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The Overpass query the OSM POI search sends. */
@RunWith(RobolectricTestRunner.class)
public class OsmSyncTest {
    /**
     * Every non-empty query starts with the endpoint URL and these Overpass settings: a 180 s
     * timeout, a maxsize of 20971520 bytes (20 × 1048576) and XML output.
     */
    static final String HEAD = OsmSync.OVERPASS_URL + "[timeout:180][maxsize:20971520][out:xml];";

    @Test
    public void noFilterGivesNoQuery() {
        // With no id, user, tag, box or area filter, the query is empty even with recurse on.
        assertEquals("", new OsmSync.OverpassQuery().recurse(true).toQueryString());
    }

    @Test
    public void bboxGoesBeforeIdsUsersAndTags() {
        // Filters are set before the box, yet the box is rendered first.
        String q = new OsmSync.OverpassQuery()
                .byIds(new Long[]{1L, 2L})
                .byUsers(new String[]{" ana", "luis "})
                .withTags(Arrays.asList("amenity=bench", "name"))
                .inBbox(40.1, -3.2, 40.3, -3.1)
                .toQueryString();
        // Coordinates print with five decimals in argument order (40.1 becomes 40.10000),
        // usernames are trimmed (" ana" becomes ana), and a tag without "=" becomes a bare key
        // filter such as [name].
        assertEquals(HEAD + "node(40.10000,-3.20000,40.30000,-3.10000)(id:1,2)(user:ana,luis)[amenity=bench][name];out meta;", q);
    }

    @Test
    public void recurseInAnAreaLeavesOutTheNodesOfWays() {
        // The area name is quoted inside the area filter.
        String q = new OsmSync.OverpassQuery().withTags(Arrays.asList("tourism")).inArea("Soria").recurse(true).toQueryString();
        // Recurse in an area collects the tagged nodes and the nodes of all ways in the area, then
        // takes the second set from the first.
        assertEquals(OsmSync.OVERPASS_URL + "[timeout:180][maxsize:20971520][out:xml];area[name=\"Soria\"];"
                + "node(area)[tourism]->.nodes;way(area);node(w)->.waynodes;(  .nodes->.nodes;  - .waynodes->.waynodes; );out meta;", q);
    }

    @Test
    public void newWaypointsGoUpWithTheirOwnPlaceholderIdsBesideAnUploadedOne() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // API_URL is static, so this sends every later upload in the JVM to the mock server.
        OsmSync.API_URL = server.url("/api/0.6/").toString();
        try {
            // Saves a token for user "ana" before the upload runs.
            TokenStore.saveToken(Aplicacion.instance, "OSM_STATS_PREFERENCES", "tok", null, 0, "ana");
            // The bench has id 100, so it was uploaded before; the other two have id 0, so they
            // are new.
            TrackRecord bench = node(100, -3.1, 40.1), fountain = node(0, -3.2, 40.2), well = node(0, -3.3, 40.3);
            // Replies are served in the order they are queued, one per request.
            server.enqueue(new MockResponse().setBody("<osm><node id=\"100\" version=\"3\" lat=\"40.1\" lon=\"-3.1\"/></osm>"));
            server.enqueue(new MockResponse().setBody("77"));
            // The diff maps each placeholder to a real id: -55 to 901 and -56 to 902, in the order
            // the new waypoints were listed.
            server.enqueue(new MockResponse().setBody("<diffResult><node old_id=\"100\" new_id=\"100\" new_version=\"4\"/>"
                    + "<node old_id=\"-55\" new_id=\"901\" new_version=\"1\"/><node old_id=\"-56\" new_id=\"902\" new_version=\"1\"/></diffResult>"));
            server.enqueue(new MockResponse());
            new OsmSync().uploadToOsm(Arrays.asList(bench, fountain, well), "benches");

            // The first two requests are skipped; the third carries the change document.
            server.takeRequest();
            server.takeRequest();
            String change = server.takeRequest().getBody().readUtf8();
            // the uploaded node is modified, and each new one is created under its own placeholder id
            assertTrue(change, change.contains("<modify><node id=\"100\" version=\"3\""));
            assertTrue(change, change.contains("<create><node id=\"-55\"") && change.contains("<node id=\"-56\""));
            // The fountain came first among the new waypoints, so it took -55 and now holds 901.
            assertEquals(901, fountain.getId());
            assertEquals(902, well.getId());
        } finally {
            server.shutdown();
        }
    }

    /** A waypoint as the OSM sync reads it: id 0 for one never uploaded. */
    static TrackRecord node(long id, double lon, double lat) {
        // The constructor takes longitude before latitude, in the same order as this helper's
        // parameters.
        TrackRecord n = new TrackRecord(null, 0, 0, lon, lat, 0, new Date(), 91, "", "");
        n.setId(id);
        return n;
    }
}
