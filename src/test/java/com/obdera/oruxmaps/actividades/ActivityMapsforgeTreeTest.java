/*
 * Checks the POI category tree that the Mapsforge POI search opens, and what it hands back. A POI
 * file with known categories is built near 40, -3, and the search is started with a bounding box
 * around that point. The tree screen is then built from the intent the search started. The tree is
 * filled off the main thread, so the test idles until rows appear, ticks one category and confirms
 * from the menu. The result must carry only the ticked category's id and the same POI file path.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
public class ActivityMapsforgeTreeTest {

    @Test
    public void listsTheCategoriesOfThePoiFileAndReturnsTheOnesTicked() throws Exception {
        Aplicacion app = MapsScreens.started();
        // MapsScreens.poiFile writes the file whose categories the test looks for, "Restaurant"
        // and "Fountain".
        File poi = MapsScreens.poiFile(new File(app.settings.mapsDir, "tree.poi"), 40, -3);
        // the POI search opens it first
        Intent search = new Intent(app, ActivitySearchMapsforge.class).putExtra("mapsforge_file", poi.getAbsolutePath())
                .putExtra("lat", 40.0).putExtra("lon", -3.0).putExtra("minlat", 39.9).putExtra("maxlat", 40.1)
                .putExtra("minlon", -3.1).putExtra("maxlon", -2.9);
        Intent intent = MapsScreens.next(Robolectric.buildActivity(ActivitySearchMapsforge.class, search).setup().get());
        ActivityMapsforgeTree screen = Robolectric.buildActivity(ActivityMapsforgeTree.class, intent).setup().visible().get();
        // the POI file's tree is read on a worker, then listed
        for (int i = 0; i < 200 && screen.listView.getChildCount() == 0; i++) idle();

        View restaurant = ActivityMapSelector3Test.find(screen.listView, "Restaurant");
        while (restaurant.findViewById(R.id.checkBox) == null) restaurant = (View) restaurant.getParent();
        assertNotNull(ActivityMapSelector3Test.find(screen.listView, "Fountain"));
        ((CheckBox) restaurant.findViewById(R.id.checkBox)).setChecked(true);
        idle();
        // Menu item 0 is the confirm action that ends the screen with its result.
        screen.onOptionsItemSelected(new RoboMenuItem(0));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // Only the one ticked category is returned, and 2 is Restaurant's id in the file poiFile
        // builds.
        assertArrayEquals(new int[]{2}, result.getIntArrayExtra("cats"));
        assertEquals(poi.getAbsolutePath(), result.getStringExtra("mapsforge_file"));
    }
}
