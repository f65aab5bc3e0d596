/*
 * Tests the OSM points-of-interest search screen under Robolectric. The first test stands up a
 * local HTTP server in place of the Overpass server and records the decoded query it receives. The
 * server answers with two drinking-water nodes, and the test follows them from the results dialog
 * into the results overlay, then into the waypoint database and back into the waypoint list. The
 * other tests open the search from the waypoint list or from the map and drive the tag creator
 * dialog, checking the filter string it adds, or tap the map to set a search box. tap sends a
 * down-up touch pair, and find searches a view tree depth-first for a visible view by id.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static com.obdera.oruxmaps.actividades.WptsTestUtil.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.obdera.oruxmaps.Aplicacion;
import android.view.ViewGroup;

import com.obdera.oruxmapsIGN.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AlertBuilder;
import unnamed.TrackRecord;
import unnamed.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class ActivityMapOSMTest {
    @Before
    public void start() throws Exception {
        // Runs before every test, so each one starts from the app state that WptsTestUtil
        // prepares.
        WptsTestUtil.appStarted();
    }

    /**
     * An Overpass reply with two nodes: 101 has the amenity tag and a name, while 102 has only the
     * amenity tag. The results dialog should therefore report two found, and the first waypoint
     * should carry id 101 and latitude 40.41.
     */
    static final String OSM = "<?xml version=\"1.0\"?><osm version=\"0.6\">"
            + "<node id=\"101\" lat=\"40.41\" lon=\"-3.70\" version=\"2\" user=\"ana\" uid=\"7\" timestamp=\"2024-01-02T03:04:05Z\">"
            + "<tag k=\"amenity\" v=\"drinking_water\"/><tag k=\"name\" v=\"Fuente A\"/></node>"
            + "<node id=\"102\" lat=\"40.42\" lon=\"-3.71\" version=\"1\" user=\"ana\" uid=\"7\" timestamp=\"2024-01-02T03:04:05Z\">"
            + "<tag k=\"amenity\" v=\"drinking_water\"/></node></osm>";
    /**
     * Only the first test creates a server; the After method stops it when present, with no delay.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void searchesPoisByTagInAnAreaOnTheOverpassServer() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        // Port 0 lets the OS choose a free port, which is read back through getAddress to build
        // the setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getRawQuery holds the part after the question mark, which starts with data= because
            // the configured URL ends with it; it is decoded once so the assertion can compare the
            // Overpass statement as plain text.
            query.set(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"));
            byte[] bytes = OSM.getBytes(StandardCharsets.UTF_8);
            // The exact body length is declared before writing, and closing the stream in the try
            // block ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // the Overpass server is a setting
        unnamed.ProfileUtils.getDefaultEditor().putString("overpass_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/interpreter?data=").commit();
        ActivityMap2Test.addMap(); // the search screen shows a map
        // the waypoint list's OSM import button opens the search
        ActivityWaypoints list = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        // idleUntil waits for allowFolders to turn true before the list's menu action is sent.
        idleUntil(() -> list.allowFolders);
        list.onMenuAction(R.id.bt_import_osm);
        // The import button only records an intent; the search activity is then built from that
        // intent.
        ActivityMapOSM a = Robolectric.buildActivity(ActivityMapOSM.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(!a.isFinishing());
        // Both the tag filter and the area filter are switched on, so the query must combine an
        // area found by name with a node filter on the tag.
        a.tagsCheckBox.setChecked(true);
        a.addTagText("amenity=drinking_water");
        a.areaCheckBox.setChecked(true);
        a.areaEditText.setText("Madrid");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        // found_xx formatted with 2 is the text the results dialog shows when both nodes of the
        // reply were read, so waiting for it also waits out the request and the parsing.
        String found = a.getString(R.string.found_xx, 2);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertBuilder
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(found));
        // The query starts with the timeout, the size cap and XML output, then the area by the
        // name typed, then nodes in that area with the tag; passing query.get() as the message
        // shows the whole query if the check fails.
        assertTrue(query.get(), query.get().startsWith("data=[timeout:180][maxsize:20971520][out:xml];area[name=\"Madrid\"];node(area)[amenity=drinking_water]"));

        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // Accepting the dialog loads the nodes into the results overlay's track layer in reply
        // order, so index 0 is node 101.
        java.util.List<Waypoint> pois = a.resultsOverlay.trackLayer.getWaypoints();
        assertEquals(2, pois.size());
        assertEquals(101L, ((TrackRecord) pois.get(0)).getId());
        assertEquals(40.41, pois.get(0).latitude, 1e-9);

        // a tapped POI is stored as a waypoint, and the list reloads with it
        a.showPoiChooser(Collections.singletonList(pois.get(0)));
        // showPoiChooser is called directly with the first POI; its ButtonMapCreator button sits
        // in the dialog's decor view, so find is used to reach it.
        idleUntil(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ButtonMapCreator) != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ButtonMapCreator).performClick();
        // stored on the worker pool: the list reads the database once, on the way back
        idleUntil(() -> unnamed.TrackRepository.findRecent(-1, false).size() == 1);
        // The home item closes the search with RESULT_OK, and the test passes that result to the
        // list itself, with the list's request code, so the list reloads.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(a).getResultCode());
        list.onActivityResult(767, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idleUntil(() -> list.shownWaypoints.size() == 1);
        // The list then shows only the stored POI, at node 101's latitude.
        assertEquals(40.41, ((ActivityWaypointsBase.WaypointItem) list.shownWaypoints.get(0)).waypoint.latitude, 1e-6);
    }

    /** From the map: the waypoint list's sheet opens the OSM search, whose "add tag" builds a tag filter in the tag creator. */
    @Test
    public void tagCreatorAddsATagFilter() throws Exception {
        unnamed.ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putBoolean("show_osm", true).commit();
        ActivityMap2Test.addMap();
        ActivityMap2 map = ActivityMap2Test.open();
        map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_wpts));
        Intent toList = shadowOf(map).getNextStartedActivity();
        // The list class is taken from the intent's component name, so the test follows whichever
        // ActivityWaypointsBase subclass the map started.
        ActivityWaypointsBase list = (ActivityWaypointsBase) Robolectric.buildActivity(
                Class.forName(toList.getComponent().getClassName()).asSubclass(ActivityWaypointsBase.class), toList).setup().get();
        Toolbar bar = list.findViewById(R.id.toolbar);
        // Each ImageButton in the toolbar is clicked, which is how the test reaches the one that
        // shows the sheet; the sheet is a DialogFragment with the tag "tag", awaited below.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        idleUntil(() -> list.getSupportFragmentManager().findFragmentByTag("tag") != null);
        ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("tag")).requireView().findViewById(R.id.bt_import_osm).performClick();
        ActivityMapOSM a = Robolectric.buildActivity(ActivityMapOSM.class, shadowOf(list).getNextStartedActivity()).setup().get();

        a.findViewById(R.id.bt_add_tag).performClick();
        Dialog creator = ShadowDialog.getLatestDialog();
        ((EditText) creator.findViewById(R.id.et_tag)).setText("highway");
        ((EditText) creator.findViewById(R.id.et_val)).setText("primary");
        // Choosing starts puts a ^ anchor before the value. The key and value are each quoted and
        // joined with ~, giving "highway"~"^primary" as an Overpass regular-expression filter.
        creator.findViewById(R.id.bts_val).findViewById(R.id.rb_starts).performClick();
        creator.findViewById(R.id.confirm_button).performClick();
        assertEquals(Collections.singletonList("\"highway\"~\"^primary\""), a.tagList);
        // Confirming a tag also switches on the tag filter.
        assertTrue(a.tagsCheckBox.isChecked());
    }

    /** An empty tag matches any key; negating the value forces and locks the value's match mode. */
    @Test
    public void tagCreatorWithAnEmptyTagMatchesAnyKey() throws Exception {
        ActivityMap2Test.addMap();
        ActivityWaypoints list = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> list.allowFolders);
        list.onMenuAction(R.id.bt_import_osm);
        ActivityMapOSM a = Robolectric.buildActivity(ActivityMapOSM.class, shadowOf(list).getNextStartedActivity()).setup().get();

        a.findViewById(R.id.bt_add_tag).performClick();
        Dialog creator = ShadowDialog.getLatestDialog();
        ((EditText) creator.findViewById(R.id.et_val)).setText("primary");
        View value = creator.findViewById(R.id.bts_val);
        value.findViewById(R.id.rb_starts).performClick();
        // Negating after choosing starts turns the value into the exact match ^primary$ and
        // disables the mode buttons. With no key typed, the filter matches any key with ~".*" and
        // negates the value with !~.
        value.findViewById(R.id.cb_negate).performClick();
        assertFalse(value.findViewById(R.id.rb_starts).isEnabled());
        creator.findViewById(R.id.confirm_button).performClick();
        assertEquals(Collections.singletonList("~\".*\"!~\"^primary$\""), a.tagList);
    }

    /** Two taps on the map are the corners of the search box; the map's buttons undo the last one and open the map list. */
    @Test
    public void theMapsButtonsUndoACornerAndOpenTheMapList() throws Exception {
        ActivityMap2Test.addMap();
        ActivityWaypoints list = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        idleUntil(() -> list.allowFolders);
        list.onMenuAction(R.id.bt_import_osm);
        // visible() attaches and lays out the screen, which gives the map view a size, so taps at
        // its centre land inside it.
        ActivityMapOSM a = Robolectric.buildActivity(ActivityMapOSM.class, shadowOf(list).getNextStartedActivity()).setup().visible().get();
        View map = a.mapController.getView();
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        // The second tap is 40 px right of and below the first, so the two corners enclose an area
        // and the box filter turns on.
        tap(map, map.getWidth() / 2f + 40, map.getHeight() / 2f + 40);
        assertTrue(a.bboxCheckBox.isChecked());
        // Undo removes the last corner, which leaves one corner, and the box filter turns off.
        a.findViewById(R.id.bt_undo).performClick();
        assertFalse(a.bboxCheckBox.isChecked());
        a.findViewById(R.id.bt_map).performClick();
        assertEquals(ActivityMapSelector3.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Down and up share the same down time, and the up comes 50 ms later to form a single tap;
     * ActivityMap2Test.idle(1000) then lets the map react before the next event.
     */
    static void tap(View view, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ActivityMap2Test.idle(1000);
    }

    /**
     * Returns the first visible view with the id in depth-first order, or null; views that are not
     * shown are skipped.
     */
    static View find(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
