/*
 * Presses the map screen's record action three times and checks the recorder after each press: the
 * first starts a recording, the second pauses it and the third resumes it. The fixes fed by walk
 * add one point each only while recording runs. The test then starts a new segment and presses the
 * GPS action, which must leave the GPS on while a recording runs. The simulated GPS, the
 * permissions and the battery exemption are all set before the screen opens.
 */
package com.obdera.oruxmaps.actividades;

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

import unnamed.Track;
import unnamed.TrackLogger;
import unnamed.TrackerService;

/** Recording from the map; in a process of its own, as the recording singletons keep their Application. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2RecordingTest {

    @Test
    public void recordButtonStartsARecordingThenPausesAndResumesIt() throws Exception {
        LocationManager lm = gps();
        Aplicacion app = Aplicacion.instance;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityMap2 screen = ActivityMap2Test.open();
        TrackLogger logger = TrackLogger.getInstance();

        screen.onAction(R.id.nav_start_rec, null);
        assertTrue(app.settings.recording);
        walk(lm, 3);
        Track track = logger.getCurrentTrack();
        // Each walked fix adds one point, so three fixes give three.
        assertEquals(3, track.getCurrent().size());

        screen.onAction(R.id.nav_start_rec, null);
        assertEquals(TrackerService.TrackerState.PAUSED, logger.state);
        walk(lm, 2);                    // paused: the fixes add no points
        assertEquals(3, track.getCurrent().size());
        screen.onAction(R.id.nav_start_rec, null);
        // Resuming only has to leave the paused state; the test does not pin down which running
        // state follows.
        assertFalse(logger.state == TrackerService.TrackerState.PAUSED);
        walk(lm, 1);
        // The same track object keeps growing after the resume: one more fix takes it from 3
        // points to 4.
        assertEquals(4, track.getCurrent().size());
        screen.onAction(R.id.new_segment, null);
        // The points so far form the first segment and the new one makes two.
        assertEquals(2, track.getSegments().size());
        // the GPS button does not stop the GPS under a running recording
        screen.onAction(R.id.nav_start_gps, null);
        assertTrue(app.settings.gpsActive);
    }
}
