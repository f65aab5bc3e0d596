package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.GpsServiceTest.gps;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.walk;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.os.PowerManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ProfileUtils;
import unnamed.TabItem;

/** The trip computer opened from the map during a recording; in a process of its own, as the recording singletons keep their Application. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2RecordingTripTest {

    @Test
    public void tripComputerShowsTheDistanceAndTimeRecorded() throws Exception {
        LocationManager lm = gps();
        Aplicacion app = Aplicacion.instance;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityMap2 screen = ActivityMap2Test.open();
        screen.onAction(R.id.nav_start_rec, null);
        // the trip computer with only its dashboard page
        ProfileUtils.getDefaultPrefs().edit().putString(TabItem.PREF_KEY, "0,true;1,false;2,false;3,false;4,false;5,false;6,false;7,false;8,false;9,false").commit();
        screen.onAction(R.id.button_radar, null);
        ActivityTripComputerView trip = Robolectric.buildActivity(ActivityTripComputerView.class, shadowOf(screen).getNextStartedActivity()).setup().visible().get();
        walk(lm, 14);       // 390 m in 65 s
        ActivityMap2Test.idle(300);
        // the recorded distance in km and the recorded time in hours and minutes
        String shown = ActivityMap2ToolActionsTest.texts(trip.getWindow().getDecorView());
        assertTrue(shown, shown.contains("0.39\n") && shown.contains("00:01\n"));
    }
}
