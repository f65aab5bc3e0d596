/*
 * Tests the first waypoint list with waypoints saved straight to the track database: listing, the
 * nearby list, stored sort modes, search, and export and import round trips in three formats. It
 * also covers importing a KML time with an offset and loading a waypoint as a route from its row
 * menu. Screens are polled until allowFolders turns true, which these tests take as the point
 * where the shown list is ready. The helpers here are also used by the second waypoint list's
 * tests.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static com.obdera.oruxmaps.actividades.WptsTestUtil.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.TrackDatabase;
import unnamed.TrackRepository;
import unnamed.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class ActivityWaypointsTest {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }


    /**
     * Saves a waypoint with no track, altitude 650 and the given epoch-millisecond date, and
     * returns it so callers can read its id.
     */
    static Waypoint store(String name, double lat, double lon, long time) {
        Waypoint w = new Waypoint(null, 0, 0, lon, lat, 650f, new Date(time), 1, name, "");
        TrackDatabase.getInstance().saveWaypoint(w);
        return w;
    }

    @Test
    public void listsTheStoredWaypoints() throws Exception {
        store("Fuente", 40.40, -3.70, 1_000_000L);
        store("Refugio", 40.50, -3.60, 2_000_000L);
        ActivityWaypoints a = Robolectric.buildActivity(ActivityWaypoints.class).setup().visible().get();
        idleUntil(() -> a.allowFolders);
        // The rows are counted separately because they are laid out after the list has loaded.
        idleUntil(() -> a.recyclerView.getChildCount() == 2);
        assertTrue(texts(a.recyclerView).containsAll(Arrays.asList("Fuente", "Refugio")));
    }

    @Test
    public void nearbyListKeepsWaypointsWithinTheDistanceNearestFirst() throws Exception {
        store("Far", 41.40, -3.70, 1L);
        store("Near", 40.401, -3.70, 2L);
        store("Nearer", 40.4001, -3.70, 3L);
        // Around latitude 40.40, Nearer lies 0.0001 degrees north (about 11 m), Near 0.001 (about
        // 111 m) and Far a full degree (about 111 km). With a distance of 5000, only the two near
        // ones are expected, nearest first.
        Intent i = new Intent().putExtra("lat", 40.40).putExtra("lon", -3.70).putExtra("dist", 5000.0);
        ActivityWaypoints a = Robolectric.buildActivity(ActivityWaypoints.class, i).setup().get();
        idleUntil(() -> a.allowFolders);
        assertEquals(2, a.shownWaypoints.size());
        assertEquals("Nearer", ((ActivityWaypointsBase.WaypointItem) a.shownWaypoints.get(0)).waypoint.getName());
    }

    /**
     * Returns the names in the order the list currently shows them.
     */
    static List<String> shownNames(ActivityWaypoints a) {
        List<String> out = new ArrayList<>();
        for (Object o : a.shownWaypoints) out.add(((ActivityWaypointsBase.WaypointItem) o).waypoint.getName());
        return out;
    }

    @Test
    public void sortsByTheStoredModeAndDirection() throws Exception {
        // Dates 3, 1 and 2 give the date order Gamma, alfa, beta. The capital G matters: a
        // case-sensitive name sort would put Gamma before alfa.
        store("beta", 40.4, -3.7, 3L);
        store("Gamma", 40.4, -3.7, 1L);
        store("alfa", 40.4, -3.7, 2L);
        // no stored order: by date, oldest first
        ActivityWaypoints a = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> a.allowFolders);
        assertEquals(Arrays.asList("Gamma", "alfa", "beta"), shownNames(a));
        // Mode 0 without inversion is expected to sort by name ignoring case, giving alfa, beta,
        // Gamma; the next screen reads the stored mode when it is created.
        unnamed.ProfileUtils.getDefaultPrefs().edit().putInt("_wptsortmode", 0).putBoolean("_wpssm_i", false).commit();
        ActivityWaypoints byName = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> byName.allowFolders);
        assertEquals(Arrays.asList("alfa", "beta", "Gamma"), shownNames(byName));
        // Only the inversion flag changes, so mode 0 stays and the order reverses to Gamma, beta,
        // alfa.
        unnamed.ProfileUtils.getDefaultPrefs().edit().putBoolean("_wpssm_i", true).commit();
        ActivityWaypoints reversed = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> reversed.allowFolders);
        assertEquals(Arrays.asList("Gamma", "beta", "alfa"), shownNames(reversed));
    }

    @Test
    public void searchNarrowsTheListByName() throws Exception {
        store("Fuente del Oso", 40.4, -3.7, 1L);
        store("Collado", 40.5, -3.6, 2L);
        ActivityWaypoints a = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> a.allowFolders);
        a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "oso"));
        // Checked right after the intent, with no idling, so the narrowing must happen within
        // onNewIntent.
        assertEquals(1, a.shownWaypoints.size());
    }

    @Test
    public void waypointsExportedAsGpxKmlAndCsvImportBackTheSame() throws Exception {
        Waypoint w = new Waypoint(null, 0, 0, -3.6, 40.5, 650f, new Date(2_000_000L), 1, "Collado", "");
        // A comma in the description checks that each format, CSV above all, keeps it within one
        // field.
        w.setDescription("a, b");
        TrackDatabase.getInstance().saveWaypoint(w);
        ActivityWaypoints a = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> a.allowFolders);
        a.onMenuAction(R.id.menu_sel_all);
        File dir = new File(a.aplicacion.settings.exportDir);
        // The three type codes are expected to produce one .gpx, one .kml and one .csv file,
        // checked below.
        for (int type : new int[]{0, 1, 4}) a.onExportSelected(null, type);
        // the exports run together on the worker pool, each reading the waypoint from the database, which the loop
        // below empties: all three are written first (a file exists before its lines are in it)
        idleUntil(() -> Arrays.stream(dir.listFiles((d, n) -> n.startsWith("Collado"))).filter(f -> f.length() > 0).count() == 3);
        for (String end : new String[]{".gpx", ".kml", ".csv"}) {
            idleUntil(() -> dir.list((d, n) -> n.startsWith("Collado") && n.endsWith(end)).length == 1);
            File f = dir.listFiles((d, n) -> n.startsWith("Collado") && n.endsWith(end))[0];
            // The name must be Collado, two underscores, eight digits, an underscore, four digits
            // and the extension, so a second date stamp would fail the match.
            assertTrue(f.getName(), f.getName().matches("Collado__\\d{8}_\\d{4}\\" + end)); // dated once
            // Deletes every waypoint findRecent(-1, false) returns, so that after the import the
            // same call lists only the imported one.
            TrackRepository.deleteList(TrackRepository.findRecent(-1, false));
            ActivityWaypoints b = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
            idleUntil(() -> b.allowFolders);
            // Request code 29 with a results list of files hands the import its chosen file.
            b.onActivityResult(29, Activity.RESULT_OK, new Intent().putExtra("results", new ArrayList<>(Arrays.asList(new LocalFile(f)))));
            idleUntil(() -> b.shownWaypoints.size() == 1);
            List<Waypoint> back = TrackRepository.findRecent(-1, false);
            assertEquals(end, 1, back.size());
            Waypoint r = back.get(0);
            assertEquals(end, "Collado", r.getName());
            assertEquals(end, 40.5, r.latitude, 1e-6);
            assertEquals(end, -3.6, r.longitude, 1e-6);
            assertEquals(end, 650f, r.altitude, 0.01f);
            assertEquals(end, "a, b", r.getDescription());
        }
    }

    @Test
    public void aKmlWaypointTimeWithMillisecondsAndAnOffsetImportsExactly() throws Exception {
        ActivityWaypoints b = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> b.allowFolders);
        File f = write(new File(b.aplicacion.settings.exportDir, "Fuente.kml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Fuente</name>"
                + "<TimeStamp><when>2023-11-14T23:13:20.500+0100</when></TimeStamp>"
                + "<Point><coordinates>-3.7,40.4,650</coordinates></Point></Placemark></Document></kml>");
        // With the +0100 offset, the local time 23:13:20.500 is 22:13:20.500 UTC, or
        // 1_700_000_000_500 ms. Ignoring the offset would be an hour off, and dropping the
        // fraction would lose the 500.
        b.onActivityResult(29, Activity.RESULT_OK, new Intent().putExtra("results", new ArrayList<>(Arrays.asList(new LocalFile(f)))));
        idleUntil(() -> b.shownWaypoints.size() == 1);
        assertEquals(1_700_000_000_500L, TrackRepository.findRecent(-1, false).get(0).date.getTime());
    }

    /** The sort dialog on screen: the column at that position chosen, then OK. */
    static void sortBy(int column) {
        // The index is the child position in the radio group, so it follows the order in which the
        // buttons are laid out.
        android.app.Dialog sort = ShadowDialog.getLatestDialog();
        ((RadioButton) ((RadioGroup) sort.findViewById(R.id.rg)).getChildAt(column)).setChecked(true);
        sort.findViewById(R.id.confirm_button).performClick();
    }

    @Test
    public void sortsByDistanceAndLoadsAWaypointAsARouteFromItsRowMenu() throws Exception {
        Waypoint w = store("Fuente", 40.40, -3.70, 1L);
        ActivityWaypoints a = Robolectric.buildActivity(ActivityWaypoints.class).setup().visible().get();
        idleUntil(() -> a.allowFolders && a.recyclerView.getChildCount() == 1);
        a.onMenuAction(13); // the sheet's sort button
        sortBy(4);
        assertEquals(4, a.sortMode);
        a.recyclerView.getChildAt(0).performClick();
        ((GridLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(3).performClick();
        assertEquals(575, shadowOf(a).getResultCode()); // the map loads it as a route
        // The result carries only this waypoint's id, under the ruta extra.
        assertArrayEquals(new long[]{w.id}, shadowOf(a).getResultIntent().getLongArrayExtra("ruta"));
    }

    static File write(File f, String text) throws Exception {
        // Writes the text as UTF-8, creating the file or replacing its contents.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
