package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import unnamed.AppSettings;
import unnamed.RouteTracker;
import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.Waypoint;

/** Route ids of the map on a route loaded from a file; in a process of its own, as navigation starts the GPS. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2RouteActionsTest {

    @Test
    public void routeActionsWorkOnTheLoadedRoute() throws Exception {
        LocationManager lm = GpsServiceTest.gps();
        ActivityMap2Test.addMap();
        ActivityMap2 screen = ActivityMap2Test.open();
        AppSettings settings = screen.aplicacion.settings;
        RouteTracker tracker = RouteTracker.getInstance();

        // a GPX file chosen in the picker is loaded as the route
        File gpx = new File(Aplicacion.instance.getCacheDir(), "loop.gpx");
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\">"
                + "<wpt lat=\"10.0\" lon=\"20.0\"><name>start</name></wpt><wpt lat=\"10.01\" lon=\"20.01\"><name>hut</name></wpt>"
                + "<wpt lat=\"10.0\" lon=\"20.02\"><name>end</name></wpt><trk><name>loop</name><trkseg>"
                + "<trkpt lat=\"10.0\" lon=\"20.0\"/><trkpt lat=\"10.01\" lon=\"20.01\"/><trkpt lat=\"10.0\" lon=\"20.02\"/>"
                + "</trkseg></trk></gpx>").getBytes("UTF-8"));
        screen.onAction(R.id.nav_carga_gpx, null);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        assertTrue(GpsServiceTest.waitFor(() -> tracker.getCurrentRoute() != null));
        Track route = tracker.getCurrentRoute();
        assertEquals(3, route.getWaypoints().size());

        // the area the route closes
        assertTrue(ActivityMap2ToolActionsTest.texts(ActivityMap2ToolActionsTest.dialog(screen, R.id.areas).getWindow().getDecorView())
                .contains(screen.getString(R.string.calcula_area_route)));
        // the route's waypoints, one of which the map is centred on
        AlertDialog wpts = (AlertDialog) ActivityMap2ToolActionsTest.dialog(screen, R.id.nav_wpts_ruta);
        assertEquals("hut", wpts.getListView().getAdapter().getItem(1));
        wpts.getListView().performItemClick(null, 1, 1);
        ActivityMap2Test.idle(300);
        assertEquals(10.01, screen.mapController.getLocation().getLatitude(), 1e-6);
        // the export dialog of the route
        ActivityMap2ToolActionsTest.dialog(screen, R.id.nav_route_map);

        // navigation to the route's last waypoint; the next and previous waypoints
        screen.onAction(R.id.nav_rut_nav, null);
        assertTrue(settings.navigatingWaypoints);
        assertEquals("end", tracker.getCurrentWpt().getName());
        screen.onAction(R.id.nav_rut_prev, null);
        assertEquals("hut", tracker.getCurrentWpt().getName());
        screen.onAction(R.id.nav_rut_next, null);
        assertEquals("end", tracker.getCurrentWpt().getName());
        assertEquals(screen.getString(R.string.not_allowed_here), ActivityMap2ToolActionsTest.toast(screen, R.id.nav_rut_next));
        boolean wptAlarm = settings.wptAlertActive;
        screen.onAction(R.id.nav_rut_walarm, null);
        assertEquals(!wptAlarm, settings.wptAlertActive);
        assertEquals(screen.getString(R.string.done), ActivityMap2ToolActionsTest.toast(screen, R.id.nav_rut_competitor));
        screen.onAction(R.id.nav_rut_nav, null);
        assertFalse(settings.navigatingWaypoints);

        // the off-route alarm only while the route is followed
        assertEquals(screen.getString(R.string.not_allowed_here), ActivityMap2ToolActionsTest.toast(screen, R.id.nav_rut_ralarm));
        screen.onAction(R.id.nav_rut_foll, null);
        // a fix four fifths along the first leg (1.56 km) is 40 % of the way from the start
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(10.008);
        fix.setLongitude(20.008);
        fix.setAccuracy(4);
        shadowOf(lm).simulateLocation(fix);
        GpsServiceTest.waitFor(() -> tracker.routePercent > 0); // the fix is matched to the route on the navigation thread
        assertEquals(40, tracker.routePercent, 1);
        boolean farAlarm = settings.farAlertActive;
        screen.onAction(R.id.nav_rut_ralarm, null);
        assertEquals(!farAlarm, settings.farAlertActive);
        screen.onAction(R.id.nav_rut_foll, null);

        // the route reversed: it starts at its old end
        screen.onAction(R.id.nav_rut_inv, null);
        assertEquals(20.02, tracker.getCurrentRoute().getFirstPoint().longitude, 1e-6);

        // a waypoint list shows a waypoint of the route on the map, or leads to it
        TrackDatabase.getInstance().saveTrack(route);
        Waypoint hut = (Waypoint) route.getWaypoints().get(1);
        String ids = "waypoint " + hut.id + " of route " + route.dbId;
        screen.onAction(R.id.nav_move_map_direct, new double[]{10.0, 20.0});
        screen.onNewIntent(new Intent("com.oruxmaps.VIEW_MAP_WPT").putExtra("poiid", hut.id).putExtra("poiidtrack", route.dbId));
        ActivityMap2Test.idle(300);
        assertEquals(ids, 20.01, screen.mapController.getLocation().getLongitude(), 1e-6);
        screen.onNewIntent(new Intent("com.oruxmaps.NAV_TO_WPT").putExtra("poiid", hut.id).putExtra("poiidtrack", route.dbId));
        ActivityMap2Test.idle(300);
        assertTrue(settings.cachingActive);
        assertSame(hut, tracker.getCurrentWpt());

        // the routes go
        screen.onAction(R.id.nav_route_del, null);
        assertTrue(tracker.getCurrentRoute() == null && tracker.getRoutes().isEmpty());
        assertEquals(screen.getString(R.string.msg_ruta_ko), ActivityMap2ToolActionsTest.toast(screen, R.id.nav_rut_inv));
    }
}
