package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static com.obdera.oruxmaps.actividades.WptsTestUtil.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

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

import unnamed.TrackDatabase;
import unnamed.TrackRepository;
import unnamed.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class ActivityWaypointsTest {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }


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
        idleUntil(() -> a.recyclerView.getChildCount() == 2);
        assertTrue(texts(a.recyclerView).containsAll(Arrays.asList("Fuente", "Refugio")));
    }

    @Test
    public void nearbyListKeepsWaypointsWithinTheDistanceNearestFirst() throws Exception {
        store("Far", 41.40, -3.70, 1L);
        store("Near", 40.401, -3.70, 2L);
        store("Nearer", 40.4001, -3.70, 3L);
        Intent i = new Intent().putExtra("lat", 40.40).putExtra("lon", -3.70).putExtra("dist", 5000.0);
        ActivityWaypoints a = Robolectric.buildActivity(ActivityWaypoints.class, i).setup().get();
        idleUntil(() -> a.allowFolders);
        assertEquals(2, a.shownWaypoints.size());
        assertEquals("Nearer", ((ActivityWaypointsBase.WaypointItem) a.shownWaypoints.get(0)).waypoint.getName());
    }

    static List<String> shownNames(ActivityWaypoints a) {
        List<String> out = new ArrayList<>();
        for (Object o : a.shownWaypoints) out.add(((ActivityWaypointsBase.WaypointItem) o).waypoint.getName());
        return out;
    }

    @Test
    public void sortsByTheStoredModeAndDirection() throws Exception {
        store("beta", 40.4, -3.7, 3L);
        store("Gamma", 40.4, -3.7, 1L);
        store("alfa", 40.4, -3.7, 2L);
        // no stored order: by date, oldest first
        ActivityWaypoints a = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> a.allowFolders);
        assertEquals(Arrays.asList("Gamma", "alfa", "beta"), shownNames(a));
        unnamed.ProfileUtils2.getDefaultPrefs().edit().putInt("_wptsortmode", 0).putBoolean("_wpssm_i", false).commit();
        ActivityWaypoints byName = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> byName.allowFolders);
        assertEquals(Arrays.asList("alfa", "beta", "Gamma"), shownNames(byName));
        unnamed.ProfileUtils2.getDefaultPrefs().edit().putBoolean("_wpssm_i", true).commit();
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
        assertEquals(1, a.shownWaypoints.size());
    }

    @Test
    public void importsWaypointsFromGpxKmlAndCsvFiles() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in");
        dir.mkdirs();
        File gpx = write(new File(dir, "a.gpx"), "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"40.1\" lon=\"-3.1\"><ele>700</ele><name>GpxPoint</name></wpt></gpx>");
        File kml = write(new File(dir, "b.kml"), "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>KmlPoint</name><Point><coordinates>-3.2,40.2,800</coordinates></Point></Placemark></Document></kml>");
        File csv = write(new File(dir, "c.csv"), "name,latitude,longitude,altitude,time,type,description\nCsvPoint,40.3,-3.3,900,,,\"a, b\"\n");
        ActivityWaypoints a = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> a.allowFolders);
        ArrayList<LocalFile> files = new ArrayList<>(Arrays.asList(new LocalFile(gpx), new LocalFile(kml), new LocalFile(csv)));
        a.onActivityResult(29, Activity.RESULT_OK, new Intent().putExtra("results", files));
        idleUntil(() -> a.shownWaypoints.size() == 3);
        List<String> names = new ArrayList<>();
        for (Waypoint w : TrackRepository.findRecent(-1, false)) names.add(w.getName() + "/" + w.getDescription());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("GpxPoint/", "KmlPoint/", "CsvPoint/a, b")));
    }

    @Test
    public void exportsTheSelectedWaypointsAsGpxKmlAndCsv() throws Exception {
        store("Collado", 40.5, -3.6, 2_000_000L);
        ActivityWaypoints a = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> a.allowFolders);
        a.onMenuAction(R.id.menu_sel_all);
        File dir = new File(a.aplicacion.settings.exportDir);
        for (int type : new int[]{0, 1, 4}) a.onExportSelected(null, type);
        String[] ends = {".gpx", ".kml", ".csv"};
        for (String end : ends) {
            idleUntil(() -> dir.list((d, n) -> n.startsWith("Collado") && n.endsWith(end)).length == 1);
            File f = dir.listFiles((d, n) -> n.startsWith("Collado") && n.endsWith(end))[0];
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            assertTrue(end, text.contains("Collado") && text.contains("40.5"));
        }
    }

    static File write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
