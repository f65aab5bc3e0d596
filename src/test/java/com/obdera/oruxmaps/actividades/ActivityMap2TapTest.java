/*
 * Checks that a waypoint stored at the map centre and handed back to the map, as the waypoint list
 * does, shows its info when tapped on the map, and that the info's edit button opens it for
 * editing. The test opens the map, stores the waypoint, feeds the list's result (result code 636,
 * ids under "wpts") back to the map, waits for any dialog to close, taps the middle of the map
 * view, then follows the edit button to the creation screen.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import unnamed.Waypoint;

/** A tap on the map (the route holder must be fresh: it draws on the first map screen that opens). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMap2TapTest {

    @Test
    public void aWaypointTappedOnTheMapShowsItsInfoAndItsEditButtonOpensIt() throws Exception {
        ActivityMap2Test.addMap();
        ActivityMap2 screen = ActivityMap2Test.open();
        Location centre = screen.mapController.getLocation();
        Waypoint spring = ActivityWaypointsTest.store("spring", centre.getLatitude(), centre.getLongitude(), 1000L);
        // picked in the waypoint list, which hands it back to the map
        screen.onAction(R.id.nav_wpts, null);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), 636, new Intent().putExtra("wpts", new long[]{spring.id}));
        // Polls in steps of 100 ms, up to 300 of them, while the latest dialog is still showing;
        // the loop ends at once when no dialog was ever shown.
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) ActivityMap2Test.idle(100);
        View map = (View) screen.mapController.getView();
        // The middle of the view is where the waypoint lies, as its coordinates were read from the
        // map centre.
        screen.onSingleTap(map.getWidth() / 2f, map.getHeight() / 2f);
        ActivityMap2Test.idle(300);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(WptsTestUtil.texts(info.getWindow().getDecorView()).toString().contains("spring"));
        info.findViewById(R.id.ButtonEdit).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityWptCreation.class.getName(), edit.getComponent().getClassName());
        assertEquals(spring.id, edit.getLongExtra("poi_id", -1));
    }
}
