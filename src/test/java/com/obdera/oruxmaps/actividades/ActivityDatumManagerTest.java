/*
 * Adds custom datums from the map settings' "cust_dats" row. One datum has radii that are refused;
 * a Hayford datum is accepted and listed. The screen is then paused, and the test waits for the
 * saved datum to reach DatumRegistry with its values in metres. fill types all eleven fields of
 * the add dialog and confirms it, so the toast or list can be checked right after.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Datum;
import unnamed.DatumRegistry;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
public class ActivityDatumManagerTest {

    private static void fill(Dialog dialog, String name, String a, String b) {
        // Ids are kept as strings so one array pairs each field with its text; they are parsed
        // back when filling. The shift is -87, -98, -121 with no rotation or scale.
        String[][] fields = {{"" + R.id.et_name, name}, {"" + R.id.et_region, "Test area"}, {"" + R.id.et_a, a},
                {"" + R.id.et_b, b}, {"" + R.id.et_dx, "-87"}, {"" + R.id.et_dy, "-98"}, {"" + R.id.et_dz, "-121"},
                {"" + R.id.et_rx, "0"}, {"" + R.id.et_ry, "0"}, {"" + R.id.et_rz, "0"}, {"" + R.id.et_e, "0"}};
        for (String[] f : fields) ((EditText) dialog.findViewById(Integer.parseInt(f[0]))).setText(f[1]);
        dialog.findViewById(R.id.confirm_button).performClick();
    }

    @Test
    public void aDatumAddedFromTheMapSettingsIsSavedAndKnownToTheApp() throws Exception {
        MapsScreens.started();
        Intent intent = MapsScreens.fromPreference(ActivityPreferencesXML2.TO_MAPAS, "cust_dats");
        ActivityController<ActivityDatumManager> controller = Robolectric.buildActivity(ActivityDatumManager.class, intent).setup();
        ActivityDatumManager screen = controller.get();
        idle();

        // radii out of range are refused
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        // A minor radius of 7356.9 against a major of 6378.388 gives the wrong_rad toast and adds
        // nothing.
        fill(ShadowDialog.getLatestDialog(), "Bad", "6378.388", "7356.9");
        assertEquals(screen.getString(R.string.wrong_rad), MapsScreens.toast());
        assertEquals(0, screen.getDataCount());

        screen.onOptionsItemSelected(new RoboMenuItem(1));
        // Radii are typed in kilometres: 6378.388 km is stored as 6378388 m.
        fill(ShadowDialog.getLatestDialog(), "Hayford", "6378.388", "6356.912");
        idle();
        assertEquals(1, screen.getDataCount());
        // Each row shows the name followed by the region in brackets.
        assertEquals("Hayford (Test area)", ((android.widget.TextView) screen.recyclerView.getChildAt(0).findViewById(R.id.Tv_1)).getText().toString());

        // Pausing the screen starts the save, which runs on the worker pool. The loop drains the
        // looper up to 200 times until the datum can be found.
        controller.pause();
        for (int i = 0; i < 200 && DatumRegistry.findDatum("Hayford", "Test area") == null; i++) idle(); // saved on the worker pool
        Datum saved = DatumRegistry.findDatum("Hayford", "Test area");
        assertNotNull(saved);
        assertEquals(6378388, saved.getEllipsoid().getSemiMajorAxis(), 0.01);
        assertEquals(6356912, saved.getEllipsoid().getSemiMinorAxis(), 0.01);
        assertEquals(-87, saved.dx, 1e-9);
        // The refused datum never reaches the registry.
        assertNull(DatumRegistry.findDatum("Bad", "Test area"));
    }
}
