/*
 * Goes from the statistics screen to the segment summary. It opens statistics for a stored
 * three-point track, waits until its name is shown and picks menu item 69, which starts
 * ActivityTrackSegStats. It then builds that screen from the started intent and checks the name,
 * average speed, ascent and maximum altitude. Menu item 1 finishes the summary with result code
 * 333.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import com.obdera.oruxmapsIGN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import unnamed.Track;

/** The segment summary the statistics screen opens (its "segment state" menu item). */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackSegStatsTest {

    @Test
    public void showsTheSummaryOfTheTrackTheStatisticsScreenHandsOver() throws Exception {
        Track t = ActivityTracksTest.storeTrack("Ridge walk");
        ActivityTracksTest.started();
        ActivityStats stats = Robolectric.buildActivity(ActivityStats.class, new Intent().putExtra("track", t.dbId)).setup().get();
        // Statistics load asynchronously, so the test polls until the name view holds the track's
        // name before using the menu.
        ActivityTracksTest.waitFor(() -> "Ridge walk".equals(((TextView) stats.findViewById(R.id.Tv_nombre)).getText().toString()));
        stats.onOptionsItemSelected(new RoboMenuItem(69));
        Intent next = shadowOf(stats).getNextStartedActivity();
        assertEquals(ActivityTrackSegStats.class.getName(), next.getComponent().getClassName());

        ActivityTrackSegStats a = Robolectric.buildActivity(ActivityTrackSegStats.class, next).setup().get();
        assertEquals("Ridge walk", ((TextView) a.findViewById(R.id.tv_name)).getText().toString());
        String speed = ((TextView) a.findViewById(R.id.tv_dist)).getText().toString();
        // 222.4 m / 120 s = 1.853 m/s, and × 3.6 = 6.67 km/h. Either decimal separator is
        // accepted, so the check does not depend on the locale.
        assertTrue(speed, speed.matches("6[.,]67 .*")); // the average: 222 m in 2 minutes, in km/h
        String up = ((TextView) a.findViewById(R.id.tv_desnivel_up)).getText().toString();
        assertTrue(up, up.matches("20 .*m")); // 100 m to 120 m
        String max = ((TextView) a.findViewById(R.id.tv_maxalt)).getText().toString();
        assertTrue(max, max.matches("120 .*m"));
        a.onOptionsItemSelected(new RoboMenuItem(1));
        // The summary's menu item 1 closes it with this custom result code.
        assertEquals(333, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
