package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.ActivityMap2ToolActionsTest.dialog;
import static com.obdera.oruxmaps.actividades.ActivityMap2ToolActionsTest.texts;
import static com.obdera.oruxmaps.actividades.ActivityMap2ToolActionsTest.toast;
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
import org.robolectric.shadows.ShadowPowerManager;

import unnamed.AppSettings;
import unnamed.ProfileUtils;
import unnamed.TrackLogger;
import unnamed.TrackerService;

/** GPS ids of the map (the drawer's and the button bar's copies); in a process of its own, as the GPS singletons keep their Application. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2GpsActionsTest {

    @Test
    public void gpsButtonsStartAndStopTheGpsAndTheRecording() throws Exception {
        LocationManager lm = GpsServiceTest.gps();
        Aplicacion app = Aplicacion.instance;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // "keep the screen on" set in the settings, re-read as on leaving the settings screen
        ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putBoolean("app_alw_lock", true).commit();
        ProfileUtils.loadProfileSettings();
        ActivityMap2 screen = ActivityMap2Test.open();
        AppSettings settings = app.settings;

        assertEquals(screen.getString(R.string.gps_off), toast(screen, R.id.button_gpsstatus));
        screen.onAction(R.id.nav_start_gps2, null);
        assertTrue(settings.gpsActive);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());     // the screen stays on while the GPS runs
        GpsServiceTest.walk(lm, 2);
        // the fix's accuracy and altitude
        String status = texts(dialog(screen, R.id.button_gpsstatus).getWindow().getDecorView());
        assertTrue(status, status.contains(screen.getString(R.string.accuracy) + ": 4 m"));
        // no barometer in use to calibrate; no elevation model to correct the GPS altitude with
        assertEquals(screen.getString(R.string.error_barometer), toast(screen, R.id.baro_cal));
        assertEquals(screen.getString(R.string.no_dem), toast(screen, R.id.nav_tol_cal));

        // the network-saving recorder goes on, then off
        screen.onAction(R.id.nav_network, null);
        assertTrue(settings.netSaving);
        screen.onAction(R.id.nav_network, null);
        assertFalse(settings.netSaving);

        assertEquals(screen.getString(R.string.gps_destracking), toast(screen, R.id.nav_start_gps3));
        assertFalse(settings.gpsActive);

        // recording from the button bar, paused and resumed from the drawer's copies
        TrackLogger logger = TrackLogger.getInstance();
        screen.onAction(R.id.enable_tracklog_button, null);
        assertTrue(settings.recording && settings.gpsActive);
        screen.onAction(R.id.nav_start_rec2, null);
        assertEquals(TrackerService.TrackerState.PAUSED, logger.state);
        screen.onAction(R.id.nav_start_rec3, null);
        assertFalse(logger.state == TrackerService.TrackerState.PAUSED);
        // while recording, the GPS stays on and the track is not cleaned up
        assertEquals(screen.getString(R.string.error_gps_is_logging), toast(screen, R.id.nav_start_gps2));
        assertEquals(screen.getString(R.string.error_clean), toast(screen, R.id.nav_track_del));
    }
}
