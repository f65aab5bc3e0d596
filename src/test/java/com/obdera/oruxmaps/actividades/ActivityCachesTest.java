/*
 * Robolectric tests of the geocache list screen, ActivityCaches. Most tests write a one-cache GPX
 * to the cache directory and load it with importInNewScreen. That helper passes the file to
 * onActivityResult as a picker result, then waits until one row is shown. The tests check the row
 * texts, the waypoint stored in TrackRepository, the row popup's details and show-on-map actions,
 * import through the system document picker, and a GPX export that is imported back. Waits go
 * through WptsTestUtil.idleUntil, because the import and export finish asynchronously.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static com.obdera.oruxmaps.actividades.WptsTestUtil.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmapsIGN.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import unnamed.TrackRepository;
import unnamed.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class ActivityCachesTest {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }


    /**
     * One GPX 1.0 waypoint at 40.41, -3.71, named GC1ABC, with "Oso by x" as its desc and "Cache
     * del Oso" as the cache name in the extension element.
     */
    static final String GEOCACHE_GPX = "<?xml version=\"1.0\"?>"
            + "<gpx version=\"1.0\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/0\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0/1\">"
            + "<wpt lat=\"40.41\" lon=\"-3.71\"><time>2024-05-01T10:00:00Z</time><name>GC1ABC</name><desc>Oso by x</desc>"
            + "<url>https://example.invalid/GC1ABC</url><urlname>Oso</urlname><sym>Geocache</sym>"
            + "<groundspeak:cache id=\"1\"><groundspeak:name>Cache del Oso</groundspeak:name></groundspeak:cache></wpt></gpx>";

    /**
     * Imports a GPX file into a newly built screen, opened with lat 40.4 and lon -3.7, and returns
     * it once the list shows one row.
     */
    static ActivityCaches importInNewScreen(File gpx) throws Exception {
        ActivityCaches a = Robolectric.buildActivity(ActivityCaches.class, new Intent().putExtra("lat", 40.4).putExtra("lon", -3.7)).setup().visible().get();
        RecyclerView list = a.findViewById(android.R.id.list);
        // onActivityResult is only called after the list has its adapter, so the imported rows
        // have somewhere to go.
        idleUntil(() -> list.getAdapter() != null);
        // The file goes in as the "results" extra, an ArrayList of LocalFile, with request code 11
        // and RESULT_OK, which is the form the screen's result handler reads.
        a.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("results", new ArrayList<>(Collections.singletonList(new LocalFile(gpx)))));
        idleUntil(() -> list.getChildCount() == 1);
        return a;
    }

    @Test
    public void listsTheCachesOfAnImportedGeocacheGpx() throws Exception {
        File gpx = ActivityWaypointsTest.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "caches.gpx"), GEOCACHE_GPX);
        RecyclerView list = importInNewScreen(gpx).findViewById(android.R.id.list);
        // The row shows both the cache name from the extension and the desc; on failure, the
        // message lists every text found.
        assertTrue(texts(list).toString(), texts(list).containsAll(java.util.Arrays.asList("Cache del Oso", "Oso by x")));
        List<Waypoint> stored = TrackRepository.findRecent(2, true);
        // The import stores exactly one waypoint, and its description is the GPX desc.
        assertEquals(1, stored.size());
        assertEquals("Oso by x", stored.get(0).getDescription());
        // a tapped row's menu: details
        list.getChildAt(0).performClick();
        ((GridLayout) org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        // Passes once a dialog shows the cache name.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Cache del Oso"));
    }

    /** A cache whose coordinates can't be read is left out, and the caches after it are still listed. */
    @Test
    public void aCacheAfterOneWithUnreadableCoordinatesIsStillListed() throws Exception {
        // Puts a waypoint with latitude "x" and its own cache named Lost ahead of the good one, so
        // the file then has an unreadable waypoint followed by Cache del Oso.
        String gpx = GEOCACHE_GPX.replace("<wpt lat=\"40.41\"", "<wpt lat=\"x\" lon=\"-3.7\"><groundspeak:cache id=\"0\">"
                + "<groundspeak:name>Lost</groundspeak:name></groundspeak:cache></wpt><wpt lat=\"40.41\"");
        File file = ActivityWaypointsTest.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "caches.gpx"), gpx);
        RecyclerView list = importInNewScreen(file).findViewById(android.R.id.list);
        assertTrue(texts(list).toString(), texts(list).contains("Cache del Oso"));
    }

    @Test
    public void aCacheIsShownOnTheMapFromItsRowMenu() throws Exception {
        File gpx = ActivityWaypointsTest.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "caches.gpx"), GEOCACHE_GPX);
        ActivityCaches a = importInNewScreen(gpx);
        ((RecyclerView) a.findViewById(android.R.id.list)).getChildAt(0).performClick();
        ((GridLayout) org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(2).performClick();
        assertEquals(696, org.robolectric.Shadows.shadowOf(a).getResultCode()); // the map loads the waypoint
        // The result's "wpts" long array carries the stored waypoint's id first.
        assertEquals(TrackRepository.findRecent(2, true).get(0).id, org.robolectric.Shadows.shadowOf(a).getResultIntent().getLongArrayExtra("wpts")[0]);
    }

    /** Presses a button of the sheet the toolbar's menu button opens. */
    static void pressInSheet(ActivityCaches a, int button) throws Exception {
        // Clicks every ImageButton in the toolbar, which includes its menu button; the sheet it
        // opens is a fragment tagged "tag".
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // Two waits, because the fragment is added before its view exists.
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("tag") != null);
        idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("tag").getView() != null);
        a.getSupportFragmentManager().findFragmentByTag("tag").getView().findViewById(button).performClick();
    }

    @Test
    public void listsTheCachesOfAGpxPickedWithTheSystemPicker() throws Exception {
        ActivityCaches a = Robolectric.buildActivity(ActivityCaches.class, new Intent().putExtra("lat", 40.4).putExtra("lon", -3.7)).setup().visible().get();
        RecyclerView list = a.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter() != null);
        pressInSheet(a, R.id.bt_import);
        // The import button must launch the system document picker, captured here with its
        // request.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri picked = Uri.parse("content://com.example.documents/caches.gpx");
        // The stream is registered under the content URI, so the screen reads the GPX bytes from
        // it without any file on disk.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(GEOCACHE_GPX.getBytes(StandardCharsets.UTF_8)));
        // Delivers the picked URI back as the result of that same picker request.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        idleUntil(() -> list.getChildCount() == 1);
        assertTrue(texts(list).toString(), texts(list).contains("Cache del Oso"));
    }

    @Test
    public void checkedCachesExportedAsGpxImportBack() throws Exception {
        File gpx = ActivityWaypointsTest.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "caches.gpx"), GEOCACHE_GPX);
        ActivityCaches a = importInNewScreen(gpx);
        // Select-all checks the imported row, so the export covers it.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sel_all));
        // the toolbar's menu button opens the sheet of list actions: export, then GPX
        pressInSheet(a, R.id.bt_exportar);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView formats = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 of the format list is GPX.
        formats.performItemClick(formats.getChildAt(0), 0, 0);
        // The export is written to settings.tracksDir, in a file whose name starts with the cache
        // name.
        File dir = new File(a.aplicacion.settings.tracksDir);
        // written on the worker pool: the file exists before its lines are in it
        idleUntil(() -> dir.list((d, n) -> n.startsWith("Cache del Oso") && n.endsWith(".gpx")).length == 1
                && unnamed.FileUtils.readFileText(dir.listFiles((d, n) -> n.startsWith("Cache del Oso") && n.endsWith(".gpx"))[0]).endsWith("</gpx>"));

        // Deletes the waypoints findRecent(-1, false) returns, so the count after re-import sees
        // only the waypoint read back from the export.
        TrackRepository.deleteList(TrackRepository.findRecent(-1, false));
        importInNewScreen(dir.listFiles((d, n) -> n.startsWith("Cache del Oso") && n.endsWith(".gpx"))[0]);
        List<Waypoint> stored = TrackRepository.findRecent(2, true);
        assertEquals(1, stored.size());
        // The round trip keeps the cache name as the waypoint name, not GC1ABC, along with the
        // description and the latitude to within 1e-6.
        assertEquals("Cache del Oso", stored.get(0).getName());
        assertEquals("Oso by x", stored.get(0).getDescription());
        assertEquals(40.41, stored.get(0).latitude, 1e-6);
    }
}
