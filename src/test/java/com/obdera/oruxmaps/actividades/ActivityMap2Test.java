package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.FileObserver;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import androidx.appcompat.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;

import unnamed.LightSensorMonitor;
import unnamed.ProfileUtils;
import unnamed.AppSettings;
import unnamed.MapSource;
import unnamed.MapStyleManager;
import unnamed.OnlineMapSource;
import unnamed.PathDrawer;
import unnamed.RoadStyle;
import unnamed.RouteTracker;
import unnamed.RouteMeasureControl;
import unnamed.ShapeToolPanel;
import unnamed.Tile;
import unnamed.TripComputerFragment;
import unnamed.Waypoint;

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
        lastShown("green");
        announce(app, map);
        return map;
    }

    /** What the maps folder's watcher hands on when a map file is written; returns once the map is listed. */
    static void announce(Aplicacion app, File map) throws InterruptedException {
        app.dataFileWatcher.onEvent(FileObserver.CLOSE_WRITE, map.getName());
        idle(3000);
        // the folder is read again 2 s after the event, on the worker pool: the map is listed once that is done
        for (int i = 0; i < 300 && app.logger.getOfflineMaps().findByPath(map.getAbsolutePath()) == null; i++) idle(100);
    }

    /**
     * The offline map the map screen showed last, as it keeps it for its next start (else it opens on the default
     * online map of the catalogue).
     */
    static void lastShown(String name) {
        unnamed.ProfileUtils.getDefaultPrefs().edit().putBoolean("ultimoMapaEsOnline", false)
                .putString("ultimoMapaOfflineNombre", name).commit();
    }

    /** Opens the launcher screen and waits until its start-up task has loaded a map. */
    static ActivityMap2 open() throws InterruptedException {
        ActivityMap2 screen = Robolectric.buildActivity(ActivityMap2.class).setup().visible().get();
        for (int i = 0; i < 100 && screen.mapController.getProvider() == null; i++) idle(100);
        return screen;
    }

    /** The options menu a screen's bar shows (the menu of the toolbar in its window), as built by the screen. */
    static Menu shownMenu(View v) {
        if (v instanceof Toolbar && ((Toolbar) v).getMenu().size() > 0) return ((Toolbar) v).getMenu();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Menu m = shownMenu(((ViewGroup) v).getChildAt(i));
            if (m != null) return m;
        }
        return null;
    }

    /** Presses an item of the options menu the screen shows (in a submenu too), as a user taps it. */
    static void pressMenuItem(android.app.Activity screen, int id) {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shownMenu(screen.getWindow().getDecorView());
        assertNotNull("the screen shows no options menu", menu);
        assertNotNull("the menu shown has no item " + id, menu.findItem(id));
        assertTrue(menu.findItem(id).isVisible() && menu.findItem(id).isEnabled());
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsTheOfflineMapFoundInTheMapsFolderAroundItsCentre() throws Exception {
        // a map of a few tiles around 40.6N 3.35W: the world's corner has none
        ActivityMap2OverlaysTest.addMap();
        ActivityMap2 screen = open();
        MapSource shown = screen.mapController.getProvider();
        assertEquals("sierra", shown.getCode());
        // its first frame shows its own tiles in the middle of the view
        Bitmap frame = ActivityMap2OverlaysTest.picture(screen, "ActivityMap2-start");
        assertEquals(Color.GREEN, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstStartOpensTheDefaultOnlineMapWithTheBaseMapAmongTheMapsHere() throws Exception {
        ActivityMap2 screen = open();
        // the default map the app names, from the catalogue its first start put into the maps folder; under Maven
        // its tiles are asked of this machine
        MapSource shown = screen.mapController.getProvider();
        assertEquals("OpenStreetMap Mapnik", shown.getCode());
        assertEquals("http://localhost:9/osm/8/1/2.png", ((OnlineMapSource) shown).getUrlSource().buildUrl(1, 2, 8));
        // the base map put beside it covers the start position: "maps here" offers it
        screen.onAction(R.id.button_mapas_curr, null);
        idle(300);
        ListView maps = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int espana = 0;
        while (!"Espana".equals(maps.getItemAtPosition(espana))) espana++;
        shadowOf(maps).performItemClick(espana);
        idle(1000);
        shown = screen.mapController.getProvider();
        // (the map list of this process's one map database may still name an earlier test's copy)
        assertTrue(shown.getPath().endsWith("/appdata/mapfiles/Espana.mbtiles"));
        // the tile of zoom 8 under the map's centre is the placeholder's colour
        Location centre = screen.mapController.getLocation();
        double lat = Math.toRadians(centre.getLatitude());
        int x = (int) ((centre.getLongitude() + 180) / 360 * 256);
        int y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 256);
        Bitmap tile = screen.mapController.getTileProvider().getBitmap(new Tile(x, y, 8, 256), 0);
        assertEquals(0xFFF2EFE9, tile.getPixel(128, 128));
    }

    private static String started(ActivityMap2 screen, int action) throws InterruptedException {
        return started(screen, action, null);
    }

    private static String started(ActivityMap2 screen, int action, Object extra) throws InterruptedException {
        screen.onAction(action, extra);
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

    /** The dialog an action leaves on screen. */
    private static Dialog shown(ActivityMap2 screen, int action) throws InterruptedException {
        screen.onAction(action, null);
        idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    @Test
    public void actionsShowTheirDialogsAndToolPanels() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        assertNotNull(shown(screen, R.id.button_search).findViewById(R.id.et_keywords));
        // no GPS fix yet: the position to share is the map's, not the GPS one
        assertFalse(shown(screen, R.id.nav_map_share).findViewById(R.id.rb_gps).isEnabled());
        // contour lines are taken from one of the offline maps: the base map or the green one
        Spinner maps = shown(screen, R.id.nav_contour).findViewById(R.id.sp);
        boolean green = false;
        for (int i = 0; i < maps.getCount(); i++) green |= "green".equals(maps.getItemAtPosition(i));
        assertTrue(green);
        screen.onAction(R.id.nav_tweak_routes, null);
        idle(300);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("tweak_routes"));

        // the measure tool and the track editor open in the bottom sheet
        ViewGroup sheet = screen.findViewById(R.id.bs);
        screen.onAction(R.id.button_measurement, null);
        assertTrue(screen.activeTool instanceof RouteMeasureControl);
        assertEquals(1, sheet.getChildCount());
        screen.onAction(R.id.button_measurement, null);
        assertFalse(screen.measuring);
        screen.onAction(R.id.nav_crear_trackx, null);
        assertTrue(screen.activeTool instanceof ShapeToolPanel);
        // its tools list: the fifth draws a polygon point by point
        ShapeToolPanel shapes = (ShapeToolPanel) screen.activeTool;
        shapes.view.findViewById(R.id.iv_tool).performClick();
        ActivityRouteCreationTest.choose(4);
        assertEquals(4, ((PathDrawer) shapes.item).mode);

        // the side pages are built again: the trip computer page shows its cards
        screen.onAction(R.id.side_dash, null);
        idle(500);
        TripComputerFragment tripComputer = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof TripComputerFragment) tripComputer = (TripComputerFragment) f;
        assertTrue(tripComputer.secondaryContainer.getChildCount() > 0);
    }

    @Test
    public void aStrokeTooShortToKeepLeavesNothingDrawn() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        screen.onAction(R.id.nav_crear_trackx, null);
        ShapeToolPanel shapes = (ShapeToolPanel) screen.activeTool;
        // the freehand tool: a touch and one short drag give two points, fewer than a stroke keeps
        shapes.onTouchDown(100, 100);
        shapes.onDrag2(false, 140, 100, 0, 0);
        shapes.finishGesture();
        PathDrawer drawer = (PathDrawer) shapes.item;
        assertEquals(0, drawer.getTrack().getCurrent().size());
        assertTrue(((PathDrawer.ScreenPath) drawer.segmentPaths.get(0)).path.isEmpty());
    }

    @Test
    public void savingADrawnTrackClosesTheEditorAndItsProgressDialog() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        screen.onAction(R.id.nav_crear_trackx, null);
        ShapeToolPanel shapes = (ShapeToolPanel) screen.activeTool;
        shapes.onTouchDown(100, 100);
        for (int x = 120; x <= 400; x += 20) shapes.onDrag2(false, x, 100, 0, 0);
        shapes.finishGesture();
        shapes.view.findViewById(R.id.Bt_ok).performClick();
        for (int i = 0; i < 50 && screen.activeTool != null; i++) idle(100);
        assertNull(screen.activeTool);
        assertTrue(screen.progressDialog == null || !screen.progressDialog.isShowing());
    }

    @Test
    public void togglesChangeTheStateTheMapKeeps() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        AppSettings settings = screen.aplicacion.settings;
        boolean night = settings.nightMode;
        boolean clustered = settings.clusterWaypoints;
        int mode = screen.viewMode;
        screen.onAction(R.id.nav_twk_night, null);
        screen.onAction(R.id.button_cluster, null);
        screen.onAction(R.id.nav_rotation, null);
        screen.onAction(R.id.nav_hide_wpt_tk, null);
        assertEquals(!night, settings.nightMode);
        assertEquals(!clustered, settings.clusterWaypoints);
        assertEquals((mode + 1) % 4, screen.viewMode);
        assertTrue(screen.trackHidden);
        // while night mode follows the time of day, the manual switch is refused
        settings.autoNightMode = true;
        screen.onAction(R.id.nav_twk_night, null);
        assertEquals(!night, settings.nightMode);
    }

    /** Automatic night mode switched on from the menu: the light read against the night level turns the map to night or day. */
    @Test
    public void automaticNightModeFollowsTheLight() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        AppSettings settings = screen.aplicacion.settings;
        screen.onAction(R.id.nav_twk_night_auto, null);
        assertTrue(ProfileUtils.getProfilePrefs(settings.profileName).getBoolean("at_ng_mod", false));
        boolean night = settings.nightMode;
        // a reading on the other side of the night level ("nght_lev")
        float lux = night ? settings.ngtLevel * 2 : settings.ngtLevel / 2;
        SensorEvent reading = SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_LIGHT), new float[]{lux}).build();
        LightSensorMonitor.getInstance().sensorListener.onSensorChanged(reading);
        idle(1500);
        assertEquals(!night, settings.nightMode);
    }

    @Test
    public void zoomButtonsStepTheScaleAndSettleOnIt() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        float zoom = screen.mapController.getZoom();
        screen.onAction(R.id.zoom_mas_button, null);
        idle(1500);
        assertEquals(2 * zoom, screen.mapController.getZoom(), 1e-4);
        screen.onAction(R.id.zoom_menos_button, null);
        idle(1500);
        assertEquals(zoom, screen.mapController.getZoom(), 1e-4);
    }

    @Test
    public void newWaypointOpensItsCreationScreenAtTheMapCentre() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        Location centre = screen.mapController.getLocation();
        screen.onAction(R.id.nav_new_wpt, null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityWptCreation.class.getName(), next.getComponent().getClassName());
        assertEquals(centre.getLatitude(), next.getDoubleExtra("lat", 99), 1e-9);
        assertEquals(centre.getLongitude(), next.getDoubleExtra("lon", 999), 1e-9);
    }

    @Test
    public void viewIntentsLoadAGpxTrackAndCentreOnAGeoUri() throws Exception {
        addMap();
        File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "walk.gpx");
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>walk</name><trkseg>"
                + "<trkpt lat=\"10.0\" lon=\"20.0\"/><trkpt lat=\"10.01\" lon=\"20.01\"/><trkpt lat=\"10.02\" lon=\"20.02\"/>"
                + "</trkseg></trk></gpx>").getBytes("UTF-8"));
        RouteTracker routes = RouteTracker.getInstance();
        int before = routes.getRoutes().size(); // the route holder outlives other tests' screens
        ActivityMap2 screen = Robolectric.buildActivity(ActivityMap2.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx))).setup().visible().get();
        for (int i = 0; i < 300 && routes.getRoutes().size() < before + 1; i++) idle(100);
        assertEquals(before + 1, routes.getRoutes().size());

        screen.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:40.4,-3.7?z=12")));
        idle(300);
        assertEquals(40.4, screen.mapController.getLocation().getLatitude(), 1e-6);
        assertEquals(-3.7, screen.mapController.getLocation().getLongitude(), 1e-6);
        routes.clearRoutes();
    }

    /** The drawer entry whose row shows this text, pressed as a user taps it (a group, or a child of an open group). */
    private static void pressDrawerEntry(ActivityMap2 screen, String text) {
        ExpandableListView list = screen.findViewById(R.id.drawer_list);
        for (int flat = 0; flat < list.getCount(); flat++) {
            View row = list.getAdapter().getView(flat, null, list);
            if (WptsTestUtil.texts(row).contains(text)) {
                list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
                return;
            }
        }
        throw new AssertionError("no drawer entry " + text);
    }

    @Test
    public void drawerMapsHereLoadsTheMapChosen() throws Exception {
        ActivityMap2OverlaysTest.addMap();
        addMap();
        ActivityMap2 screen = open();
        screen.onAction(R.id.nav_move_map_direct, new double[]{40.6, -3.35});
        MapSource before = screen.mapController.getProvider();
        // the drawer lists the other map that holds the centre; choosing it shows it
        pressDrawerEntry(screen, screen.getString(R.string.map_here2));
        String other = before.getCode().equals("green") ? "sierra" : "green";
        pressDrawerEntry(screen, other);
        idle(1000);
        assertEquals(other, screen.mapController.getProvider().getCode());
    }

    /** With the GPS on but no track recording, the drawer's record button offers to record, not to stop. */
    @Test
    public void drawerRecordButtonFollowsRecordingNotTheGps() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        screen.aplicacion.settings.gpsActive = true;
        screen.drawerLayout.openDrawer(android.view.Gravity.START);
        for (int i = 0; i < 8; i++) {
            screen.drawerLayout.computeScroll();
            idle(100);
        }
        int shown = shadowOf(((unnamed.NavDrawer) screen.drawerMenu).recButton.getDrawable()).getCreatedFromResId();
        assertTrue(shown == R.drawable.rec_l || shown == R.drawable.rec_d);
        screen.aplicacion.settings.gpsActive = false;
    }

    @Test
    public void filesSharedTogetherAreAllLoaded() throws Exception {
        addMap();
        ArrayList<Uri> files = new ArrayList<>();
        for (String name : new String[]{"north", "south"})
            files.add(Uri.fromFile(ActivityTracksTest.write(name + ".gpx", ActivityTracksTest.gpx(name))));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/gpx+xml")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        RouteTracker routes = RouteTracker.getInstance();
        int before = routes.getRoutes().size();
        Robolectric.buildActivity(ActivityMap2.class, share).setup().visible();
        for (int i = 0; i < 300 && routes.getRoutes().size() < before + 2; i++) idle(100);
        assertEquals(before + 2, routes.getRoutes().size());
        routes.clearRoutes(); // the route holder outlives this test's screen
    }

    @Test
    public void waypointsOfTheRecordedTrackAreListedAndOneIsCentred() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        Waypoint spring = new Waypoint(null, 0, 0, 2.5, 1.5, 0f, null, 1, "spring", "");
        screen.routeManager.getCurrentTrack().getWaypoints().add(spring);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_wpts_track));
        idle(300);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        int last = list.getListView().getCount() - 1; // after the waypoints other tests left in the recorder
        assertEquals("spring", list.getListView().getAdapter().getItem(last));
        shadowOf(list.getListView()).performItemClick(last);
        assertEquals(1.5, screen.mapController.getLocation().getLatitude(), 1e-6);
        assertEquals(2.5, screen.mapController.getLocation().getLongitude(), 1e-6);
        screen.routeManager.getCurrentTrack().getWaypoints().remove(spring); // the recorder outlives this test's screen
    }

    @Test
    public void theSidePanelsChartsOpenTheRouteAndTrackStats() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        screen.onAction(R.id.nav_side_pan, null);
        for (int i = 0; i < 8; i++) {
            screen.drawerLayout.computeScroll();
            idle(100);
        }
        screen.findViewById(R.id.nav_route_stats).performClick();
        Intent stats = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityStats.class.getName(), stats.getComponent().getClassName());
        assertTrue(stats.getBooleanExtra("mainRoute", false));
        screen.findViewById(R.id.nav_track_stats).performClick();
        assertEquals(ActivityStats.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void legendActionsShowTheLegends() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        // the map shown is no Mapsforge map: its legend is set in the map legends screen
        assertEquals(ActivityMapLegendsAdmin.class.getName(), started(screen, R.id.nav_legend));
        // a render theme's legend opens in the theme legends screen; one without a legend says so
        MapStyleManager.MapStyle theme = new MapStyleManager.MapStyle("hike", "/themes/hike.xml", false);
        screen.onAction(R.id.nav_legend_theme, theme);
        idle(300);
        assertTrue(Activity3DMapboxTest.toastShown(screen.getString(R.string.no_legend)));
        theme.legend = "file:///themes/hike.png";
        assertEquals(ActivityMapsforgeLegendsAdmin.class.getName(), started(screen, R.id.nav_legend_theme, theme));
        // the track surface colours, one row per surface type, in its colour
        ViewGroup scroll = (ViewGroup) ((ViewGroup) shown(screen, R.id.nav_legend_surf).findViewById(R.id.container)).getChildAt(0);
        ViewGroup rows = (ViewGroup) scroll.getChildAt(0);
        assertEquals(RoadStyle.Surface2.values().length, rows.getChildCount());
        assertEquals(RoadStyle.Surface2.paved.color, ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());
        // the slope classes, in the colours the slope layer draws them
        rows = (ViewGroup) ((ViewGroup) shown(screen, R.id.nav_aspect_legend).findViewById(R.id.container)).getChildAt(0);
        assertEquals(5, rows.getChildCount());
        assertEquals(unnamed.ColorPalette.slopeColor(255, 37), ((ColorDrawable) rows.getChildAt(2).getBackground()).getColor());
    }

    @Test
    public void mapStyleSettingsOpenOnTheMapsforgeScreen() throws Exception {
        addMap();
        ActivityMap2 screen = open();
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_conf_mapsforge));
        idle(300);
        ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        idle(300);
        androidx.preference.PreferenceScreen shown = ((androidx.preference.PreferenceFragmentCompat) settings
                .getSupportFragmentManager().findFragmentById(R.id.content2)).getPreferenceScreen();
        assertEquals("scr_mps", shown.getKey());
        assertNotNull(shown.findPreference("maps_mapsforge_text"));
        assertEquals(null, shown.findPreference("sel_wms")); // the other map settings are not on it
    }
}
