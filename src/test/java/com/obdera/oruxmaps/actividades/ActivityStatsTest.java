package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import com.obdera.oruxmapsIGN.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.Track;

/** The statistics screen of a stored track. */
@RunWith(RobolectricTestRunner.class)
public class ActivityStatsTest {

    @Test
    public void showsTheStatisticsOfAStoredTrack() throws Exception {
        Track t = ActivityTracksTest.storeTrack("Ridge walk");
        ActivityTracksTest.started();
        ActivityStats a = Robolectric.buildActivity(ActivityStats.class, new Intent().putExtra("track", t.dbId)).setup().get();
        TextView name = a.findViewById(R.id.Tv_nombre);
        ActivityTracksTest.waitFor(() -> "Ridge walk".equals(name.getText().toString()));
        String dist = ((TextView) a.findViewById(R.id.Tv_dist)).getText().toString();
        assertTrue(dist, dist.matches("0[.,]22 .*km \\(00:02:00\\)")); // 222 m in 2 minutes
        assertTrue(((TextView) a.findViewById(R.id.Tv_upalt)).getText().toString().matches("20 .*m"));
        assertTrue(((TextView) a.findViewById(R.id.Tv_downalt)).getText().toString().matches("0 .*m"));
    }
}
