/*
 * Stores two tracks and selects only them in the track list, then starts the mass edit from the
 * list's menu and types a description. It confirms the dialog and reloads both tracks from the
 * database to see the description written to each.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import com.obdera.oruxmapsIGN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import unnamed.AlertBuilder;
import unnamed.Track;
import unnamed.TrackDbOps;

/** Mass edit of the tracks selected in the track list. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrkMassModTest {

    @Test
    public void writesTheNewDescriptionToEverySelectedTrack() throws Exception {
        Track one = ActivityTracksTest.storeTrack("North"), two = ActivityTracksTest.storeTrack("South");
        ActivityTracks list = ActivityTracksTest.open();
        // Every visible item is reassigned, so any other selected track is cleared and only the
        // two stored ones take part.
        for (ActivityTracks.TrackItem i : list.visibleTracks) i.selected = i.track.dbId == one.dbId || i.track.dbId == two.dbId;
        list.onOptionsItemSelected(new RoboMenuItem(26));
        Intent next = shadowOf(list).getNextStartedActivity();

        ActivityTrkMassMod a = Robolectric.buildActivity(ActivityTrkMassMod.class, next).setup().get();
        // The edit screen's track list is null right after setup, so the test waits for it before
        // editing.
        ActivityTracksTest.waitFor(() -> a.tracks != null);
        EditText descr = a.findViewById(R.id.Et_descr);
        descr.requestFocus();
        descr.setText("Coastal path");
        assertTrue(a.descriptionCheck.isChecked()); // touching the field marks it for the update
        // Menu item 2 raises the confirmation dialog, which can be fetched only after the main
        // looper runs its queued tasks.
        a.onOptionsItemSelected(new RoboMenuItem(2));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // Finishing marks the end of the update, after which the stored tracks are read back.
        ActivityTracksTest.waitFor(a::isFinishing);
        assertEquals("Coastal path", TrackDbOps.loadTrack(one.dbId, false, false, false).getDescription());
        assertEquals("Coastal path", TrackDbOps.loadTrack(two.dbId, false, false, false).getDescription());
    }
}
