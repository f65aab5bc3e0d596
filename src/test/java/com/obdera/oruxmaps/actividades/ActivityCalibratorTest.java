/*
 * Runs an end-to-end check of image calibration. A plain 1000 by 500 PNG is tied to a small
 * one-tile MBTiles map by pairing four image pixels with map positions, then saved, reloaded from
 * the maps folder and shown on the map screen. The map helper writes the reference map to disk and
 * loads it through MapSourceLoader. The test registers that map and drives the calibrator through
 * its document picker, map selector, move-to list and point buttons. Each screen is built from the
 * intent the previous one started, read with MapsScreens.next, so the steps must run in this
 * order.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.Window;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.zoomage.MyView;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;

import unnamed.AppLogger;
import unnamed.MapSource;
import unnamed.MapSourceLoader;
import unnamed.MbtilesLoaderTest;
import unnamed.PixelPoint;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCalibratorTest {

    /** An .mbtiles with the one zoom 10 tile around 40.6N 3.35W. */
    private static MapSource map(File file) throws Exception {
        // The file must not already hold these tables: the plain CREATE TABLE statements below
        // fail on a second run against the same file.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name text, value text)");
        db.execSQL("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        // MBTiles bounds run west, south, east, north, so they cover 40.44 to 40.72 N and 3.52 to
        // 3.16 W, which contains every calibration point used below.
        db.execSQL("INSERT INTO metadata VALUES ('format', 'png'), ('bounds', '-3.52,40.44,-3.16,40.72')");
        ContentValues cv = new ContentValues();
        cv.put("zoom_level", 10);
        // Column 502 at zoom 10 is floor((-3.35 + 180) / 360 * 1024) = floor(502.47).
        cv.put("tile_column", 502);
        // MBTiles counts rows from the south, so row 385 in top-down tile numbering becomes 2^10 -
        // 1 - 385 = 638.
        cv.put("tile_row", 1023 - 385);
        cv.put("tile_data", MbtilesLoaderTest.png(Color.GREEN));
        db.insert("tiles", null, cv);
        db.close();
        return MapSourceLoader.detectAndLoad(file, false);
    }

    @Test
    public void anImageCalibratedAgainstAMapIsSavedAsAMapTheSelectorFinds() throws Exception {
        Aplicacion app = MapsScreens.started();
        MapSource map = map(new File(app.settings.mapsDir, "valley.mbtiles"));
        // Adds the map to the offline maps so the calibrator's map selector can return it by name.
        app.logger.getOfflineMaps().addMap(map);
        File image = new File(app.getFilesDir(), "scan.png");
        // The size is checked again once the picker has loaded the image, and the yellow fill is
        // the colour looked for on the map screen at the end.
        Bitmap bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // opened from the map screen's menu
        ActivityMap2 main = Robolectric.buildActivity(ActivityMap2.class).setup().visible().get();
        main.onAction(R.id.nav_cal, null);
        ActivityCalibrator screen = Robolectric.buildActivity(ActivityCalibrator.class, MapsScreens.next(main)).setup().visible().get();

        // the image, from the system's document picker
        screen.findViewById(R.id.open).performClick();
        Intent picker = MapsScreens.next(screen);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri picked = Uri.parse("content://com.example.documents/scan.png");
        // The content URI is not backed by any provider; only the shadow resolver serves it, with
        // the bytes of the file written above.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new FileInputStream(image));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        MyView picture = screen.demoView;
        // The image loads asynchronously, so the main looper is drained up to 50 times until the
        // width reaches 1000.
        for (int i = 0; i < 50 && picture.getImageWidth() != 1000; i++) idle();
        assertEquals(500, picture.getImageHeight());
        // the map, from the map selector
        screen.findViewById(R.id.openMap).performClick();
        // Returns what the selector would: result code 99 and "mapaName" holding the map's code
        // followed by its path.
        shadowOf(screen).receiveResult(MapsScreens.next(screen), 99, new Intent().putExtra("mapaName", map.getCode() + map.getPath()));
        idle();
        assertTrue(screen.mapController.hasMap());
        // the move-to list's third entry asks for coordinates to move the map to
        screen.findViewById(R.id.coordinates).performClick();
        // Index 2 picks the third entry of the list.
        ActivityRouteCreationTest.choose(2);
        assertTrue(screen.moveMapMode);
        ShadowDialog.getLatestDialog().dismiss();

        // four pixels of the image and the places they show: lon = -3.5 + (x - 100) * 0.000375, lat = 40.7 - (y - 100) / 1500
        double[][] points = {{100, 100, 40.7, -3.5}, {900, 100, 40.7, -3.2}, {100, 400, 40.5, -3.5}, {900, 400, 40.5, -3.2}};
        for (double[] p : points) {
            Matrix pan = new Matrix();
            // Pans the image so that pixel (x, y) lands at the centre of the view. Integer halves
            // of the view size are used.
            pan.setTranslate(picture.getWidth() / 2 - (float) p[0], picture.getHeight() / 2 - (float) p[1]);
            picture.setImageMatrix(pan);
            // The image point is added before the map is moved and its point added, so each pair
            // stays matched. The assertion below expects four points.
            screen.findViewById(R.id.pointer2).findViewById(R.id.add).performClick();
            screen.mapController.centerAt(p[2], p[3]);
            screen.pointer1.findViewById(R.id.add).performClick();
            idle();
        }
        assertEquals(4, screen.points.size());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ok));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.et_value)).setText("Valley");
        name.findViewById(R.id.confirm_button).performClick();
        // Saving completes off the click, so the main looper is drained up to 50 times until the
        // screen finishes.
        for (int i = 0; i < 50 && !screen.isFinishing(); i++) idle();
        assertTrue(screen.isFinishing());

        // The result is a folder named after the entered name, holding a copy of the image and its
        // .otrk2.xml calibration file.
        File dir = new File(app.settings.mapsDir, "Valley");
        assertTrue(new File(dir, "Valley.png").exists());
        assertTrue(new File(dir, "Valley.png.otrk2.xml").exists());
        // read again from the maps folder, as the map selector lists it
        app.logger.reload(AppLogger.OFFLINE);
        MapSource saved = null;
        for (MapSource m : app.logger.getMaps())
            if (new File(m.getPath()).getAbsolutePath().equals(dir.getAbsolutePath())) saved = m;
        assertNotNull(saved);
        assertEquals(MapSource.MapType.OTRK, saved.getMapType());
        PixelPoint topLeft = saved.tiles[0].getCorner(0);
        // Pixel (0, 0) extrapolates to lat 40.7 + 100 / 1500 ≈ 40.767 and lon -3.5 - 100 *
        // 0.000375 = -3.5375, each within 0.01.
        assertEquals(40.7 + 100 / 1500.0, topLeft.latitude, 0.01);
        assertEquals(-3.5 - 100 * 0.000375, topLeft.longitude, 0.01);

        // chosen in the map screen's selector, the map shows the image
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_maps));
        shadowOf(main).receiveResult(MapsScreens.next(main), 99, new Intent().putExtra("mapaName", saved.getCode() + saved.getPath()));
        Bitmap shown = null;
        // Captures the map screen up to 10 times until the centre pixel shows the image's yellow,
        // because tiles may still be drawing.
        for (int i = 0; i < 10 && (shown == null || shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) != Color.YELLOW); i++)
            shown = ActivityMap2OverlaysTest.picture(main, "ActivityCalibrator-map");
        assertEquals(Color.YELLOW, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
