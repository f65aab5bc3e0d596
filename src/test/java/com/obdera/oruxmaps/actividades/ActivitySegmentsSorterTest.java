/*
 * Exercises the segment reorder screen on a GPX file named in its intent. The tests write a small
 * GPX track, start the app and a map, and open the screen on the file path. They wait for the
 * segments to load and then act on the list. One test drags the first segment below the second,
 * saves through the menu and its confirm dialog, and reloads the file to check the new order. The
 * other checks that the map button opens the map selector.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import unnamed.AlertBuilder;
import unnamed.TrackImport;
import unnamed.TrackPath;

/** The segment editor the trails screen opens on a track file: a dragged segment order is written back to the file. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySegmentsSorterTest {

    /**
     * Builds one GPX trkseg of three trkpt elements that step north from lat, all at lon -3.7 and
     * elevation 100. For example, seg(40.0, 0.001) gives latitudes 40.0, 40.001 and 40.002, so
     * each segment can be recognised by its first latitude.
     */
    static String seg(double lat, double step) {
        StringBuilder b = new StringBuilder("<trkseg>");
        for (int i = 0; i < 3; i++) b.append("<trkpt lat=\"").append(lat + i * step).append("\" lon=\"-3.7\"><ele>100</ele></trkpt>");
        return b.append("</trkseg>").toString();
    }

    @Test
    public void savesTheDraggedSegmentOrderToTheTrackFile() throws Exception {
        // The track has two segments, one starting at latitude 40 and one at 41, in that order in
        // the file.
        File f = ActivityTracksTest.write("two.gpx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>Two</name>"
                + seg(40.0, 0.001) + seg(41.0, 0.001) + "</trk></gpx>");
        ActivityTracksTest.started();
        ActivityMap2Test.addMap(); // the segments are drawn on a map
        // A plain set-up activity gives the intent a context, and the path extra is the file that
        // the screen edits.
        Intent intent = new Intent(Robolectric.setupActivity(Activity.class), ActivitySegmentsSorter.class).putExtra("escalator_tk", f.getPath());
        ActivitySegmentsSorter a = Robolectric.buildActivity(ActivitySegmentsSorter.class, intent).setup().get();
        // The segments are loaded off the main thread, so the test waits until both are listed.
        ActivityTracksTest.waitFor(() -> a.getDataCount() == 2);

        RecyclerView list = a.findViewById(android.R.id.list);
        ((ActivityGenericList.OnItemMoveListener) list.getAdapter()).onMove(0, 1); // drag the first segment below the second
        // The move is committed when the finger lifts, so the up event is sent after onMove.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)); // finger lifts
        // Menu item 2 asks to save, and its confirm dialog appears as the latest dialog.
        a.onOptionsItemSelected(new RoboMenuItem(2));
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick(); // save the changes
        // The screen finishes once the file is written, so the file is read back only after that.
        ActivityTracksTest.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // The file is parsed again from disk, and the first track's segments are taken, so the
        // check is on what was saved.
        List<TrackPath> saved = TrackImport.loadTrackFile(f.getPath(), null).get(0).getSegments();
        assertEquals(2, saved.size());
        // The segment that began at 41 now comes first, because the drag swapped the two.
        assertEquals(41.0, saved.get(0).getPoints().get(0).latitude, 1e-6);
        assertEquals(40.0, saved.get(1).getPoints().get(0).latitude, 1e-6);
    }

    @Test
    public void theMapButtonOpensTheMapList() throws Exception {
        File f = ActivityTracksTest.write("one.gpx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>One</name>"
                + seg(40.0, 0.001) + "</trk></gpx>");
        ActivityTracksTest.started();
        ActivityMap2Test.addMap();
        Intent intent = new Intent(Robolectric.setupActivity(Activity.class), ActivitySegmentsSorter.class).putExtra("escalator_tk", f.getPath());
        ActivitySegmentsSorter a = Robolectric.buildActivity(ActivitySegmentsSorter.class, intent).setup().get();
        ActivityTracksTest.waitFor(() -> a.getDataCount() == 1);
        // bt_map belongs to the screen's layout, and pressing it starts the map selector as a
        // plain activity and not for a result.
        a.findViewById(com.obdera.oruxmapsIGN.R.id.bt_map).performClick();
        assertEquals(ActivityMapSelector3.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
