package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Overpass query the OSM POI search sends. */
@RunWith(RobolectricTestRunner.class)
public class OsmSyncTest {
    static final String HEAD = OsmSync.OVERPASS_URL + "[timeout:180][maxsize:20971520][out:xml];";

    @Test
    public void noFilterGivesNoQuery() {
        assertEquals("", new OsmSync.OverpassQuery().recurse(true).toQueryString());
    }

    @Test
    public void bboxGoesBeforeIdsUsersAndTags() {
        String q = new OsmSync.OverpassQuery()
                .byIds(new Long[]{1L, 2L})
                .byUsers(new String[]{" ana", "luis "})
                .withTags(Arrays.asList("amenity=bench", "name"))
                .inBbox(40.1, -3.2, 40.3, -3.1)
                .toQueryString();
        assertEquals(HEAD + "node(40.10000,-3.20000,40.30000,-3.10000)(id:1,2)(user:ana,luis)[amenity=bench][name];out meta;", q);
    }

    @Test
    public void recurseInAnAreaLeavesOutTheNodesOfWays() {
        String q = new OsmSync.OverpassQuery().withTags(Arrays.asList("tourism")).inArea("Soria").recurse(true).toQueryString();
        assertEquals(OsmSync.OVERPASS_URL + "[timeout:180][maxsize:20971520][out:xml];area[name=\"Soria\"];"
                + "node(area)[tourism]->.nodes;way(area);node(w)->.waynodes;(  .nodes->.nodes;  - .waynodes->.waynodes; );out meta;", q);
    }
}
