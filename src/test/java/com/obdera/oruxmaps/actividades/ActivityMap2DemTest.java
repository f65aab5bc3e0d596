package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import unnamed.MapSource;
import unnamed.ProfileUtils2;

/** The map screen's layers drawn from elevation (.hgt) files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMap2DemTest {

    /** An SRTM file of 121 x 121 samples (30") for the square 40N..41N, 4W..3W: a ridge rising to the east. */
    private static void writeHgt() throws Exception {
        File dir = new File(Aplicacion.instance.settings.hgtDir);
        dir.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "N40W004.HGT")))) {
            for (int row = 0; row <= 120; row++)
                for (int col = 0; col <= 120; col++)
                    out.writeShort((int) (500 + 1500 * Math.abs(Math.sin(col / 10.0)) + 3 * row));
        }
    }

    /** Grey shades that change across the ridges, along the middle row. */
    private static int shades(Bitmap b) {
        Set<Integer> greys = new HashSet<>();
        for (int x = 0; x < b.getWidth(); x += 4) {
            int p = b.getPixel(x, b.getHeight() / 2);
            if (Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p)) greys.add(p);
        }
        return greys.size();
    }

    @Test
    public void shadedReliefMapIsDrawnFromTheElevationFiles() throws Exception {
        writeHgt();
        // the elevation files are read afresh, as after a DEM download
        unnamed.CompositeElevationProvider.getDefault().reinitialize();
        ProfileUtils2.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putBoolean("shadow_map", true).commit();
        // elevation maps drawn up to zoom 10, where the view spans a few dozen samples
        Aplicacion.instance.settings.maxDemZ = 10;
        ActivityMap2OverlaysTest.addMap();
        ActivityMap2 screen = ActivityMap2Test.open();
        screen.onAction(R.id.nav_move_map_direct, new double[]{40.6, -3.35});
        MapSource shaded = null;
        for (MapSource m : Aplicacion.instance.logger.getAllMaps())
            if (m.getMapType() == MapSource.MapType.SHADOW) shaded = m;
        assertNotNull("the shaded relief map is in the maps list", shaded);

        // chosen in the map selector
        screen.onAction(R.id.nav_maps, null);
        ShadowActivity.IntentForResult selector = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(selector.intent, 99, new Intent().putExtra("mapaName", shaded.getCode() + shaded.getPath()));
        ActivityMap2Test.idle(3000);
        // the shaded tiles are drawn in the background
        int shades = 0;
        for (int i = 0; i < 20 && shades <= 5; i++) shades = shades(ActivityMap2OverlaysTest.picture(screen, "ActivityMap2Dem"));
        assertTrue("shades along the middle row: " + shades, shades > 5);
        // the elevation files give the map screen's DEM layers their data: hill shading turns on
        boolean shadows = Aplicacion.instance.settings.shadowsOn;
        screen.onAction(R.id.nav_add_shadows, null);
        assertTrue(shadows != Aplicacion.instance.settings.shadowsOn);
    }
}
