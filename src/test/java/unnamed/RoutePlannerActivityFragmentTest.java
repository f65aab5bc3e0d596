/*
 * Drives the map's route planner end to end under Robolectric. It imports the small square graph
 * from RouteSupportTest, saves its profile and points the routing directory at it. It writes one
 * online map source so the map gets a provider. Then it picks the offline mode, taps two points
 * and accepts the route. The result is checked twice: as the planner's route, and then as the
 * route the tracker holds.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.nortanex.amazingspinner.AmazingSpinner;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

/** The route planner on the map: two points routed offline on a small graph, the route accepted. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerActivityFragmentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls up to 2400 times with 25 ms sleeps, about 60 s in all, running main-looper tasks each
     * round so posted callbacks can finish; the final assert fails the test if the condition never
     * held.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void offlineRouteBetweenTwoPointsBecomesTheMapsRoute() throws Exception {
        Aplicacion app = Aplicacion.instance;
        waitFor(app::isStarted);
        // Reuses the graph import and the profile read from RouteSupportTest.
        File dir = RouteSupportTest.importGraph(tmp);
        RouteSupport.saveSettings(RouteSupportTest.readProfileOffMain(dir));
        app.settings.routingDir = dir.getAbsolutePath();
        // A single map source with a local tile URL, so the map can build a provider.
        try (FileWriter w = new FileWriter(new File(app.settings.mapsDir, "onlinemapsources.xml"))) {
            w.write("<onlinemapsources><onlinemapsource uid=\"9001\"><name>OpenStreetMap Mapnik</name>"
                    + "<url><![CDATA[http://127.0.0.1:9/{$z}/{$x}/{$y}.png]]></url><minzoom>2</minzoom><maxzoom>17</maxzoom>"
                    + "<projection>MERCATORESFERICA</projection><servers></servers><cacheable>0</cacheable>"
                    + "</onlinemapsource></onlinemapsources>");
        }
        // Reloads the sources so the map sees the file written above.
        app.logger.onlineMaps.load();
        ActivityMap2 map = Robolectric.buildActivity(ActivityMap2.class).setup().visible().get();
        waitFor(() -> map.mapController.getProvider() != null);

        map.startRouteBuilder(null);
        RoutePlannerActivityFragment planner = (RoutePlannerActivityFragment) map.activeTool;
        // the fourth routing mode in the list: the offline graph
        AmazingSpinner modes = planner.view.findViewById(R.id.spinner3);
        assertEquals(4, modes.getAdapter().getCount());
        // Index 3 is the fourth entry, which must set the offline mode.
        modes.getOnItemClickListener().onItemClick(null, null, 3, 3);
        assertEquals(RoutePlannerActivityFragment.MODE_BROUTER, planner.transportMode);
        // The two taps lie just inside corners A (40.000, -3.000) and C (40.008, -2.990) of the
        // square.
        planner.onPointSelected(null, 40.0001, -2.9999, 0f, new int[]{0, 0});
        planner.onPointSelected(null, 40.0079, -2.9901, 0f, new int[]{0, 0});
        waitFor(() -> planner.mainRoute.size() > 2);
        // round two sides of the square (the footway across is closed to cars)
        assertEquals(1722, planner.mainRoute.totalDistance, 40);
        assertEquals(40.0079, planner.mainRoute.getLastPoint().latitude, 2e-4);

        planner.view.findViewById(R.id.Bt_ok).performClick();
        // Accepting asks for confirmation in a dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        waitFor(() -> planner.dismissed);     // the route handed to the map, the planner closed
        assertFalse(map.activeTool instanceof RoutePlannerActivityFragment);
        // Runs pending main-thread work so the accepted route reaches RouteTracker.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1722, RouteTracker.getInstance().getCurrentRoute().totalDistance, 40);   // now the map's route
    }
}
