/*
 * Stores a track, opens its statistics screen and follows the share item to the capture screen.
 * The capture screen's name, ascent figure and chart are checked, and then its graph menu item.
 * Each screen is built from the intent the previous one started, so the share step needs the
 * statistics screen to have loaded the track first.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import com.github.mikephil.charting.charts.LineChart;
import com.obdera.oruxmapsIGN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import unnamed.AlertBuilder;
import unnamed.Track;

/** The shareable summary the statistics screen's share item opens: the track's figures and elevation chart. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCaptureStatsTest {

    @Test
    public void showsTheFiguresAndChartOfTheSharedTrack() throws Exception {
        Track t = ActivityTracksTest.storeTrack("Ridge walk");
        ActivityTracksTest.started();
        ActivityMap2Test.addMap(); // the summary draws the track on a map, and closes without one
        ActivityStats stats = Robolectric.buildActivity(ActivityStats.class, new Intent().putExtra("track", t.dbId)).setup().get();
        // The track loads asynchronously; the share item is used only once its name is shown.
        ActivityTracksTest.waitFor(() -> "Ridge walk".equals(((TextView) stats.findViewById(R.id.Tv_nombre)).getText().toString()));
        // Item 30022 is the share item. It asks for confirmation before starting the capture
        // screen.
        stats.onOptionsItemSelected(new RoboMenuItem(30022));
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        Intent next = shadowOf(stats).getNextStartedActivity();
        assertEquals(ActivityCaptureStats.class.getName(), next.getComponent().getClassName());

        ActivityCaptureStats a = Robolectric.buildActivity(ActivityCaptureStats.class, next).setup().get();
        TextView name = a.findViewById(R.id.Tv_nombre);
        ActivityTracksTest.waitFor(() -> "Ridge walk".equals(name.getText().toString()));
        String up = ((TextView) a.findViewById(R.id.Tv_upalt)).getText().toString();
        // The ascent reads "20" followed by a space and ends in "m", whatever the unit spacing in
        // between. The message shows the actual text when it fails.
        assertTrue(up, up.matches("20 .*m"));
        LineChart chart = a.findViewById(R.id.lc);
        // The chart's first data set holds exactly three entries for the stored track.
        assertEquals(3, chart.getData().getDataSetByIndex(0).getEntryCount());
        // the chart is shown and its item ticked: one press hides it
        ActivityMap2Test.pressMenuItem(a, R.id.menu_graph);
        assertEquals(android.view.View.GONE, chart.getVisibility());
    }
}
