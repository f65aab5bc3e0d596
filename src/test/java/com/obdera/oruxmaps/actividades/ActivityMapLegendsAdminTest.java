/*
 * Drives the map legends screen from start to finish under Robolectric. A generated MBTiles file
 * is registered as an offline map, and the screen is opened through the map screen's menu action.
 * A legend address is typed into the row's edit dialog. The test then checks the row's text and
 * the line written to the maps folder's legends file once the screen pauses.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import unnamed.MapSource;
import unnamed.MapSourceLoader;
import unnamed.MbtilesLoaderTest;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMapLegendsAdminTest {

    @Test
    public void aLegendSetOnAMapIsSavedWithTheMaps() throws Exception {
        Aplicacion app = MapsScreens.started();
        File file = new File(app.settings.mapsDir, "area.mbtiles");
        MbtilesLoaderTest.writeMbtiles(file);
        MapSource map = MapSourceLoader.detectAndLoad(file, false);
        app.logger.getOfflineMaps().addMap(map);

        // opened from the map screen's menu
        ActivityMap2 main = Robolectric.buildActivity(ActivityMap2.class).setup().get();
        // The menu action records the next screen's intent on the map activity, and
        // MapsScreens.next(main) hands that intent to the legends screen so it opens as the menu
        // would open it.
        main.onAction(R.id.maps_legend, null);
        ActivityController<ActivityMapLegendsAdmin> controller =
                Robolectric.buildActivity(ActivityMapLegendsAdmin.class, MapsScreens.next(main)).setup().visible();
        ActivityMapLegendsAdmin screen = controller.get();
        idle();
        // find returns the text view that shows the map code, somewhere inside the row; the loop
        // climbs parents until it reaches the recycler's direct child, the row whose click opens
        // the edit dialog.
        View row = ActivityMapSelector3Test.find(screen.recyclerView, map.getCode());
        while (row.getParent() != screen.recyclerView) row = (View) row.getParent();
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_value)).setText(" https://legends.example/area.png ");
        // The value typed carries leading and trailing spaces, and the assertion below expects the
        // row to show the address without them.
        dialog.findViewById(R.id.confirm_button).performClick();
        idle();
        // The row is looked up again after the edit because the view found before may have been
        // rebound or replaced.
        row = ActivityMapSelector3Test.find(screen.recyclerView, map.getCode());
        while (row.getParent() != screen.recyclerView) row = (View) row.getParent();
        assertEquals("https://legends.example/area.png", ((TextView) row.findViewById(R.id.Tv_2)).getText().toString());

        // Pausing the controller starts the save; the expected entry is the map's path, a bar,
        // then the trimmed legend address.
        controller.pause();
        File saved = new File(app.settings.mapsDir, "om_legends.txt");
        String line = map.getPath() + "|https://legends.example/area.png";
        // written on the worker pool: the file exists before its lines are in it
        for (int i = 0; i < 200 && !(saved.exists() && new String(Files.readAllBytes(saved.toPath())).contains(line)); i++) idle();
        // After at most 200 idle rounds, this final read fails the test if the line never
        // appeared, and Files.readAllBytes throws if the file was never created.
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains(line));
    }
}
