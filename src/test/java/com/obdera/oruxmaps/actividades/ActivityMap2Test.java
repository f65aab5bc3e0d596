package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.FileObserver;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import unnamed.MapSource;

@RunWith(RobolectricTestRunner.class)
public class ActivityMap2Test {

    /** An .mbtiles map of one tile per level 0..2 at the null island corner. */
    static void writeMbtiles(File file) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name text, value text)");
        db.execSQL("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        String[][] meta = {{"name", "green"}, {"format", "png"}, {"minzoom", "0"}, {"maxzoom", "2"}, {"bounds", "-180,-85,180,85"}};
        for (String[] m : meta) {
            ContentValues cv = new ContentValues();
            cv.put("name", m[0]);
            cv.put("value", m[1]);
            db.insert("metadata", null, cv);
        }
        for (int z = 0; z <= 2; z++) {
            for (int x = 0; x < (1 << z); x++) {
                for (int y = 0; y < (1 << z); y++) {
                    ContentValues cv = new ContentValues();
                    cv.put("zoom_level", z);
                    cv.put("tile_column", x);
                    cv.put("tile_row", y);
                    cv.put("tile_data", png.toByteArray());
                    db.insert("tiles", null, cv);
                }
            }
        }
        db.close();
    }

    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Writes a map into the app's maps folder, as a user copies one there. */
    static File addMap() throws InterruptedException {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        File maps = new File(app.settings.mapsDir);
        assertTrue(maps.getPath(), maps.isDirectory());
        File map = new File(maps, "green.mbtiles");
        writeMbtiles(map);
        // what the maps folder's watcher hands on when a map file is written
        app.dataFileWatcher.onEvent(FileObserver.CLOSE_WRITE, map.getName());
        idle(3000);
        return map;
    }

    /** Opens the launcher screen and waits until its start-up task has loaded a map. */
    static ActivityMap2 open() throws InterruptedException {
        ActivityMap2 screen = Robolectric.buildActivity(ActivityMap2.class).setup().visible().get();
        for (int i = 0; i < 100 && screen.mapController.getProvider() == null; i++) idle(100);
        return screen;
    }

    @Test
    public void startShowsTheOfflineMapFoundInTheMapsFolder() throws Exception {
        File map = addMap();
        ActivityMap2 screen = open();
        MapSource shown = screen.mapController.getProvider();
        assertNotNull(shown);
        assertEquals(map.getAbsolutePath(), new File(shown.getPath()).getAbsolutePath());
    }

    private static String started(ActivityMap2 screen, int action) throws InterruptedException {
        screen.onAction(action, null);
        idle(300);
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void actionsOpenTheirScreensAndToggleTheGrid() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        assertEquals(ActivityTracks.class.getName(), started(screen, R.id.nav_traks));
        assertEquals(ActivityMapSelector3.class.getName(), started(screen, R.id.nav_maps));
        assertEquals(ActivityGisCalculator.class.getName(), started(screen, R.id.nav_coord_tool));
        assertEquals(ActivityAcercade.class.getName(), started(screen, R.id.nav_about));
        assertEquals(ActivityPreferencesXML2.class.getName(), started(screen, R.id.nav_conf));

        assertFalse(screen.isGridShown());
        screen.onAction(R.id.nav_add_grid, null);
        assertTrue(screen.isGridShown());
    }
}
