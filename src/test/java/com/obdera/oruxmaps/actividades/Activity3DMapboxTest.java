/*
 * Robolectric tests of the 3D Mapbox screen and of the map's gate in front of it. The gate test
 * hands the billing client a test purchase, waits through await for the dispatcher's load to
 * finish, then checks that open3DMap starts nothing and shows a toast. The other tests build
 * Activity3DMapbox with lat, lon and lvl extras, idle the main looper, and read the Mapbox style
 * and camera, or drive the screen's menu, buttons and touch. Settings on Aplicacion.instance and
 * the shared TrackLogger are set before the screen is built, because the screen reads them as it
 * starts. The static helpers are package-visible, so other tests in the package can call them.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.mapbox.maps.MapView;
import com.mapbox.maps.Style;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import unnamed.SubscriptionUtil;
import unnamed.TrackLogger;
import unnamed.TrackPoint2;
import unnamed.Track;
import unnamed.Waypoint;

/**
 * The 3D Mapbox view: the map's gate (3D edition and a gold subscription whose purchase carries the store's
 * signature) refuses, and the screen, opened as the map opens it, adds its terrain sources and layers.
 */
@RunWith(RobolectricTestRunner.class)
public class Activity3DMapboxTest {

    /**
     * Clears the billing client's static test purchases after each test, so a purchase set by one
     * test is not seen by the next one in the same process.
     */
    @After
    public void noPurchase() {
        BillingClient.setTestPurchases(null);
    }

