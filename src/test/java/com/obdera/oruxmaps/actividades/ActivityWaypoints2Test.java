/*
 * Tests the second waypoint list: listing, sorting by the track column, searching, and filtering
 * by distance around a point passed in the intent. It also checks the changeset sent to a mock OSM
 * API server for an upload and for a delete. Most checks poll until the adapter or recycler view
 * reaches the expected count, because those counts change only after queued work runs.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static com.obdera.oruxmaps.actividades.WptsTestUtil.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.TokenStore;
import com.obdera.oruxmapsIGN.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.OsmSync;
import unnamed.TrackRecord;

@RunWith(RobolectricTestRunner.class)
public class ActivityWaypoints2Test {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }


    @Test
    public void listsTheStoredWaypointsFromTheDatabase() throws Exception {
        ActivityWaypointsTest.store("Fuente", 40.40, -3.70, 1_000_000L);
        ActivityWaypointsTest.store("Refugio", 40.50, -3.60, 2_000_000L);
        ActivityWaypoints2 a = Robolectric.buildActivity(ActivityWaypoints2.class).setup().visible().get();
        // Both conditions are needed, because the adapter can hold two items before the recycler
        // view has laid out its two rows, and the texts are read from the rows.
        idleUntil(() -> a.adapter.getItemCount() == 2 && a.recyclerView.getChildCount() == 2);
        assertTrue(texts(a.recyclerView).containsAll(Arrays.asList("Fuente", "Refugio")));
    }

    @Test
    public void sortsByTheTrackColumn() throws Exception {
        ActivityWaypointsTest.store("Fuente", 40.40, -3.70, 1L);
        ActivityWaypoints2 a = Robolectric.buildActivity(ActivityWaypoints2.class).setup().get();
        idleUntil(() -> a.adapter.getItemCount() == 1);
        a.onMenuAction(13); // the sheet's sort button
        ActivityWaypointsTest.sortBy(3);
        // The radio button at position 3 of the sort dialog sets the sort column to poitrack.
        assertEquals("poitrack", a.sortColumn);
    }

    @Test
    public void searchQueriesNameAndDescription() throws Exception {
        ActivityWaypointsTest.store("Fuente", 40.40, -3.70, 1L);
        ActivityWaypointsTest.store("Refugio", 40.50, -3.60, 2L);
        ActivityWaypoints2 a = Robolectric.buildActivity(ActivityWaypoints2.class).setup().get();
        idleUntil(() -> a.adapter.getItemCount() == 2);
        // The query "fug" occurs only inside Refugio, so one of the two waypoints is expected to
        // remain.
        a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "fug"));
        idleUntil(() -> a.adapter.getItemCount() == 1);
    }

    @Test
    public void distanceFilterJustWestOfTheMeridianKeepsOnlyNearbyWaypoints() throws Exception {
        ActivityWaypointsTest.store("Greenwich", 51.48, -0.01, 1L);
        ActivityWaypointsTest.store("East", 51.48, 4.40, 2L);
        // The centre lies 0.01 degrees west of Greenwich's longitude; at latitude 51.48 that is
        // about 0.69 km, well inside 5 km. East is 4.42 degrees away, about 306 km, so only
        // Greenwich passes.
        Intent i = new Intent().putExtra("lat", 51.48).putExtra("lon", -0.02);
        ActivityWaypoints2 a = Robolectric.buildActivity(ActivityWaypoints2.class, i).setup().get();
        idleUntil(() -> a.adapter.getItemCount() == 2);
        a.onMenuAction(12); // filter
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // 5 km in the display unit
        ((android.widget.EditText) d.findViewById(com.obdera.oruxmapsIGN.R.id.EditTextHastaDist))
                .setText(String.valueOf(5000 * com.obdera.oruxmaps.Aplicacion.instance.settings.distanceFactor));
        ((android.widget.CheckBox) d.findViewById(com.obdera.oruxmapsIGN.R.id.CheckBoxDistancia)).setChecked(true);
        d.findViewById(com.obdera.oruxmapsIGN.R.id.confirm_button).performClick();
        idleUntil(() -> a.adapter.getItemCount() == 1);
        // The adapter count drops first, and the row count is awaited separately so that the texts
        // read next come from the new layout.
        idleUntil(() -> a.recyclerView.getChildCount() == 1);
        assertTrue(texts(a.recyclerView).contains("Greenwich"));
    }

    /** The OSM upload and delete buttons each ask a changeset comment and send it with their own change. */
    @Test
    public void osmUploadAndDeleteSendTheirChangeWithTheComment() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        // Points the OSM client's static base URL at the mock server, so every request below lands
        // there.
        OsmSync.API_URL = server.url("/api/0.6/").toString();
        try {
            TokenStore.saveToken(Aplicacion.instance, "OSM_STATS_PREFERENCES", "tok", null, 0, "ana");
            ActivityWaypoints2 a = Robolectric.buildActivity(ActivityWaypoints2.class).setup().get();
            TrackRecord bench = new TrackRecord(null, 0, 0, -3.1, 40.1, 0, new Date(), 91, "bench", "");
            // The item is put straight into selectedItems under key 1, so the buttons act on this
            // waypoint without it being stored or listed.
            ActivityWaypointsBase.WaypointItem item = new ActivityWaypointsBase.WaypointItem();
            item.waypoint = bench;
            item.selected = true;
            a.selectedItems.put(1, item);

            // a new waypoint goes up in a changeset with the comment typed
            server.enqueue(new MockResponse().setBody("77"));
            server.enqueue(new MockResponse().setBody("<diffResult><node old_id=\"-55\" new_id=\"901\" new_version=\"1\"/></diffResult>"));
            server.enqueue(new MockResponse());
            osmAction(a, R.id.bt_up_osm, "benches");
            // takeRequest returns null when no request arrives within ten seconds, hence the null
            // check before the body is read.
            RecordedRequest create = server.takeRequest(10, TimeUnit.SECONDS);
            assertTrue(create != null && create.getBody().readUtf8().contains("v=\"benches\""));
            server.takeRequest(10, TimeUnit.SECONDS);
            server.takeRequest(10, TimeUnit.SECONDS);
            // The waypoint takes the new node id 901 once the diff result is applied.
            idleUntil(() -> bench.getId() == 901);

            // the uploaded one is then deleted
            server.enqueue(new MockResponse().setBody("<osm><node id=\"901\" version=\"1\" lat=\"40.1\" lon=\"-3.1\"/></osm>"));
            server.enqueue(new MockResponse().setBody("78"));
            server.enqueue(new MockResponse().setBody("<diffResult/>"));
            server.enqueue(new MockResponse());
            osmAction(a, R.id.bt_del_osm, "gone");
            // The first request is skipped; the second carries the comment and the third the
            // delete element.
            server.takeRequest(10, TimeUnit.SECONDS);
            assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8().contains("v=\"gone\""));
            assertTrue(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8().contains("<delete>"));
        } finally {
            server.shutdown();
        }
    }

    /** Presses an OSM button of the list and confirms its comment dialog with this text. */
    private static void osmAction(ActivityWaypoints2 a, int button, String comment) {
        // Takes the latest dialog, so the button must have shown the comment dialog by the time it
        // returns.
        a.onMenuAction(button);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.et_value)).setText(comment);
        d.findViewById(R.id.confirm_button).performClick();
    }
}
