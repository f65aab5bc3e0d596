/*
 * Drives the map screen's record action through a start, a pause and a stop sent as the
 * notification's broadcast, then checks that a second recording starts running, gathers points,
 * and is paused by its first press, so nothing of the stopped recording's paused state carries
 * over. The simulated GPS and the granted permissions come before the screen opens, and walk feeds
 * fixes to the location manager; the point counts expect one point for each fix while running and
 * none while paused.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.GpsServiceTest.broadcast;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.gps;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.os.PowerManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.TrackLogger;
import unnamed.TrackerService;

/** A recording stopped while paused; in a process of its own, as the recording singletons keep their Application. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2RecordingStopTest {

    @Test
    public void afterARecordingStoppedWhilePausedTheNextOnesFirstPressPausesIt() throws Exception {
        LocationManager lm = gps();
        Aplicacion app = Aplicacion.instance;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityMap2 screen = ActivityMap2Test.open();
        TrackLogger logger = TrackLogger.getInstance();

        screen.onAction(R.id.nav_start_rec, null);
        screen.onAction(R.id.nav_start_rec, null);               // paused
        broadcast(TaskIntentReceiver.ACTION_STOP_RECORD);         // the notification's stop
        // The stop must end the recording even though it was paused at the time.
        assertFalse(app.settings.recording);

        screen.onAction(R.id.nav_start_rec, null);               // a new recording
        assertTrue(app.settings.recording);
        walk(lm, 2);
        // Two fixes give exactly two points, so the new recording began with an empty current
        // segment.
        assertEquals(2, logger.getCurrentTrack().getCurrent().size());
        screen.onAction(R.id.nav_start_rec, null);
        // The first press after the restart must pause; it must not resume.
        assertEquals(TrackerService.TrackerState.PAUSED, logger.state);
        walk(lm, 1);
        // The fix walked while paused leaves the count at two.
        assertEquals(2, logger.getCurrentTrack().getCurrent().size());
    }
}
