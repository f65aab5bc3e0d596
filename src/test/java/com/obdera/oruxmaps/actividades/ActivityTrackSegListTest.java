/*
 * Tests the screen that lists the segments of a stored track, using helpers from
 * ActivityTracksTest to build, import and store GPX files. The first test imports a two-segment
 * track and opens the list with its database id under the "id" extra. It checks each row's own
 * length, then renames the first segment in the segment editor and passes the result back to the
 * list. It finishes by polling the database until the new name is stored. The second test adds a
 * heart-rate row directly to the database and checks that opening the list leaves the track's one
 * waypoint in place.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.TrackDbOps;
import unnamed.TrackImport;
import unnamed.TrackPath;

/** The segments of a stored track: a row opens the segment editor, and its accepted edit is stored. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackSegListTest {

    /**
     * Segments made by ActivitySegmentsSorterTest.seg: the second is about ten times as long as
     * the first, which is why the rows read 0.2 and 2.2.
     */
    @Test
    public void renamesASegmentThroughTheSegmentEditor() throws Exception {
        ActivityTracksTest.started();
        // Switching off track maps before the import means storing the track draws no map
        // thumbnail.
        Aplicacion.instance.settings.disableTrackMaps = true;
        // two segments: about 0.2 km and 2.2 km
        Track t = TrackImport.loadTrackFile(ActivityTracksTest.write("Summit.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Summit</name>"
                + ActivitySegmentsSorterTest.seg(40.0, 0.001) + ActivitySegmentsSorterTest.seg(41.0, 0.01) + "</trk></gpx>").getPath(), null).get(0);
        // Storing the track sets t.dbId, which is the "id" extra the list is opened with and the
        // key the final check reloads.
        TrackDbOps.saveTrackAndGetId(t);
        ActivityTrackSegList list = Robolectric.buildActivity(ActivityTrackSegList.class, new Intent().putExtra("id", t.dbId)).setup().get();
        // The list loads its track in the background; waitFor keeps running the main looper until
        // track is set.
        ActivityTracksTest.waitFor(() -> list.track != null);
        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        // each row shows its own segment's length, not the whole track's
        assertTrue(rows.getAdapter().getItem(0).toString(), rows.getAdapter().getItem(0).toString().contains("\n0.2 "));
        assertTrue(rows.getAdapter().getItem(1).toString(), rows.getAdapter().getItem(1).toString().contains("\n2.2 "));
        // A row click starts the segment editor for a result; the captured intent and request code
        // are used to build the editor and to reply.
        shadowOf(rows).performItemClick(0);
        ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();

        ActivityTrackSegmentCreation edit = Robolectric.buildActivity(ActivityTrackSegmentCreation.class, next.intent).setup().get();
        EditText name = edit.findViewById(R.id.Et_name);
        name.setText("Climb");
        // Menu item 2 is the editor's accept action; it sets RESULT_OK.
        edit.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The two activities were built separately, so the list's result handler is called by hand
        // with the captured request code.
        list.onActivityResult(next.requestCode, Activity.RESULT_OK, null);
        // Saving happens off the main thread, so the check polls a fresh database load until the
        // first segment carries the new name.
        ActivityTracksTest.waitFor(() -> "Climb".equals(((TrackPath) TrackDbOps.loadTrack(t.dbId, true, false, false).getSegments().get(0)).getName()));
    }

    @Test
    public void aTrackWithStoredHeartReadingsKeepsItsWaypoints() throws Exception {
        ActivityTracksTest.started();
        Aplicacion.instance.settings.disableTrackMaps = true;
        // One waypoint is added before the track element, so the stored track has exactly one.
        String gpx = ActivityTracksTest.gpx("Pulse").replace("<trk>", "<wpt lat=\"40.0005\" lon=\"-3.7\"><name>Spring</name></wpt><trk>");
        Track t = TrackImport.loadTrackFile(ActivityTracksTest.write("Pulse.gpx", gpx).getPath(), null).get(0);
        TrackDbOps.saveTrackAndGetId(t);
        // a heart rate reading, as older versions stored them
        TrackDatabase store = TrackDatabase.getInstance();
        // The database is opened, given one row and closed again. The row ties a reading of 120
        // bpm to this track id at the time of its first point.
        store.openDb();
        ContentValues reading = new ContentValues();
        reading.put("hrtrack", t.dbId);
        reading.put("hrbpm", 120);
        reading.put("hrdate", t.getFirstPoint().time);
        store.db.insert("heart", null, reading);
        store.closeDb();
        ActivityTrackSegList list = Robolectric.buildActivity(ActivityTrackSegList.class, new Intent().putExtra("id", t.dbId)).setup().get();
        ActivityTracksTest.waitFor(() -> list.track != null);
        // The waypoints are reloaded from the database after the list has opened the track, so the
        // heart row must not have removed them.
        assertEquals(1, TrackDbOps.loadTrack(list.track.dbId, true, true, false).getWaypoints().size());
    }
}
