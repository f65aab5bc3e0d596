package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;


import unnamed.MeasureOverlay;
import unnamed.RouteMeasureControl;
import unnamed.ProfileUtils;
import unnamed.RouteTracker;
import unnamed.SettingsLoader;

/** What the map view draws over the map, as the saved pictures of the map view (target/screens) show it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMap2OverlaysTest {

    private static final int GREEN = Color.GREEN;

    /** A green .mbtiles map of the 3 x 3 zoom 10 tiles around 40.6N 3.35W, written into the maps folder. */
    static void addMap() throws Exception {
        Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        tile.eraseColor(GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, png);
        Aplicacion app = Aplicacion.instance;
        File file = new File(app.settings.mapsDir, "sierra.mbtiles");
        // made outside the maps folder and moved in whole, as a copied map arrives: the folder's watcher
        // must not list it half written
        File made = new File(app.getCacheDir(), file.getName());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(made, null);
        db.execSQL("CREATE TABLE metadata (name text, value text)");
        db.execSQL("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        db.execSQL("INSERT INTO metadata VALUES ('name', 'sierra'), ('format', 'png'), ('bounds', '-3.86,40.23,-2.82,40.97')");
        for (int x = 501; x <= 503; x++)
            for (int y = 384; y <= 386; y++) {
                ContentValues cv = new ContentValues();
                cv.put("zoom_level", 10);
                cv.put("tile_column", x);
                cv.put("tile_row", 1023 - y);
                cv.put("tile_data", png.toByteArray());
                db.insert("tiles", null, cv);
            }
        db.close();
        assertTrue(made.renameTo(file));
        ActivityMap2Test.lastShown("sierra");
        ActivityMap2Test.announce(app, file);
    }

    /** Draws one frame of the map view as its drawing thread does on its surface, and saves it. */
    static Bitmap picture(ActivityMap2 screen, String name) throws Exception {
        ActivityMap2Test.idle(1000);
        MosaicView view = (MosaicView) screen.mapController.getView();
        assertTrue(view.getVisibility() == View.VISIBLE);
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 2; frame++) {
            // the overlays prepare what they draw in the background: the second frame shows it
            Canvas canvas = new Canvas(b);
            canvas.drawColor(view.tileProvider.getBackgroundColor());
            synchronized (view.lock) {
                view.zoomScale = view.imageZoom;
                view.viewport.set(view.viewPortZoom);
                view.drawMosaic(canvas);
            }
            ActivityMap2Test.idle(500);
        }
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return b;
    }

    /** Opens the map screen on a GPX file, as a VIEW intent, and waits until its track is loaded. */
    static ActivityMap2 openGpx(File gpx) throws Exception {
        ActivityMap2 screen = Robolectric.buildActivity(ActivityMap2.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx))).setup().visible().get();
        for (int i = 0; i < 300 && RouteTracker.getInstance().getRoutes().isEmpty(); i++) ActivityMap2Test.idle(100);
        return screen;
    }

    /** Loads the file as an overlay, as the user does: the menu's "load overlay", then the file picked in the document picker. */
    static void loadOverlay(ActivityMap2 screen, File file) throws Exception {
        ActivityMap2Test.pressMenuItem(screen, R.id.nav_overlay_load);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        int overlays = unnamed.OverlayLayer.getInstance().getTracks().size();
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // the file is read on the worker pool
        for (int i = 0; i < 300 && unnamed.OverlayLayer.getInstance().getTracks().size() == overlays; i++) ActivityMap2Test.idle(100);
        ActivityMap2Test.idle(2000);
    }

    /** Pixels of the rectangle (centre x, y, half sizes) that differ from colour. */
    static int other(Bitmap b, int cx, int cy, int hw, int hh, int colour) {
        int n = 0;
        for (int y = Math.max(0, cy - hh); y < Math.min(b.getHeight(), cy + hh); y++)
            for (int x = Math.max(0, cx - hw); x < Math.min(b.getWidth(), cx + hw); x++)
                if (b.getPixel(x, y) != colour) n++;
        return n;
    }

    private static int differing(Bitmap a, Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (a.getPixel(x, y) != b.getPixel(x, y)) n++;
        return n;
    }

    @Test
    public void trackWaypointAndGridAreDrawnOverTheMap() throws Exception {
        addMap();
        File gpx = new File(Aplicacion.instance.getCacheDir(), "walk.gpx");
        // a track across the map centre from west to east, rising a little, and a waypoint north of the centre
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
                + "<wpt lat=\"40.7\" lon=\"-3.35\"><name>hut</name></wpt>"
                + "<wpt lat=\"40.7\" lon=\"-3.349\"><name>well</name></wpt>"
                + "<trk><name>walk</name><trkseg>"
                + "<trkpt lat=\"40.59\" lon=\"-3.7\"/><trkpt lat=\"40.6\" lon=\"-3.35\"/><trkpt lat=\"40.61\" lon=\"-3.0\"/>"
                + "</trkseg></trk></gpx>").getBytes("UTF-8"));
        ActivityMap2 screen = openGpx(gpx);
        screen.onAction(R.id.nav_move_map_direct, new double[]{40.6, -3.35});
        Bitmap plain = picture(screen, "ActivityMap2Overlays-track");
        int w = plain.getWidth(), h = plain.getHeight();
        // far from the track and the waypoint the map shows through
        assertTrue(other(plain, w / 2, h - 20, w / 2, 10, GREEN) == 0);
        // the track along the middle row, left and right of the centre
        assertTrue(other(plain, w / 4, h / 2, 30, 6, GREEN) > 10);
        assertTrue(other(plain, 3 * w / 4, h / 2, 30, 6, GREEN) > 10);
        // the waypoint's icon, 0.1 degrees (about 96 pixels at zoom 10) north of the centre
        assertTrue(other(plain, w / 2, h / 2 - 96 - 10, 20, 24, GREEN) > 100);
        // the scale bar: a round 10 km, as long as 10 km are on the map at 40.6N, zoom 10 (116 m a pixel)
        assertEquals("10 km", screen.scaleBarText.getText().toString());
        float density = Aplicacion.instance.settings.density;
        double bar = 10000 / (156543.03 * Math.cos(Math.toRadians(40.6)) / 1024) * density;
        assertEquals(bar, screen.scaleBarImage.getLayoutParams().width, 3 * density);

        screen.onAction(R.id.nav_add_grid, null);
        Bitmap grid = picture(screen, "ActivityMap2Overlays-grid");
        // a meridian and a parallel of the grid cross the whole view
        boolean meridian = false, parallel = false;
        for (int x = 0; x < w; x++) meridian |= differing(plain, grid, x, 0, x + 1, h) > h * 9 / 10;
        for (int y = 0; y < h; y++) parallel |= differing(plain, grid, 0, y, w, y + 1) > w * 9 / 10;
        assertTrue(meridian && parallel);

        // the UTM grid takes the place of the degree grid
        screen.onAction(R.id.nav_add_grid_utm, null);
        Bitmap utm = picture(screen, "ActivityMap2Overlays-utm");
        assertTrue(screen.isUtmGridShown() && !screen.isGridShown());
        // its line of northing 4500 km crosses the view just north of the track
        boolean northing = false;
        for (int y = h / 4; y < h / 2; y++) northing |= differing(plain, utm, 0, y, w, y + 1) > w * 9 / 10;
        assertTrue(northing);

        // a track file chosen in the document picker, loaded as an overlay: a path from south to north, west of the centre
        File line = new File(Aplicacion.instance.getCacheDir(), "line.gpx");
        Files.write(line.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>line</name><trkseg>"
                + "<trkpt lat=\"40.3\" lon=\"-3.52\"/><trkpt lat=\"40.9\" lon=\"-3.5\"/></trkseg></trk></gpx>").getBytes("UTF-8"));
        loadOverlay(screen, line);
        Bitmap overlay = picture(screen, "ActivityMap2Overlays-file");
        int[] west = new int[2];
        screen.mapController.getMapSource().getProjection().latLonToPixel(40.6, -3.51, west);
        MosaicView mosaic = (MosaicView) screen.mapController.getView();
        int wx = west[0] - mosaic.viewport.left;
        // drawn along its whole length: above and below the track's row
        assertTrue(differing(utm, overlay, wx - 6, 10, wx + 6, h / 2 - 30) > 20);
        assertTrue(differing(utm, overlay, wx - 6, h / 2 + 30, wx + 6, h - 10) > 20);

        // a GPS fix: the position cursor and its accuracy circle (4 km, wider than the cursor) at the fix
        LocationManager lm = GpsServiceTest.gps();
        screen.onAction(R.id.nav_start_gps, null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-3.45);
        fix.setAccuracy(4000);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        Bitmap gps = picture(screen, "ActivityMap2Overlays-gps");
        MosaicView view = (MosaicView) screen.mapController.getView();
        int[] at = new int[2];
        screen.mapController.getMapSource().getProjection().latLonToPixel(40.5, -3.45, at);
        int x = at[0] - view.viewport.left, y = at[1] - view.viewport.top;
        float r = screen.gpsCursor.radius;
        assertTrue(r > 25);
        assertTrue("the cursor", other(gps, x, y, 4, 4, GREEN) > 20);
        assertTrue("inside the circle", gps.getPixel(x - (int) (0.8f * r), y) != GREEN);
        assertEquals("outside the circle", GREEN, gps.getPixel(x - (int) (1.5f * r), y));

        // the measure tool: two fingers on the map draw the line between them and show its length
        screen.onAction(R.id.button_measurement, null);
        RouteMeasureControl measure = (RouteMeasureControl) screen.activeTool;
        twoFingers(view, w / 4, 3 * h / 4, 3 * w / 4, 3 * h / 4);
        Bitmap line2 = picture(screen, "ActivityMap2Overlays-measure");
        // 160 pixels at zoom 10 (about 117 m a pixel here), due east
        assertTrue(measure.statusText.getText().toString(), measure.statusText.getText().toString().matches("18\\.\\d{3} km \\(090.*"));
        // the line is drawn a little above and left of the fingers, so that they do not hide it
        int ly = ((MeasureOverlay) measure.item).startPoint.pixelY - view.viewport.top;
        assertTrue(ly < 3 * h / 4 && differing(gps, line2, w / 3, ly - 3, w / 2, ly + 3) > w / 12);

        // the drawing tool: a finger dragged across the map draws a freehand stroke, and the map stays
        screen.onAction(R.id.nav_crear_trackx, null);
        Bitmap before = picture(screen, "ActivityMap2Overlays-draw0");
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4f, h / 3f, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w / 4f + i * w / 20f, h / 3f + i, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 3 * w / 4f, h / 3f + 10, 0));
        Bitmap drawn = picture(screen, "ActivityMap2Overlays-draw");
        assertTrue(differing(before, drawn, w / 3, h / 3 - 4, 2 * w / 3, h / 3 + 4) > w / 6);
        assertTrue(differing(before, drawn, 0, h - 20, w, h) == 0);

        // the two waypoints a pixel apart are one cluster marker, until clustering is turned off
        screen.hideMapPanels();
        screen.onAction(R.id.nav_move_map_direct, new double[]{40.65, -3.35});
        Bitmap clustered = picture(screen, "ActivityMap2Overlays-cluster");
        screen.onAction(R.id.button_cluster, null);
        ActivityMap2Test.idle(3000);
        Bitmap single = picture(screen, "ActivityMap2Overlays-nocluster");
        int[] hut = new int[2];
        screen.mapController.getMapSource().getProjection().latLonToPixel(40.7, -3.35, hut);
        assertTrue(differing(clustered, single, hut[0] - view.viewport.left - 20, hut[1] - view.viewport.top - 40,
                hut[0] - view.viewport.left + 20, hut[1] - view.viewport.top + 10) > 100);

        // the overlay manager opened with the overlay's load; once its "show next time" box is unticked, a load leaves it shut
        DialogFragment manager = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tweak_overlays");
        CheckBox showNext = manager.getView().findViewById(R.id.cb_show_next);
        assertTrue(showNext.isChecked());
        showNext.performClick();
        manager.dismiss();
        loadOverlay(screen, line);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("tweak_overlays"));
    }

    /** Two fingers put down on the map view, at (x1, y1) and then (x2, y2). */
    private static void twoFingers(View view, float x1, float y1, float x2, float y2) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x1; coords[0].y = y1; coords[1].x = x2; coords[1].y = y2;
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Draws the map with the grid of the coordinate format chosen in the settings (units_coord_new). */
    private static Bitmap grid(ActivityMap2 screen, String format, String name) throws Exception {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        prefs.edit().putString("units_coord_new", format).commit();
        new SettingsLoader().loadUnitSettings(prefs);
        if (screen.isGridShown()) screen.onAction(R.id.nav_add_grid, null);
        screen.onAction(R.id.nav_add_grid, null);
        return picture(screen, "ActivityMap2Overlays-" + name);
    }

    @Test
    public void gridsOfMgrsAndOfACustomProjectionAreDrawn() throws Exception {
        // the projection set in the custom grid screen: Spain's Lambert conformal conic
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        prefs.edit().putString("cust_grid", "EPSG:2062").commit();
        new SettingsLoader().loadMapSettings(prefs);
        addMap();
        addImageMap();
        ActivityMap2 screen = ActivityMap2Test.open();
        screen.onAction(R.id.nav_move_map_direct, new double[]{40.6, -3.35});
        Bitmap plain = picture(screen, "ActivityMap2Overlays-nogrid");
        int w = plain.getWidth(), h = plain.getHeight();
        Bitmap degrees = grid(screen, "0", "grid-degrees");
        Bitmap mgrs = grid(screen, "3", "grid-mgrs");
        Bitmap custom = grid(screen, "6", "grid-custom");
        // MGRS: the 100 km square lines of zone 30, as the UTM grid: northing 4500 km just north of the centre
        boolean northing = false;
        for (int y = h / 4; y < h / 2; y++) northing |= differing(plain, mgrs, 0, y, w, y + 1) > w * 9 / 10;
        assertTrue(northing);
        // the custom projection's lines are neither the degree grid's nor the UTM ones
        assertTrue(differing(plain, custom, 0, 0, w, h) > w + h);
        assertTrue(differing(degrees, custom, 0, 0, w, h) > w);
        assertTrue(differing(mgrs, custom, 0, 0, w, h) > w);

        // a calibrated image map chosen in the list of maps is drawn over the map
        // (listed once the maps folder is read again in the background, seconds after the image was written)
        for (int i = 0; i < 300 && Aplicacion.instance.logger.getOfflineMaps().findByCode("red.png") == null; i++) ActivityMap2Test.idle(100);
        screen.onAction(R.id.nav_map_o, null);
        androidx.appcompat.app.AlertDialog list = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // the maps list, as the maps folder was read at start: the green map and the image
        int at = 0;
        while (!"red.png".equals(Aplicacion.instance.logger.getMaps().get(at).getCode())) at++;
        list.getListView().performItemClick(null, at, at);
        Bitmap over = null;
        for (int i = 0; i < 10 && (over == null || other(over, w / 2, h / 2, 20, 20, Color.RED) > 400); i++)
            over = picture(screen, "ActivityMap2Overlays-image");
        // red in the middle (but for the grid lines), none beyond the image's edges
        assertTrue(other(over, w / 2, h / 2, 20, 20, Color.RED) < 400);
        assertEquals(40 * 8, other(over, w / 2, 5, 20, 4, Color.RED));
    }

    /** A red image calibrated from 40.7N 3.45W to 40.5N 3.25W, in its own folder in the maps folder. */
    private static void addImageMap() throws Exception {
        File folder = new File(Aplicacion.instance.settings.mapsDir, "red");
        folder.mkdirs();
        Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "red.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(folder, "red.otrk2.xml").toPath(), unnamed.OruxMapLoaderTest.XML.replace("World", "red.png")
                .replace("-90.0", "-3.45").replace("90.0", "-3.25").replace("-66.51326", "40.5").replace("66.51326", "40.7")
                .replace("xMax=\"2\" yMax=\"2\"", "xMax=\"1\" yMax=\"1\"").replace("512", "256").getBytes("UTF-8"));
    }
}
