package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.obdera.oruxmaps.actividades.integracion.ActivityStrava;
import com.nortanex.amazingspinner.AmazingSpinner;
import com.obdera.oruxmapsIGN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import unnamed.Track;
import unnamed.TrackDbOps;

/** The track detail screen: shows a stored track and saves an edit of it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRouteCreationTest {

    @Test
    public void editsTheNameOfAStoredTrack() throws Exception {
        Track t = ActivityTracksTest.storeTrack("Summit");
        ActivityTracksTest.started();
        ActivityRouteCreation a = Robolectric.buildActivity(ActivityRouteCreation.class, new Intent().putExtra("track_id", t.dbId)).setup().get();
        EditText name = a.findViewById(R.id.Et_name);
        ActivityTracksTest.waitFor(() -> "Summit".equals(name.getText().toString()));
        name.setText("Summit loop");
        AmazingSpinner difficulty = a.findViewById(R.id.sp_diff);
        assertEquals(6, difficulty.getAdapter().getCount());
        difficulty.getOnItemClickListener().onItemClick(null, null, 4, 4); // hard
        a.onClickOk(null);
        ActivityTracksTest.waitFor(a::isFinishing);
        Track saved = TrackDbOps.loadTrack(t.dbId, false, false, false);
        assertEquals("Summit loop", saved.getName());
        assertEquals(4, saved.difficulty);
    }

    /** The entry of the list dialog on screen at that position, chosen. */
    static void choose(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertTrue(position < list.getAdapter().getCount() && list.getAdapter().getItem(position) != null); // the list shows that entry
        list.performItemClick(null, position, position);
    }

    @Test
    public void theUploadAndExportListsStartTheServiceChosen() throws Exception {
        ActivityTracksTest.storeTrack("Pass");
        ActivityTracks tracks = ActivityTracksTest.open();
        ActivityTracksTest.rowMenu(tracks, "Pass").getChildAt(0).performClick(); // the track's details
        ActivityRouteCreation a = Robolectric.buildActivity(ActivityRouteCreation.class, shadowOf(tracks).getNextStartedActivity()).setup().get();
        EditText name = a.findViewById(R.id.Et_name);
        ActivityTracksTest.waitFor(() -> "Pass".equals(name.getText().toString()));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.bt_upload_to)); // the actions sheet's upload button
        choose(5);
        Intent upload = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityStrava.class.getName(), upload.getComponent().getClassName());
        assertEquals("Pass", upload.getStringExtra("title"));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.bt_share));
        choose(7);
        assertEquals(ActivityCaptureStats.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
