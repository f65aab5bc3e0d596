/*
 * Stores two waypoints, selects them all in the waypoint list and opens the mass edit screen
 * through menu action 1. It types a description, saves, and confirms in the AlertBuilder dialog.
 * It then checks that both stored waypoints now carry that description.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.WptsTestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AlertBuilder;
import unnamed.TrackRepository;
import unnamed.Waypoint;

@RunWith(RobolectricTestRunner.class)
public class ActivityWptMassModTest {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }

    @Test
    public void writesTheTickedDescriptionToEverySelectedWaypoint() throws Exception {
        ActivityWaypointsTest.store("Fuente", 40.40, -3.70, 1L);
        ActivityWaypointsTest.store("Refugio", 40.50, -3.60, 2L);
        ActivityWaypoints list = Robolectric.buildActivity(ActivityWaypoints.class).setup().get();
        // Menu actions are sent only once the list reports allowFolders.
        idleUntil(() -> list.allowFolders);
        list.onMenuAction(com.obdera.oruxmapsIGN.R.id.menu_sel_all);
        list.onMenuAction(1);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityWptMassMod.class.getName(), opened.getComponent().getClassName());

        ActivityWptMassMod m = Robolectric.buildActivity(ActivityWptMassMod.class, opened).setup().get();
        // Editing waits until the mass edit screen's tracks field is set.
        idleUntil(() -> m.tracks != null);
        // The field takes focus before the text changes, and the test then expects cbDescr to be
        // ticked by that edit.
        m.descrText.requestFocus();
        m.descrText.setText("Agua potable");
        assertTrue(m.cbDescr.isChecked());
        m.onOptionsItemSelected(new RoboMenuItem(2));
        // Saving asks for confirmation; the wait ends when the latest dialog is an AlertBuilder.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertBuilder);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        idleUntil(m::isFinishing);
        java.util.List<Waypoint> stored = TrackRepository.findRecent(-1, false);
        // Exactly the two stored waypoints must come back.
        assertEquals(2, stored.size());
        // Each waypoint's name is the failure message, so a miss names the waypoint.
        for (Waypoint w : stored) assertEquals(w.getName(), "Agua potable", w.getDescription());
    }
}
