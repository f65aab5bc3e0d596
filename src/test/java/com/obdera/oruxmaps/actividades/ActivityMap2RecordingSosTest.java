package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ProfileUtils;
import unnamed.SosManager;
import unnamed.TrackLogger;

/** The no-GPS alert of a recording under the SOS watch opens the SOS countdown, which shows its seconds; in a process of its own, as the recording singletons keep their Application. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2RecordingSosTest {

    @Test
    public void recordingWithoutFixesOpensTheSosCountdown() throws Exception {
        GpsServiceTest.gps();
        Aplicacion app = Aplicacion.instance;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityMap2 screen = ActivityMap2Test.open();

        // the no-GPS alert switched on in the GPS settings (written as its entry writes it); leaving them reloads the settings
        screen.onAction(R.id.nav_conf_gps, null);
        ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putBoolean("gps_aviso_nogps", true).commit();
        settings.onBackPressed();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // the alert comes after a minute at least without a fix; the test waits one second
        TrackLogger.getInstance().gpsWatchdogPeriod = 1000;

        // the SOS companion app has answered that it can send texts; recording, then the SOS watch, and no fix comes
        app.settings.sosAvailable = true;
        screen.onAction(R.id.nav_start_rec, null);
        screen.onAction(R.id.nav_start_sos, null);
        assertTrue(GpsServiceTest.waitFor(() -> SosManager.getInstance().getState() == SosManager.State.CUENTA_ATRAS));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySOS.class.getName(), shown.getComponent().getClassName());
        // the phone lies locked in a pocket; the countdown screen shows the seconds left
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ActivitySOS sos = Robolectric.buildActivity(ActivitySOS.class, shown).setup().get();
        String text = ((TextView) sos.findViewById(R.id.tv_msg)).getText().toString();
        assertTrue(text, text.matches("(?s).*\\b" + sos.sosManager.getCountdownValue() + "\\b.*"));
    }
}
