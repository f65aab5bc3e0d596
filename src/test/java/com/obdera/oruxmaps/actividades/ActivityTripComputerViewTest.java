/*
 * Drives the trip computer while a route is followed and checks what its turn page shows as the
 * position moves north along that route. A second check covers the hidden-status-bar setting,
 * which should make the screen opened from the map's radar button full screen. The navigator
 * updates the page from its own thread, so each check first polls the main looper until the
 * expected text appears.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.LocationEvent;
import unnamed.ProfileUtils;
import unnamed.RouteTracker;
import unnamed.TabItem;
import unnamed.Track;
import unnamed.TrackPoint2;
import unnamed.TurnNavigationFragment;
import unnamed.Waypoint;

/** The trip computer's turn page (TurnNavigationFragment) while a route is followed: the waypoint ahead and the two after it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTripComputerViewTest {

    /**
     * Polls up to 2400 rounds of 25 ms (about a minute), then asserts the condition, so a timeout
     * fails the test instead of letting it go on.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Posts a northbound location at the given latitude on longitude -3.0, then idles for 100
     * rounds of 25 ms (about 2.5 seconds), which is longer than the two-second interval noted
     * below.
     */
    static void fix(double lat) throws Exception {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(-3.0);
        l.setBearing(0.0001f);
        l.setSpeed(1.5f);
        l.setTime(System.currentTimeMillis());
        Aplicacion.instance.eventBus.post(new LocationEvent(l, 0, 0, 0));
        // the navigator takes at most one fix every two seconds and matches it on a worker
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void turnsPageShowsTheWaypointAheadAndTheTwoAfterIt() throws Exception {
        waitFor(Aplicacion.instance::isStarted);
        Track t = new Track();
        t.setName("North line");
        List<TrackPoint2> pts = new ArrayList<>();
        // Twenty-one points run from latitude 40.0 to 40.01 in steps of 0.0005, 20 seconds apart,
        // all on longitude -3.0, so the route runs straight north.
        for (int i = 0; i <= 20; i++) pts.add(new TrackPoint2(-3.0, 40.0 + i * 0.0005, 600, 1_000_000L + i * 20_000L));
        t.setPoints(pts);
        String[] names = {"Fountain", "Bridge", "Hut", "Pass"};
        for (int i = 0; i < names.length; i++)
            t.addWaypoint(new Waypoint(t, 0, 0, -3.0, 40.002 + i * 0.002, 600f, null, 1, names[i], ""), false);
        t.accumulateSegments();

        // the trip computer with only its turns page, as the tab manager leaves it
        ProfileUtils.getDefaultPrefs().edit().putString(TabItem.PREF_KEY, "8,true;0,false;1,false;2,false;3,false;4,false;5,false;6,false;7,false;9,false").commit();
        ActivityTripComputerView screen = Robolectric.buildActivity(ActivityTripComputerView.class).setup().visible().get();
        // A one-element array lets the lambda store the page it finds; a page counts only once its
        // name view exists.
        TurnNavigationFragment[] page = new TurnNavigationFragment[1];
        waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments())
                if (f instanceof TurnNavigationFragment && ((TurnNavigationFragment) f).pointNameView != null) page[0] = (TurnNavigationFragment) f;
            return page[0] != null;
        });

        RouteTracker tracker = RouteTracker.getInstance();
        assertEquals(View.VISIBLE, page[0].messageView.getVisibility());   // nothing followed yet
        tracker.setCurrentRoute(t);
        tracker.startTracking();
        // At 40.001 the position is still short of 40.002, so Fountain is ahead, with Bridge and
        // Hut after it.
        fix(40.001);
        waitFor(() -> "Fountain".equals(page[0].pointNameView.getText().toString())); // matched on the navigator's thread
        assertEquals(View.VISIBLE, page[0].mainLayout.getVisibility());
        assertEquals(View.INVISIBLE, page[0].messageView.getVisibility());
        assertEquals("Fountain", page[0].pointNameView.getText().toString());
        assertEquals("Bridge", page[0].nextPoint.getName());
        assertEquals("Hut", page[0].nextNextPoint.getName());

        fix(40.0045);                  // past the fountain and the bridge
        // At 40.0045 both 40.002 and 40.004 lie behind, so Hut at 40.006 is ahead and Pass at
        // 40.008 comes next.
        waitFor(() -> "Hut".equals(page[0].pointNameView.getText().toString()));
        assertEquals("Hut", page[0].pointNameView.getText().toString());
        assertEquals("Pass", page[0].nextPoint.getName());
        assertEquals("North line", page[0].nextNextPoint.getName());   // the route's end, marked when it is followed
        // This is reached only when every check above passes, because no finally block surrounds
        // it.
        tracker.resetState();
    }

    /** "Hide the status bar" set in the settings: the trip computer the map's radar button opens is full screen. */
    @Test
    public void hiddenStatusBarSettingOpensItFullScreen() throws Exception {
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putBoolean("app_nostatusbar", true).commit();
        ProfileUtils.loadProfileSettings();
        ActivityMap2 screen = ActivityMap2Test.open();
        screen.onAction(R.id.button_radar, null);
        ActivityTripComputerView trip = Robolectric.buildActivity(ActivityTripComputerView.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue((trip.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
