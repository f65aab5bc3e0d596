/*
 * Checks the track join with a chosen order. Two stored tracks are selected on the tracks list,
 * and a join that asks for the order starts the reorder screen for a result. The test moves the
 * second item to the top, confirms, and feeds the result back to the list. It then polls the
 * database for a track newer than both inputs and checks that track's name, segments and points.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import unnamed.Track;
import unnamed.TrackDbOps;

/** Joining tracks in an order chosen on the reorder screen: the joined track starts with the track moved first. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySortedTest {

    @Test
    public void joinsTheSelectedTracksInTheChosenOrder() throws Exception {
        Track west = ActivityTracksTest.storeTrack("West"), east = ActivityTracksTest.storeTrack("East");
        ActivityTracks list = ActivityTracksTest.open();
        // Only the two stored tracks are selected, so other tracks on the list are left out of the
        // join.
        for (ActivityTracks.TrackItem i : list.visibleTracks) i.selected = i.track.dbId == west.dbId || i.track.dbId == east.dbId;
        list.joinSelectedTracks(false, true); // the join dialog with "choose the order" ticked
        ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();

        ActivitySorted sorted = Robolectric.buildActivity(ActivitySorted.class, next.intent).setup().get();
        // The title at position 1 is remembered, because after the move it is the first track of
        // the join.
        String second = sorted.items.get(1).title;
        sorted.onItemMoved(1, 0);
        // Menu item 2 confirms the order and sets the result to OK.
        sorted.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(Activity.RESULT_OK, shadowOf(sorted).getResultCode());

        // Robolectric does not send the result back, so it is delivered to the list under the
        // request code of the started screen.
        list.onActivityResult(next.requestCode, Activity.RESULT_OK, shadowOf(sorted).getResultIntent());
        // The joined track is expected to get a database id above both inputs, which is how it is
        // found.
        long newest = Math.max(west.dbId, east.dbId);
        Track[] joined = new Track[1];
        ActivityTracksTest.waitFor(() -> {
            // The join is saved in the background, so the tracks are polled until one with a
            // higher id appears.
            for (Track t : (List<Track>) TrackDbOps.loadAllTracks(false, false)) if (t.dbId > newest) joined[0] = t;
            return joined[0] != null;
        });
        assertEquals(second, joined[0].getName()); // a joined track takes the name of its first track
        Track full = TrackDbOps.loadTrack(joined[0].dbId, true, false, false);
        // Each input keeps its own segment, giving two segments with six points in all.
        assertEquals(2, full.getSegments().size());
        assertEquals(6, full.getPoints().size());
    }
}
