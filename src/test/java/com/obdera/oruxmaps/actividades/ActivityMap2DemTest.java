package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.MapSource;
import unnamed.ProfileUtils;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The map screen's layers drawn from elevation (.hgt) files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMap2DemTest {

    /** An SRTM file of 121 x 121 samples (30") for the square 40N..41N, 4W..3W: north-south ridges up to 40 degrees steep. */
    private static void writeHgt() throws Exception {
        // DEM tiles an earlier test's app rendered are gone, as on a fresh install (the cache folder is fixed per process)
        File[] rendered = unnamed.ImageDiskCache.cacheDir.listFiles();
        if (rendered != null) for (File f : rendered) f.delete();
        File dir = new File(Aplicacion.instance.settings.hgtDir);
        dir.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "N40W004.HGT")))) {
            for (int row = 0; row <= 120; row++)
                for (int col = 0; col <= 120; col++)
                    out.writeShort((int) (500 + 3000 * Math.abs(Math.sin(col / 5.0)) + 3 * row));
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
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putBoolean("shadow_map", true).commit();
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
        // the saved choice is loaded again at the next start
        Aplicacion.instance.settings.shadowsOn = shadows;
        new unnamed.SettingsLoader().loadMapSettings(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName));
        assertTrue(shadows != Aplicacion.instance.settings.shadowsOn);
    }

    @Test
    public void demDownloadFetchesTheCellsAroundTheMapCentreFromTheSrtmServer() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String name = request.getPath().substring(request.getPath().lastIndexOf('/') + 1).replace(".zip", "");
                    Buffer zip = new Buffer();
                    try (ZipOutputStream out = new ZipOutputStream(zip.outputStream())) {
                        out.putNextEntry(new ZipEntry(name));
                        out.write(new byte[]{0, 100, 0, 101});
                    } catch (java.io.IOException e) {
                        throw new AssertionError(e);
                    }
                    return new MockResponse().setBody(zip);
                }
            });
            ProfileUtils.getDefaultPrefs().edit().putString("srtm_url", server.url("/srtm/").toString())
                    .putString("srtm_url2", server.url("/srtm/").toString()).commit();
            // the NASA (SRTM) DEM chosen in the maps settings
            SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
            prefs.edit().putBoolean("nasa_dem", true).commit();
            new unnamed.SettingsLoader().loadMapSettings(prefs);
            ActivityMap2 screen = ActivityMap2Test.open();
            screen.onAction(R.id.nav_move_map_direct, new double[]{40.5, -3.5});
            screen.onAction(R.id.nav_dem_down, null);
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
            File dem = new File(Aplicacion.instance.settings.demDir);
            Set<String> cells = new HashSet<>();
            for (int i = 0; i < 100 && cells.size() < 9; i++) {
                ActivityMap2Test.idle(100);
                for (String name : dem.list()) if (name.endsWith(".hgt")) cells.add(name);
            }
            // the 3 x 3 cells around the point, from the region the table of the assets gives them (Eurasia)
            assertEquals(new HashSet<>(Arrays.asList("N39W005.hgt", "N39W004.hgt", "N39W003.hgt", "N40W005.hgt",
                    "N40W004.hgt", "N40W003.hgt", "N41W005.hgt", "N41W004.hgt", "N41W003.hgt")), cells);
            assertEquals(9, server.getRequestCount());
            assertEquals("/srtm/Eurasia/N39W005.hgt.zip", server.takeRequest().getPath());
        }
    }

    @Test
    public void hillShadingIsDrawnOverACompositeMap() throws Exception {
        writeHgt();
        unnamed.CompositeElevationProvider.getDefault().reinitialize();
        ActivityMap2OverlaysTest.addMap();
        Aplicacion app = Aplicacion.instance;
        // a composite of the green map, stored as its creation screen stores it
        unnamed.MultiTrack made = new unnamed.MultiTrack(app.logger.getOnlineMaps(), app.logger.getMaps(), "mix", new long[]{0},
                new String[]{new File(app.settings.mapsDir, "sierra.mbtiles").getAbsolutePath()}, new float[]{1}, new boolean[]{false}, null);
        made.setCode("mix");
        unnamed.MapDatabase.getInstance().getWritableDb();
        try {
            unnamed.MapDatabase.getInstance().insertMultiMap(made);
        } finally {
            unnamed.MapDatabase.getInstance().release();
        }
        app.logger.multiMaps.load();
        MapSource composite = app.logger.findMap("MxM: mix");
        ActivityMap2 screen = ActivityMap2Test.open();
        screen.onAction(R.id.nav_move_map_direct, new double[]{40.6, -3.35});
        screen.onAction(R.id.nav_maps, null);
        ShadowActivity.IntentForResult selector = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(selector.intent, 99, new Intent().putExtra("mapaName", composite.getCode() + composite.getPath()));
        ActivityMap2Test.idle(3000);
        assertEquals(1, colours(ActivityMap2OverlaysTest.picture(screen, "ActivityMap2Dem-composite0")));
        screen.onAction(R.id.nav_add_shadows, null);
        Bitmap after = null;
        for (int i = 0; i < 20 && (after == null || colours(after) <= 5); i++) after = ActivityMap2OverlaysTest.picture(screen, "ActivityMap2Dem-composite");
        assertTrue(colours(after) > 5);
    }

    /** The green map under a DEM layer toggle, before and after pressing it (saved as ActivityMap2Dem-name). */
    private static Bitmap[] toggled(int action, String name) throws Exception {
        writeHgt();
        unnamed.CompositeElevationProvider.getDefault().reinitialize();
        ActivityMap2OverlaysTest.addMap();
        ActivityMap2 screen = ActivityMap2Test.open();
        screen.onAction(R.id.nav_move_map_direct, new double[]{40.6, -3.35});
        Bitmap before = ActivityMap2OverlaysTest.picture(screen, "ActivityMap2Dem-" + name + "0");
        screen.onAction(action, null);
        Bitmap after = before;
        // the tiles are loaded again in the background, with the layer drawn on them
        for (int i = 0; i < 20 && colours(after) <= 5; i++) after = ActivityMap2OverlaysTest.picture(screen, "ActivityMap2Dem-" + name);
        return new Bitmap[]{before, after};
    }

    /** Colours along the middle row. */
    private static int colours(Bitmap b) {
        Set<Integer> seen = new HashSet<>();
        for (int x = 0; x < b.getWidth(); x += 4) seen.add(b.getPixel(x, b.getHeight() / 2));
        return seen.size();
    }

    @Test
    public void hillShadingIsDrawnOverTheMap() throws Exception {
        Bitmap[] b = toggled(R.id.nav_add_shadows, "shadows");
        assertEquals(1, colours(b[0]));
        assertTrue(colours(b[1]) > 5);
    }

    /** Pixels along the middle row that pass the test. */
    private static int count(Bitmap b, java.util.function.IntPredicate test) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) if (test.test(b.getPixel(x, b.getHeight() / 2))) n++;
        return n;
    }

    @Test
    public void slopeColoursAreDrawnOverTheMap() throws Exception {
        Bitmap[] b = toggled(R.id.nav_add_slopes, "slopes");
        // the steep flanks turn yellow to red; the ridge tops and valley floors stay clear
        assertTrue(count(b[1], p -> Color.red(p) > Color.green(p)) > 10);
        assertTrue(count(b[1], p -> p == Color.GREEN) > 10);
    }

    @Test
    public void reliefColoursAreDrawnOverTheMap() throws Exception {
        Bitmap[] b = toggled(R.id.nav_add_relief, "relief");
        // height colours: green valleys, yellow to brown high ground
        assertTrue(colours(b[1]) > 5);
        assertTrue(count(b[1], p -> Color.red(p) > 60 && Color.red(p) < 105) > 10);
        assertTrue(count(b[1], p -> Color.red(p) > 130) > 10);
    }

    @Test
    public void aspectShadingIsDrawnOverTheMap() throws Exception {
        Bitmap[] b = toggled(R.id.nav_add_aspect, "aspect");
        // flanks facing the light lighten, those facing away darken
        int green = Color.green(Color.GREEN);
        assertTrue(count(b[1], p -> Color.red(p) > 30) > 10);
        assertTrue(count(b[1], p -> Color.green(p) < green - 30 && Color.red(p) == 0) > 10);
    }
}
