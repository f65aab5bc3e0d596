/*
 * Covers the statistics screen. Two tests open it on a stored track by database id and wait until
 * its name is shown, because the track loads in the background. They then read the distance, climb
 * and descent texts, or set a split step and count the table's rows. The third test hands an
 * unsaved track of five points to the screen through the application's extras and opens the chart
 * dialog for elevation and speed. find searches the dialog's view tree for the chart.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.obdera.oruxmaps.Aplicacion;
import org.robolectric.shadows.ShadowDialog;
import java.util.Date;
import unnamed.TrackPoint2;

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
        // The track extra carries the database id, so the screen loads the track itself.
        ActivityStats a = Robolectric.buildActivity(ActivityStats.class, new Intent().putExtra("track", t.dbId)).setup().get();
        TextView name = a.findViewById(R.id.Tv_nombre);
        // The name is filled in when the load ends, so the test waits on that text before it reads
        // the other fields.
        ActivityTracksTest.waitFor(() -> "Ridge walk".equals(name.getText().toString()));
        String dist = ((TextView) a.findViewById(R.id.Tv_dist)).getText().toString();
        // The pattern accepts a comma or a point as the decimal mark, so the check does not depend
        // on the locale.
        assertTrue(dist, dist.matches("0[.,]22 .*km \\(00:02:00\\)")); // 222 m in 2 minutes
        // The climb must read 20 m and the descent 0 m, whatever text comes between the number and
        // the unit.
        assertTrue(((TextView) a.findViewById(R.id.Tv_upalt)).getText().toString().matches("20 .*m"));
        assertTrue(((TextView) a.findViewById(R.id.Tv_downalt)).getText().toString().matches("0 .*m"));
    }

    @Test
    public void theSplitsTableReachesTheEndOfTheTrack() throws Exception {
        Track t = ActivityTracksTest.storeTrack("Ridge walk"); // 222 m: two steps of 111 m
        ActivityTracksTest.started();
        ActivityStats a = Robolectric.buildActivity(ActivityStats.class, new Intent().putExtra("track", t.dbId)).setup().visible().get();
        ActivityTracksTest.waitFor(() -> "Ridge walk".equals(((TextView) a.findViewById(R.id.Tv_nombre)).getText().toString()));
        // Pressing the split step field opens a dialog with a text box for the step in km.
        a.findViewById(R.id.Tv_16_8).performClick(); // the split step, set to 0.15 km: the last step crosses it
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.tv)).setText("0.15");
        // With a step of 0.15 km on 222 m, the table has one row ending at 0.15 and a last,
        // shorter row ending at 0.22.
        d.findViewById(R.id.confirm_button).performClick();
        ViewGroup rows = a.findViewById(R.id.scrollView1);
        // Each split row is a child of this view group, so two children mean two splits.
        assertEquals(2, rows.getChildCount());
        String end = ((TextView) rows.getChildAt(1).findViewById(R.id.textView1)).getText().toString();
        assertTrue(end, end.matches("0[.,]22")); // the last row ends where the track ends
    }

    @Test
    public void theChartButtonDrawsElevationAndSpeedOfTheTrack() {
        // The screen needs the started application, whose settings are changed next.
        Activity3DMapboxTest.await(Aplicacion.instance::isStarted);
        // Thumbnails are switched off so that the screen does no map rendering that the chart does
        // not need.
        Aplicacion.instance.settings.skipThumbnails = true;
        Aplicacion.instance.settings.hideMapThumbnail = true;
        // Five points one minute apart, each 0.01 degree further on both axes, with elevations
        // 650, 660, 700, 690 and 680.
        Track track = new Track("Hills", new Date(1_700_000_000_000L));
        long t = 1_700_000_000_000L;
        track.getCurrent().appendPoint(new TrackPoint2(-3.70, 40.40, 650f, t), false);
        track.getCurrent().appendPoint(new TrackPoint2(-3.69, 40.41, 660f, t + 60_000), false);
        track.getCurrent().appendPoint(new TrackPoint2(-3.68, 40.42, 700f, t + 120_000), false);
        track.getCurrent().appendPoint(new TrackPoint2(-3.67, 40.43, 690f, t + 180_000), false);
        track.getCurrent().appendPoint(new TrackPoint2(-3.66, 40.44, 680f, t + 240_000), false);
        // The track is passed through the application's extras, so the screen is built below
        // without an intent.
        Aplicacion.instance.putExtra("track_seg_stats", track);

        ActivityStats screen = Robolectric.buildActivity(ActivityStats.class).setup().visible().get();
        Activity3DMapboxTest.idle();
        // The speed option is chosen so that the chart adds a speed series next to the elevation
        // one.
        screen.findViewById(R.id.Rb_vel).performClick();
        screen.findViewById(R.id.Bt_view2).performClick();
        // The dialog and its chart appear after background work, so the test waits for both.
        Activity3DMapboxTest.await(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        LineChart chart = find(dialog.getWindow().getDecorView());
        LineData data = chart.getData();
        // There are two series: elevation first, then speed.
        assertEquals(2, data.getDataSetCount());
        ILineDataSet elevation = (ILineDataSet) data.getDataSets().get(0), speed = (ILineDataSet) data.getDataSets().get(1);
        assertEquals(5, elevation.getEntryCount()); // one entry a point, smoothed inside: the ends stay
        assertEquals(650f, elevation.getEntryForIndex(0).getY(), 0.5f);
        assertEquals(680f, elevation.getEntryForIndex(4).getY(), 0.5f);
        assertEquals(3, speed.getEntryCount()); // a window around each inner point
        for (int i = 0; i < 3; i++) assertEquals(83.9f, speed.getEntryForIndex(i).getY(), 0.5f); // 1.4 km a minute throughout
    }

    /**
     * Walks the view tree depth first and returns the first LineChart found, or null when there is
     * none under v.
     */
    private static LineChart find(View v) {
        if (v instanceof LineChart) return (LineChart) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                LineChart c = find(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }
}