    @Test
    public void aTestPurchaseWithoutTheStoreSignatureIsDroppedAndThe3dViewStaysRefused() throws Exception {
        // The purchase is built from its JSON and a signature string that is not the store's, so
        // the gold check is expected to reject it.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(
                "{\"productId\":\"gold_yearly\",\"purchaseState\":0,\"purchaseTime\":1700000000000,\"purchaseToken\":\"tk\"}", "c2ln")));
        AtomicBoolean loaded = new AtomicBoolean();
        // Loading finishes on the app's own threads, so the callback only sets a flag, and await
        // pumps the main looper until the flag flips or 60 s pass.
        Aplicacion.instance.getDispatcher().startLoading(Aplicacion.instance, () -> loaded.set(true));
        await(loaded::get);
        assertFalse(SubscriptionUtil.hasGoldSubscription());

        // the map's 3D button: this edition has no 3D and there is no verified gold subscription
        ActivityMap2 map = Robolectric.buildActivity(ActivityMap2.class).get();
        // Instead of starting the 3D screen, the gate must show the refusal toast;
        // getNextStartedActivity returns null when no activity was started.
        map.open3DMap();
        idle();
        assertNull(shadowOf(map).getNextStartedActivity());
        // toastShown scans every toast shown so far, not only the latest one.
        assertTrue(toastShown(map.getString(R.string.tresde_view23_sum)));
    }

    @Test
    public void the3dScreenAddsItsTerrainSourcesAndLayersAroundTheMapCentre() {
        // With both overlays on, the style is expected to gain the hillshade and terrain sources
        // and their layers.
        Aplicacion.instance.settings.hillshadeEnabled = true;
        Aplicacion.instance.settings.contourEnabled = true;
        // the extras ActivityMap2.open3DMap puts: the map centre and zoom
        Activity3DMapbox screen = Robolectric.buildActivity(Activity3DMapbox.class,
                new Intent().putExtra("lat", 40.4).putExtra("lon", -3.7).putExtra("lvl", 12)).setup().get();
        // Lets the style-load callbacks posted to the main looper run before the style is read.
        idle();

        MapView mapView = screen.findViewById(com.mapbox.maps.R.id.mapView);
        Style style = mapView.getMapboxMap().getStyle();
        assertEquals("mapbox://styles/mapbox/satellite-v9", style.getStyleURI());
        assertTrue(style.styleSourceExists("hillshade-source"));
        assertTrue(style.styleSourceExists("terrain-data"));
        assertTrue(style.styleLayerExists("hillshade-layer"));
        assertTrue(style.styleLayerExists("terrain-data-labs"));
        assertTrue(style.styleLayerExists("sky-layer"));
        // The camera comes straight from the extras: lon -3.7 becomes the centre longitude, and
        // the int lvl 12 reads back as zoom 12.0.
        assertEquals(-3.7, mapView.getMapboxMap().getCameraState().getCenter().longitude(), 1e-9);
        assertEquals(12.0, mapView.getMapboxMap().getCameraState().getZoom(), 1e-9);
        // the bar's new-waypoint item opens the waypoint form at the camera centre
        ActivityMap2Test.pressMenuItem(screen, R.id.nav_new_wpt);
        Intent form = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityWptCreation.class.getName(), form.getComponent().getClassName());
        // The form's lat extra is the camera centre's latitude, here the 40.4 passed in.
        assertEquals(40.4, form.getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void theMoveToListsThirdEntryFliesToTheRecordedTracksStart() {
        TrackLogger.getInstance().createNewTrack(); // the recorder outlives other tests, with the points they left in it
        // The assertion at the end reads 40.5 back as the camera latitude, so the second argument
        // is the latitude and -3.6 the longitude.
        TrackLogger.getInstance().getCurrentTrack().getCurrent().appendPoint(new TrackPoint2(-3.6, 40.5, 700, 1_000L), true);
        Activity3DMapbox screen = Robolectric.buildActivity(Activity3DMapbox.class,
                new Intent().putExtra("lat", 40.4).putExtra("lon", -3.7).putExtra("lvl", 12)).setup().get();
        idle();
        screen.onNavItemSelected(R.id.nav_move_map);
        // Index 2 is the list's third entry, the recorded track's start.
        ActivityRouteCreationTest.choose(2);
        // Advances the looper clock by 5 s so the fly-to animation can end before the camera
        // centre is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MapView mapView = screen.findViewById(com.mapbox.maps.R.id.mapView);
        assertEquals(40.5, mapView.getMapboxMap().getCameraState().getCenter().latitude(), 1e-9);
    }

    /** The 3D screen with the extras ActivityMap2.open3DMap puts: the map centre and zoom. */
    static Activity3DMapbox open3d() {
        // Unlike the setup-only builds above, visible() also attaches the window, and the click
        // and touch tests build the screen this way.
        Activity3DMapbox screen = Robolectric.buildActivity(Activity3DMapbox.class,
                new Intent().putExtra("lat", 40.4).putExtra("lon", -3.7).putExtra("lvl", 12)).setup().visible().get();
        idle();
        return screen;
    }

    @Test
    public void theMapButtonSwitchesToTheStyleChosenFromItsList() {
        Activity3DMapbox screen = open3d();
        screen.findViewById(R.id.bt_map).performClick();
        // Index 1 of the style list must map to the outdoors-v11 style URI asserted below.
        ActivityRouteCreationTest.choose(1); // Outdoors
        idle();
        MapView mapView = screen.findViewById(com.mapbox.maps.R.id.mapView);
        assertEquals("mapbox://styles/mapbox/outdoors-v11", mapView.getMapboxMap().getStyle().getStyleURI());
    }

    @Test
    public void afterAPanTheGpsButtonFollowsTheGpsAgain() {
        // GPS on, so that after a pan the GPS button is the way to resume following.
        Aplicacion.instance.settings.gpsActive = true;
        Activity3DMapbox screen = open3d();
        View map = screen.findViewById(com.mapbox.maps.R.id.mapView);
        long t = SystemClock.uptimeMillis();
        // A 200-pixel drag to the right (x 100 to 300 over 100 ms) counts as a pan.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 100, 0));
        View gps = screen.findViewById(R.id.bt_gps);
        // The pan must turn following off and reveal the GPS button.
        assertFalse(screen.following);
        assertEquals(View.VISIBLE, gps.getVisibility());
        // The click turns following back on and hides the button again.
        gps.performClick();
        assertTrue(screen.following);
        assertEquals(View.INVISIBLE, gps.getVisibility());
    }

    @Test
    public void aNewTrackTakesAwayTheOldTracksWaypointClusters() {
        Activity3DMapbox screen = open3d();
        // Clustering is on by default, so waypoint layers are drawn as clusters.
        assertTrue(screen.cluster_b);
        Style style = ((MapView) screen.findViewById(com.mapbox.maps.R.id.mapView)).getMapboxMap().getStyle();
        // the recorded track's waypoints, drawn as the screen draws them after a stop
        Track track = new Track();
        track.addWaypoint(new Waypoint(null, 0, 0, -3.7, 40.4, 0f, null, 1, "a", ""), false);
        // The old source id is read from the static waypointSourceId before it is changed to "42",
        // so it names the layers of the previous track.
        String old = "line-source-tw" + Activity3DMapbox.waypointSourceId;
        Activity3DMapbox.waypointSourceId = "42";
        // Layer and source ids are the source id plus suffixes such as count_cluster, cl_ly0 and
        // -sy; with id 42 this gives line-source-tw42count_cluster.
        screen.addWaypointLayers(track, style, old, "line-source-tw42");
        assertTrue(style.styleLayerExists("line-source-tw42count_cluster"));
        // Removal is keyed on the current waypointSourceId "42", so all three ids built from it
        // must be gone.
        screen.clearRouteLayers();
        assertFalse(style.styleLayerExists("line-source-tw42cl_ly0"));
        assertFalse(style.styleLayerExists("line-source-tw42count_cluster"));
        assertFalse(style.styleSourceExists("line-source-tw42-sy"));
    }

    /** Runs the main looper until the condition holds (the app's pools run on their own threads). */
    static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time, not looper time, because the awaited work runs on
        // real threads.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass advances the main looper by 300 ms of virtual time, then sleeps 20 ms of
            // real time so the worker threads can progress.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever the finished work posted back to the main looper.
        idle();
    }

    /**
     * Compares the exact text found in each toast's view; a toast without a view gives null and
     * never matches.
     */
    static boolean toastShown(String expected) {
        for (android.widget.Toast t : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts()) {
            String s = t.getView() == null ? null : text(t.getView());
            if (expected.equals(s)) return true;
        }
        return false;
    }

    /**
     * Falls back to the shadow's recorded text when the latest toast has no view, or no text can
     * be found in it.
     */
    static String toastText() {
        View v = ShadowToast.getLatestToast().getView();
        String s = v == null ? null : text(v);
        return s != null ? s : ShadowToast.getTextOfLatestToast();
    }

    /**
     * Depth-first search that returns the first non-empty text under a container; a layout holding
     * an empty TextView followed by one reading "Saved" returns "Saved".
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if (t != null && !t.isEmpty()) return t;
            }
        }
        return null;
    }

    static void idle() {
        // idleFor advances the paused looper's clock by 300 ms, so tasks delayed up to that much
        // also run, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
