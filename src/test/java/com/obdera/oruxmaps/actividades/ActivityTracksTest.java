/*
 * Tests the track database screen and provides helpers that other screen tests call. gpx builds a
 * one-segment GPX text, write saves it in the cache directory and storeTrack imports and stores
 * it. waitFor polls the main looper, started and open prepare the app and the list, and row and
 * rowMenu lay out and tap a row. The tests cover sorting, overlay, row figures, file and picker
 * imports, GeoJSON reading, export round trips, group totals and a join that fails. The database
 * persists from one test to the next, so tests find their tracks by name and filter out the
 * others.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.TrackDbOps;
import unnamed.TrackImport;
import unnamed.TrackPoint2;

/** The track database screen: lists stored tracks, imports files into the database, exports a track to GPX. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTracksTest {

    /**
     * The default profile has three points at 100, 110 and 120 m. That gives two 111.2 m gaps
     * (about 222.4 m), two minutes and 20 m of ascent, the figures other tests assert.
     */
    static String gpx(String name) {
        return gpx(name, 100, 110, 120);
    }

    /** Points 0.001 degrees (111.2 m) and a minute apart, at these elevations. */
    static String gpx(String name, int... ele) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>")
                .append(name).append("</name><trkseg>");
        // Point i lies 0.001 degrees north of the one before, at minute i. The minute is written
        // as a single digit after "0", so the times are valid for up to ten points.
        for (int i = 0; i < ele.length; i++) {
            b.append("<trkpt lat=\"").append(40.0 + i * 0.001).append("\" lon=\"-3.7\"><ele>").append(ele[i])
                    .append("</ele><time>2024-05-01T08:0").append(i).append(":00Z</time></trkpt>");
        }
        return b.append("</trkseg></trk></gpx>").toString();
    }

    static File write(String fileName, String text) throws Exception {
        // The file sits in the app's cache directory, and writing the same name again replaces its
        // content.
        File f = new File(Aplicacion.instance.getCacheDir(), fileName);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** A track stored through the app's own reader and database calls (no map thumbnail: no tile download). */
    static Track storeTrack(String name, int... ele) throws Exception {
        // Switching off track maps before the import means storing draws no thumbnail.
        Aplicacion.instance.settings.disableTrackMaps = true;
        // An empty ele array falls back to the default 100, 110, 120 m profile.
        Track t = TrackImport.loadTrackFile(write(name + ".gpx", ele.length > 0 ? gpx(name, ele) : gpx(name)).getPath(), null).get(0);
        // Callers read the stored id from t.dbId afterwards.
        TrackDbOps.saveTrackAndGetId(t);
        return t;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 800 polls, 25 ms apart, give about 20 seconds plus idle time. The main looper runs
        // before each check so results posted by background work are delivered.
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** Screens open once the Application has finished starting, as after the launcher's splash. */
    static void started() throws InterruptedException {
        waitFor(Aplicacion.instance::isStarted);
    }

    static ActivityTracks open() throws Exception {
        Aplicacion.instance.settings.disableTrackMaps = true;
        started();
        // visible() attaches the views to a window, so the list can lay out and popups can be
        // shown.
        ActivityTracks a = Robolectric.buildActivity(ActivityTracks.class, new Intent()).setup().visible().get();
        // The list is filled in the background; tests start only after listLoaded is set.
        waitFor(() -> a.listLoaded);
        return a;
    }

    /** The list row of the named track, laid out as on a screen. */
    static View row(ActivityTracks a, String track) throws InterruptedException {
        RecyclerView list = a.findViewById(android.R.id.list);
        // The row's index in visibleTracks is used as its adapter position.
        int row = names(a.visibleTracks).indexOf(track);
        assertTrue(row >= 0);
        // Scrolling first lets a row beyond the first screenful be bound.
        list.scrollToPosition(row);
        waitFor(() -> {
            // The exact 480 x 800 measure and layout is repeated on each poll until the holder for
            // that position exists.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return list.findViewHolderForAdapterPosition(row) != null;
        });
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** The menu a tap on the named track's row pops up: one entry per action. */
    static GridLayout rowMenu(ActivityTracks a, String name) throws InterruptedException {
        row(a, name).performClick();
        // The popup's content view is a GridLayout with one child per action, which tests click by
        // index.
        return (GridLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void sortsByALaterColumnAndShowsATrackAsOverlayFromItsRowMenu() throws Exception {
        Track t = storeTrack("Lake");
        ActivityTracks a = open();
        // Menu item 16 opens the sort dialog; radio child 3 selects the distance order, stored as
        // sortMode 3.
        a.onOptionsItemSelected(new RoboMenuItem(16)); // the sheet's sort button
        android.app.Dialog sort = ShadowDialog.getLatestDialog();
        ((RadioButton) ((RadioGroup) sort.findViewById(R.id.rg)).getChildAt(3)).setChecked(true); // by distance
        sort.findViewById(R.id.confirm_button).performClick();
        assertEquals(3, a.sortMode);

        GridLayout menu = rowMenu(a, "Lake");
        // Choosing overlay finishes the screen with result code 365 and the track id in the
        // "overlay" extra.
        menu.getChildAt(3).performClick(); // overlay on the map
        assertEquals(365, shadowOf(a).getResultCode());
        assertEquals(t.dbId, shadowOf(a).getResultIntent().getLongExtra("overlay", -1));
        assertTrue(a.isFinishing());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsStoredTracks() throws Exception {
        storeTrack("Ridge walk");
        assertEquals("Ridge walk", text(row(open(), "Ridge walk"), R.id.tv_name));
    }

    @Test
    public void rowShowsDistanceTimeAndAltitudesEachInItsUnit() throws Exception {
        // Five points with four 111.2 m gaps give 444.8 m (shown as 0.44 km) in 4 minutes. Ascent
        // is 10 + 20 = 30 m and descent 10 + 20 = 30 m; the highest point is 130 m and the lowest
        // 100 m.
        storeTrack("Long ridge", 100, 110, 130, 120, 100); // 444.8 m in 4 minutes
        View row = row(open(), "Long ridge");
        assertTrue(text(row, R.id.tv_dist), text(row, R.id.tv_dist).matches("0[.,]44 .*km"));
        assertEquals("00:04:00", text(row, R.id.tv_dur));
        assertTrue(text(row, R.id.tv_maxalt), text(row, R.id.tv_maxalt).matches("130 .*m"));
        assertTrue(text(row, R.id.tv_minalt), text(row, R.id.tv_minalt).matches("100 .*m"));
        assertTrue(text(row, R.id.tv_desnivel_up), text(row, R.id.tv_desnivel_up).matches("30 .*m"));
        assertTrue(text(row, R.id.tv_desnivel_down), text(row, R.id.tv_desnivel_down).matches("30 .*m"));
    }

    @Test
    public void importsGpxAndKmlFilesIntoTheDatabase() throws Exception {
        File g = write("hill.gpx", gpx("Hill"));
        // KML coordinates are lon,lat,ele triples, three points 0.001 degrees apart, the same
        // geometry as the GPX file.
        File k = write("river.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>River</name><LineString><coordinates>-3.7,40.0,100 -3.7,40.001,110 -3.7,40.002,120</coordinates></LineString></Placemark>"
                + "</Document></kml>");
        ActivityTracks a = open();
        // Both files are passed as LocalFile objects in the "results" extra with request code 3,
        // which the screen treats as a finished file pick.
        ArrayList<LocalFile> files = new ArrayList<>(List.of(new LocalFile(g), new LocalFile(k)));
        a.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("results", files));
        waitFor(() -> names(a.allTracks).containsAll(List.of("Hill", "river"))); // the KML track is named after its file
        int found = 0;
        for (Track t : (List<Track>) TrackDbOps.loadAllTracks(false, false)) {
            if (!t.getName().equals("Hill") && !t.getName().equals("river")) continue; // the database outlives one test
            found++;
            // Each imported track has three points and about 222.4 m, within 1 m.
            assertEquals(3, TrackDbOps.loadTrack(t.dbId, true, false, false).getPoints().size());
            assertEquals(222.4, t.totalDistance, 1.0);
        }
        assertEquals(2, found);
    }

    /** The track read back by the app's importer from the one file of that type the export wrote. */
    static Track readBack(File root, String ext) {
        File[] written = root.listFiles((d, n) -> n.startsWith("Coast") && n.endsWith(ext)); // named after the track and its date
        // Returning null while there is not exactly one matching file keeps waitFor polling.
        if (written == null || written.length != 1) return null;
        List<Track> back = TrackImport.loadTrackFile(written[0].getPath(), null);
        // Null until the file reads back as one track with three points, so a file still being
        // written is not compared.
        return back.size() == 1 && back.get(0).getPoints().size() == 3 ? back.get(0) : null;
    }

    /** A GeoJSON MultiPoint with one time per point is read with those times, and the features after it are read too. */
    @Test
    public void geoJsonMultiPointWithATimePerPointIsReadWithTheFeaturesAfterIt() throws Exception {
        // One MultiPoint feature with two times, followed by a LineString feature with three
        // points.
        File f = write("springs.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Springs\",\"utctimestamp\":[1000,2000]},\"geometry\":{\"type\":\"MultiPoint\",\"coordinates\":[[-3.7,40.0],[-3.7,40.001]]}},"
                + "{\"type\":\"Feature\",\"properties\":{\"name\":\"Path\"},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-3.7,40.0],[-3.7,40.001],[-3.7,40.002]]}}]}");
        Track t = TrackImport.loadTrackFile(f.getPath(), null).get(0);
        // The three points come from the LineString after the MultiPoint, which shows that reading
        // went on past the MultiPoint.
        assertEquals(3, t.getPoints().size());
        // The MultiPoint's second point becomes the second waypoint, with its time of 2000 ms.
        assertEquals(2000, t.getWaypoints().get(1).date.getTime());
    }

    static List<String> names(List<ActivityTracks.TrackItem> items) {
        List<String> n = new ArrayList<>();
        for (ActivityTracks.TrackItem i : items) n.add(i.track.getName());
        return n;
    }

    @Test
    public void exportsSelectedTrackToEachFormatAndReadsTheSamePointsBack() throws Exception {
        Track stored = storeTrack("Coast");
        ActivityTracks a = open();
        // Only this item is marked; export acts on the selected tracks.
        a.visibleTracks.get(names(a.visibleTracks).indexOf("Coast")).selected = true;
        File root = new File(Aplicacion.instance.settings.rootPath);
        String[] types = {".gpx", ".kml", ".kmz", ".fit", ".tcx", ".fit", ".geojson"}; // the dialog's order; the second FIT has compressed timestamps
        for (int f = 0; f < types.length; f++) {
            // Earlier outputs are deleted, so readBack can see exactly one file for the format
            // under test.
            for (File old : root.listFiles((d, n) -> n.startsWith("Coast"))) old.delete();
            // Menu item 2 opens the export dialog; list position f picks the format, in the order
            // of types.
            a.onOptionsItemSelected(new RoboMenuItem(2));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, f, 0);
            String type = types[f];
            // A one-element array lets the lambda store the track it read back.
            Track[] back = new Track[1];
            waitFor(() -> (back[0] = readBack(root, type)) != null);
            assertEquals(type, 1, back[0].getSegments().size());
            List<TrackPoint2> pts = back[0].getPoints(), orig = stored.getPoints();
            for (int i = 0; i < pts.size(); i++) {
                // Positions must match within 1e-6 degrees and altitudes within 0.2 m; times must
                // match exactly, in every format.
                assertEquals(type, orig.get(i).latitude, pts.get(i).latitude, 1e-6);
                assertEquals(type, orig.get(i).longitude, pts.get(i).longitude, 1e-6);
                assertEquals(type, orig.get(i).altitude, pts.get(i).altitude, 0.2);
                assertEquals(type, orig.get(i).time, pts.get(i).time);
            }
            // Only the first three formats (GPX, KML, KMZ) are checked for the track name.
            if (f < 3) assertEquals("Coast", back[0].getName());
        }
    }

    @Test
    public void reportsTheTotalsOfTheSelectedTracks() throws Exception {
        Track one = storeTrack("North"), two = storeTrack("South");
        ActivityTracks a = open();
        // Every visible item is set, so only these two stay selected, whatever earlier tests
        // stored.
        for (ActivityTracks.TrackItem i : a.visibleTracks) i.selected = i.track.dbId == one.dbId || i.track.dbId == two.dbId;
        a.onOptionsItemSelected(new RoboMenuItem(20)); // the group report
        android.app.Dialog report = ShadowDialog.getLatestDialog();
        // The report's views are read by their ids as they stand: Tv_nombre holds the distance and
        // Tv_dist the time.
        assertTrue(((TextView) report.findViewById(R.id.Tv_nombre)).getText().toString().matches("0[.,]44 .*km")); // 2 x 222 m
        assertEquals("00:04:00", ((TextView) report.findViewById(R.id.Tv_dist)).getText().toString());
        // Each track climbs 20 m, so the two together climb 40 m.
        assertTrue(((TextView) report.findViewById(R.id.Tv_upalt)).getText().toString().matches("40 .*m"));
        String avg = ((TextView) report.findViewById(R.id.Tv_avgspeed)).getText().toString();
        assertTrue(avg, avg.startsWith("6")); // 444 m in 4 minutes, in the chosen speed unit (km/h)
    }

    /** A join whose merged track cannot be stored (the database refuses new tracks) keeps the tracks it joins. */
    @Test
    public void aJoinThatCannotStoreTheMergedTrackKeepsItsSources() throws Exception {
        Track one = storeTrack("East"), two = storeTrack("West");
        ActivityTracks a = open();
        for (ActivityTracks.TrackItem i : a.visibleTracks) i.selected = i.track.dbId == one.dbId || i.track.dbId == two.dbId;
        // A second connection to the same database file adds a trigger that makes every insert
        // into tracks fail.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(TrackDatabase.getInstance().dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("CREATE TRIGGER no_room BEFORE INSERT ON tracks BEGIN SELECT RAISE(FAIL, 'disk full'); END");
        try {
            a.mergeTracks(new ArrayList<>(List.of(one.dbId, two.dbId)), true, false); // join, deleting the originals
        } finally {
            db.execSQL("DROP TRIGGER no_room"); // the database outlives one test
            db.close();
        }
        // Lets any UI updates posted by the failed join run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Both source tracks can still be loaded under their names, so the failed join did not
        // delete them.
        assertEquals("East", TrackDbOps.loadTrack(one.dbId, false, false, false).getName());
        assertEquals("West", TrackDbOps.loadTrack(two.dbId, false, false, false).getName());
        assertTrue(names(a.visibleTracks).containsAll(List.of("East", "West")));
    }

    /** The tracks screen, opened from the map's tracks button, with its list loaded. */
    static ActivityTracks tracksScreen(ActivityMap2 main) throws Exception {
        // The map's tracks menu item starts the screen; MapsScreens.next supplies the intent it
        // started.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_traks));
        ActivityTracks a = Robolectric.buildActivity(ActivityTracks.class, MapsScreens.next(main)).setup().visible().get();
        waitFor(() -> a.listLoaded);
        return a;
    }

    /** Whether the image shows the track's line, in the tracks' colour (the map's tiles are out of reach here). */
    static boolean drawsTrack(Bitmap image) {
        // Scans every pixel and returns at the first strongly red one (red above 100, green and
        // blue below 50); false if none is found.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int p = image.getPixel(x, y);
                if (Color.red(p) > 100 && Color.green(p) < 50 && Color.blue(p) < 50) return true;
            }
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTrackImportedWithThePickerShowsItsPreviewInTheList() throws Exception {
        ActivityMap2 main = ActivityMap2Test.open();
        ActivityTracks a = tracksScreen(main);
        ActivityRouteCreationTest.pressInSheet(a, R.id.bt_import); // the bar's menu button opens the sheet of list actions
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // The import button starts the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri picked = Uri.parse("content://com.example.documents/Sierra.gpx");
        String track = gpx("Sierra").replace("lon=\"-3.7\"><ele>110", "lon=\"-3.699\"><ele>110"); // its middle point a little east
        // The shadow content resolver is told to return this GPX text for the picked URI, which
        // stands for the document the user chose.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(track.getBytes(StandardCharsets.UTF_8)));
        // The picker's result is delivered with the URI as data, the way the import expects it.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> names(a.allTracks).contains("Sierra"));
        // This screen is closed and a new one is opened from the map, so the row is bound again
        // with the imported track's preview.
        a.finish();

        ImageView image = row(tracksScreen(main), "Sierra").findViewById(R.id.im_mapa);
        waitFor(() -> { // Glide renders the preview in the background, then sets it on the main thread
            Drawable d = image.getDrawable();
            return d instanceof BitmapDrawable && drawsTrack(((BitmapDrawable) d).getBitmap()); // the preview, not the placeholder
        });
    }
}
