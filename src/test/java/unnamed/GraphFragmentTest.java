package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.data.LineData;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityTripComputerView;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The trip computer's graph page draws the followed route's altitude and speed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphFragmentTest {

    /** A climb of 20 points, 20 s apart, followed, and the trip computer opened as the map opens it, on its graph page alone. */
    private static GraphFragment graphPageFollowingAClimb() throws Exception {
        Track route = new Track();
        route.setName("Climb");
        List<TrackPoint2> pts = new ArrayList<>();
        for (int i = 0; i <= 20; i++) pts.add(new TrackPoint2(-3.0, 40.0 + i * 0.0005, 600 + i * 10, 1_000_000L + i * 20_000L));
        route.setPoints(pts);
        route.accumulateSegments();
        RouteTracker.getInstance().setCurrentRoute(route);
        RouteTracker.getInstance().startTracking();
        ProfileUtils.getDefaultPrefs().edit().putString(TabItem.PREF_KEY, "1,true;0,false;2,false;3,false;4,false;5,false;6,false;7,false;8,false;9,false").commit();
        Intent intent = new Intent(Aplicacion.instance, ActivityTripComputerView.class).putExtra("full", false);
        ActivityTripComputerView screen = Robolectric.buildActivity(ActivityTripComputerView.class, intent).setup().visible().get();
        GraphFragment[] page = new GraphFragment[1];
        ChartHelperTest.waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments())
                if (f instanceof GraphFragment && ((GraphFragment) f).trackChart != null
                        && ((GraphFragment) f).trackChart.getLineData() != null) page[0] = (GraphFragment) f;
            return page[0] != null;
        });
        return page[0];
    }

    @Test
    public void graphPageDrawsTheFollowedRoutesAltitudeAndSpeed() throws Exception {
        ChartHelperTest.waitFor(Aplicacion.instance::isStarted);
        // the upper chart set (long-press menu) to the followed route, with altitude and speed
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit()
                .putBoolean("gr_trackRuta1", false).putBoolean("gr_velo1", true).commit();
        GraphFragment page = graphPageFollowingAClimb();
        LineData data = page.trackChart.getLineData();
        assertEquals(2, data.getDataSetCount());   // altitude and speed
        assertEquals(800f, data.getDataSetByIndex(0).getYMax(), 0.01f);
        ChartHelperTest.assertDrawsAClimb(page.trackChart, true);   // the route's altitude, in blue
    }

    /** Switched to time in the chart's menu (tweak_img1, "dist" unticked), the route is drawn against minutes: one point each 20 s. */
    @Test
    public void graphPageSwitchedToTimeDrawsTheRouteAgainstMinutes() throws Exception {
        ChartHelperTest.waitFor(Aplicacion.instance::isStarted);
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putBoolean("gr_trackRuta1", false).commit();
        GraphFragment page = graphPageFollowingAClimb();
        ActivityTripComputerView screen = (ActivityTripComputerView) page.getActivity();

        shadowOf(screen).clickMenuItem(10100);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        items.performItemClick(items.getAdapter().getView(10, null, items), 10, 10);   // "dist" unticked
        menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String minutes = screen.getString(R.string.minutes);
        ChartHelperTest.waitFor(() -> page.trackChart.getDescription().getText().contains(minutes));

        LineData byTime = page.trackChart.getLineData();
        assertEquals(400 / 60f, byTime.getXMax(), 0.01f);   // the last point, 400 s after the first
        assertEquals(20 / 60f, byTime.getDataSetByIndex(0).getEntryForIndex(1).getX(), 0.01f);   // the second point, 20 s on
    }
}
