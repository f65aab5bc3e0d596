package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import com.obdera.oruxmapsIGN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackPath;

/** The segments of a stored track: a row opens the segment editor, and its accepted edit is stored. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackSegListTest {

    @Test
    public void renamesASegmentThroughTheSegmentEditor() throws Exception {
        Track t = ActivityTracksTest.storeTrack("Summit");
        ActivityTracksTest.started();
        ActivityTrackSegList list = Robolectric.buildActivity(ActivityTrackSegList.class, new Intent().putExtra("id", t.dbId)).setup().get();
        ActivityTracksTest.waitFor(() -> list.track != null);
        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();

        ActivityTrackSegmentCreation edit = Robolectric.buildActivity(ActivityTrackSegmentCreation.class, next.intent).setup().get();
        EditText name = edit.findViewById(R.id.Et_name);
        name.setText("Climb");
        edit.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        list.onActivityResult(next.requestCode, Activity.RESULT_OK, null);
        ActivityTracksTest.waitFor(() -> "Climb".equals(((TrackPath) TrackDbOps.loadTrack(t.dbId, true, false, false).getSegments().get(0)).getName()));
    }
}
