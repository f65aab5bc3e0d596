/*
 * Covers the offline POI search over a Mapsforge POI file. The map opens the search for an area
 * around its current location, and the search screen first starts the category tree. The tree's
 * result is then fed back by hand with one category, and the test waits for the worker to fill the
 * filtered results. Choosing all results and confirming returns them to the map, which draws them
 * as a new track on the overlay layer. The map and the search screen share the state of the
 * started application.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import unnamed.AlertBuilder;
import unnamed.OverlayLayer;
import unnamed.Track;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySearchMapsforgeTest {

    @Test
    public void poisOfTheChosenCategoryAreListedNearestFirstAndGoToTheMapAsAnOverlay() throws Exception {
        // MapsScreens.started returns the application once it is ready for map screens.
        Aplicacion app = MapsScreens.started();
        ActivityMap2 main = Robolectric.buildActivity(ActivityMap2.class).setup().get();
        idle();
        Location here = main.mapController.getLocation();
        double lat = here.getLatitude(), lon = here.getLongitude();
        // The POI file is written in the maps folder around the map's current location, so the
        // search box below, 0.1 degrees on each side, contains it.
        File poi = MapsScreens.poiFile(new File(app.settings.mapsDir, "area.poi"), lat, lon);

        // the map opens the search over its POI file and the visible area
        main.openAreaMap(poi.getAbsolutePath(), lat - 0.1, lat + 0.1, lon - 0.1, lon + 0.1, false);
        // MapsScreens.next pops the intent that the map started, and that intent carries the file
        // and box for the search screen.
        Intent open = MapsScreens.next(main);
        ActivitySearchMapsforge screen = Robolectric.buildActivity(ActivitySearchMapsforge.class, open).setup().visible().get();
        // which first asks for the categories: fountains
        Intent tree = MapsScreens.next(screen);
        assertEquals(ActivityMapsforgeTree.class.getName(), tree.getComponent().getClassName());
        // The tree's answer is imitated: category 1, a maximum of 9999 results and the same POI
        // file, so the search covers that file only.
        shadowOf(screen).receiveResult(tree, Activity.RESULT_OK, new Intent().putExtra("cats", new int[]{1})
                .putExtra("max", 9999).putExtra("mapsforge_file", poi.getAbsolutePath()));
        // The loop runs up to 200 idles and stops as soon as both results are in, so a slow worker
        // fails the count assertion below instead of hanging.
        for (int i = 0; i < 200 && screen.filteredResults.size() < 2; i++) idle(); // searched on a worker
        idle();

        ViewGroup list = screen.findViewById(android.R.id.list);
        // Both POIs appear in the list, and their order checks that the search sorts by distance
        // from the map's location.
        assertEquals(2, list.getChildCount());
        assertEquals("Near fountain", ((TextView) list.getChildAt(0).findViewById(R.id.Tv_nombre)).getText().toString());
        assertEquals("Far fountain", ((TextView) list.getChildAt(1).findViewById(R.id.Tv_nombre)).getText().toString());

        // all of them, as an overlay
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sel_all));
        // This confirms the selection of every result and opens a dialog; its negative button is
        // the choice that the rest of the test expects to put the results on the map as an
        // overlay.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ok));
        ((AlertBuilder) ShadowDialog.getLatestDialog()).negativeButton.performClick();
        idle();
        // Robolectric does not send results back between activities, so the search screen's result
        // code and intent are handed to the map by hand under the original request.
        shadowOf(main).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        List<Track> overlays = OverlayLayer.getInstance().getTracks();
        // The map's overlay is taken as the newest track on the layer, that is, the last one in
        // its list.
        Track shown = overlays.get(overlays.size() - 1);
        // The overlay keeps one waypoint per chosen POI, in the list's nearest-first order.
        assertEquals(2, shown.getWaypoints().size());
        assertEquals("Near fountain", shown.getWaypoints().get(0).name);
    }
}
