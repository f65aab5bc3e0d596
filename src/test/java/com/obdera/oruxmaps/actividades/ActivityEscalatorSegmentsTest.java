/*
 * Opens the statistics screen on a stored track, takes the intent its menu item 323 starts and
 * runs the slope-segments screen with it. The first test checks the segment rows, and the second
 * checks the map button. The track name and the segment rows are filled after setup, so each step
 * polls with ActivityTracksTest.waitFor before reading them, and the statistics screen is used
 * only as the source of the intent.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.obdera.oruxmapsIGN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import unnamed.Track;

/** The slope segments of a track, opened from the statistics screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEscalatorSegmentsTest {

    @Test
    public void listsTheSlopeSegmentsOfTheTrack() throws Exception {
        Track t = ActivityTracksTest.storeTrack("Ridge walk");
        ActivityTracksTest.started();
        ActivityMap2Test.addMap(); // the segments are drawn on a map
        ActivityStats stats = Robolectric.buildActivity(ActivityStats.class, new Intent().putExtra("track", t.dbId)).setup().get();
        // The name shown on the statistics screen is the sign that the track has loaded, so the
        // menu item is pressed only after it appears.
        ActivityTracksTest.waitFor(() -> "Ridge walk".equals(((TextView) stats.findViewById(R.id.Tv_nombre)).getText().toString()));
        stats.onOptionsItemSelected(new RoboMenuItem(323));
        Intent next = shadowOf(stats).getNextStartedActivity();
        assertEquals(ActivityEscalatorSegments.class.getName(), next.getComponent().getClassName());

        ActivityEscalatorSegments a = Robolectric.buildActivity(ActivityEscalatorSegments.class, next).setup().get();
        // The rows stay null until the segments are computed, so the size check below waits for
        // them to be set.
        ActivityTracksTest.waitFor(() -> a.viewModel.rows != null);
        assertEquals(1, a.viewModel.rows.size()); // one steady climb
        RecyclerView list = a.findViewById(android.R.id.list);
        // Measuring and laying out the RecyclerView creates its view holders; without this,
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        String up = ((TextView) row.findViewById(R.id.tv_desnivel_up)).getText().toString();
        // The pattern "[.,]" accepts either decimal separator, so the check holds whatever the
        // locale.
        assertTrue(up, up.matches("20[.,]0 .*m")); // 100 m to 120 m
        String slope = ((TextView) row.findViewById(R.id.tv_slope)).getText().toString();
        assertTrue(slope, slope.matches("5[.,]1 .*")); // 20 m over 222 m, in degrees by default
        // "join small" asks for the shortest segment to keep
        ActivityMap2Test.pressMenuItem(a, 6);
        // A dialog holding an input field with id et is taken as proof that the prompt opened.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.et) != null);
    }

    @Test
    public void theMapButtonOpensTheMapList() throws Exception {
        Track t = ActivityTracksTest.storeTrack("Ridge walk");
        ActivityTracksTest.started();
        ActivityMap2Test.addMap();
        ActivityStats stats = Robolectric.buildActivity(ActivityStats.class, new Intent().putExtra("track", t.dbId)).setup().get();
        ActivityTracksTest.waitFor(() -> "Ridge walk".equals(((TextView) stats.findViewById(R.id.Tv_nombre)).getText().toString()));
        stats.onOptionsItemSelected(new RoboMenuItem(323));
        // The intent from the statistics screen is passed on unchanged, so the segments screen
        // gets the same extras as in the first test.
        ActivityEscalatorSegments a = Robolectric.buildActivity(ActivityEscalatorSegments.class, shadowOf(stats).getNextStartedActivity()).setup().get();
        ActivityTracksTest.waitFor(() -> a.viewModel.rows != null);
        a.findViewById(R.id.bt_map).performClick();
        assertEquals(ActivityMapSelector3.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
