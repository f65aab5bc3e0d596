/*
 * Tests the two file choosers the app opens. One is its own chooser, reached from the map legends
 * screen; the other is the library's FileChooserActivity, reached from the map's load-route menu
 * item. Each test builds the chooser from the intent its caller started and presses rows by their
 * text. It then hands the chooser's result code and intent back to the caller and checks what
 * follows.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.view.Window;
import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import java.nio.file.Files;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import unnamed.RouteTracker;
import static org.junit.Assert.assertNotNull;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.MapSource;
import unnamed.MapSourceLoader;
import unnamed.MbtilesLoaderTest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiFileChooserActivityTest {

    /** Presses the row of the list that shows that name. */
    private static void press(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so rows not yet laid out are found too.
            // The name is read from the row's last child, a text view.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) ((android.view.ViewGroup) row).getChildAt(((android.view.ViewGroup) row).getChildCount() - 1)).getText().toString().equals(name)) {
                // Clicks by position through the list's shadow, which calls the item click
                // listener as a tap would.
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void aLegendFilePickedInTheChooserIsSetOnTheMap() throws Exception {
        Aplicacion app = MapsScreens.started();
        File file = new File(app.settings.mapsDir, "chooser.mbtiles");
        MbtilesLoaderTest.writeMbtiles(file);
        MapSource map = MapSourceLoader.detectAndLoad(file, false);
        // Registering the mbtiles map with the offline maps gives the legends screen a row for it.
        app.logger.getOfflineMaps().addMap(map);
        File pics = new File(app.settings.appDir, "pics");
        pics.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pics, "key.png"))) {
            out.write(new byte[]{1, 2, 3});
        }

        // the legend dialog of a map offers to pick a file
        ActivityMapLegendsAdmin admin = Robolectric.buildActivity(ActivityMapLegendsAdmin.class, new Intent(app, ActivityMapLegendsAdmin.class)).setup().visible().get();
        idle();
        View row = ActivityMapSelector3Test.find(admin.recyclerView, map.getCode());
        while (row.getParent() != admin.recyclerView) row = (View) row.getParent();
        row.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.neutral_button).performClick();
        // MapsScreens.next also asserts that the started chooser is declared in the manifest.
        Intent pick = MapsScreens.next(admin);

        MiFileChooserActivity chooser = Robolectric.buildActivity(MiFileChooserActivity.class, pick).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Folders are listed with a trailing slash, so the folder is entered before the file is
        // picked.
        press(list, "pics/");
        press(list, "key.png");
        assertTrue(chooser.isFinishing());

        // Delivers the chooser's result to the legends screen, as the system would once the
        // chooser finishes.
        shadowOf(admin).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        // a file of the app's own storage is used where it is
        row = ActivityMapSelector3Test.find(admin.recyclerView, map.getCode());
        while (row.getParent() != admin.recyclerView) row = (View) row.getParent();
        assertEquals(new File(pics, "key.png").getAbsolutePath(), ((TextView) row.findViewById(R.id.Tv_2)).getText().toString());
    }

    /** Where the storage needs no migration, the map's route loading picks the file in this chooser. */
    @Test
    public void aRouteFilePickedInTheChooserIsLoadedOnTheMap() throws Exception {
        ActivityMap2 screen = ActivityMap2Test.open();
        // Clears the app's migration flag through reflection, so the menu item leads to this
        // chooser.
        ReflectionHelpers.setField(screen.aplicacion, "b_migracion", false);
        File gpx = new File(screen.aplicacion.settings.gpxDir, "pick.gpx");
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>pick</name><trkseg>"
                + "<trkpt lat=\"10.0\" lon=\"20.0\"/><trkpt lat=\"10.01\" lon=\"20.01\"/></trkseg></trk></gpx>").getBytes("UTF-8"));
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_carga_gpx));
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // the screen the map names is one the manifest declares
        assertNotNull(screen.getPackageManager().resolveActivity(pick.intent, 0));
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, pick.intent).setup().get();
        press((ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1), "pick.gpx");
        // Unlike the app's own chooser, this one needs its OK button pressed after a file row is
        // picked.
        chooser.okButton.performClick();
        shadowOf(screen).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // waitFor idles the main looper and sleeps between checks, for up to 30 s, until a route
        // appears.
        assertTrue(GpsServiceTest.waitFor(() -> RouteTracker.getInstance().getCurrentRoute() != null));
        // The GPX file has one segment of two track points, so the loaded route holds two.
        assertEquals(2, RouteTracker.getInstance().getCurrentRoute().getCurrent().size());
    }
}
