/*
 * Opens the trip computer with only its chart page enabled and checks that the chart plots the
 * track RouteTracker follows. waitFor repeatedly idles the main looper and sleeps until a
 * condition holds, first for the app's start and then for a chart fragment with line data.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityTripComputerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The trip computer's chart page, opened as the map opens the trip computer, draws the followed track. */
@RunWith(RobolectricTestRunner.class)
public class TrackChartFragmentTest {

    /**
     * Up to 2400 rounds of 25 ms, about 60 s; the final assert fails the test if the condition
     * never became true.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void chartPageShowsTheFollowedTracksPoints() throws Exception {
        waitFor(Aplicacion.instance::isStarted);
        Track t = new Track();
        t.setName("Climb");
        List<TrackPoint2> pts = new ArrayList<>();
        // Builds 21 points (i from 0 to 20) with altitude 600 + 10 i, so the highest is 600 + 200
        // = 800, and times 20,000 apart.
        for (int i = 0; i <= 20; i++) pts.add(new TrackPoint2(-3.0, 40.0 + i * 0.0005, 600 + i * 10, 1_000_000L + i * 20_000L));
        t.setPoints(pts);
        // accumulateSegments is called on the finished point list before the track is handed to
        // RouteTracker.
        t.accumulateSegments();
        RouteTracker.getInstance().setCurrentRoute(t);

        // only the chart page, opened as the map opens the trip computer
        ProfileUtils.getDefaultPrefs().edit().putString(TabItem.PREF_KEY, "9,true;0,false;1,false;2,false;3,false;4,false;5,false;6,false;7,false;8,false").commit();
        Intent intent = new Intent(Aplicacion.instance, ActivityTripComputerView.class).putExtra("full", false);
        // setup() and visible() take the activity through its lifecycle and attach its window so
        // the fragments are created.
        ActivityTripComputerView screen = Robolectric.buildActivity(ActivityTripComputerView.class, intent).setup().visible().get();
        TrackChartFragment[] page = new TrackChartFragment[1];
        // A fragment counts only once its chart and the chart's line data exist, since the data
        // may arrive after the fragment is made.
        waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments())
                if (f instanceof TrackChartFragment && ((TrackChartFragment) f).chart != null
                        && ((TrackChartFragment) f).chart.getLineData() != null) page[0] = (TrackChartFragment) f;
            return page[0] != null;
        });
        assertEquals(21, page[0].chart.getLineData().getEntryCount());   // every point of the track, one entry each
        assertEquals(800f, page[0].chart.getLineData().getYMax(), 0.01f);
    }
}
