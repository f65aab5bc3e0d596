package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.GpsServiceTest.gps;
import static com.obdera.oruxmaps.actividades.GpsServiceTest.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.Window;
import android.widget.CheckBox;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsIGN.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.DashboardItem;
import unnamed.TtsManager;

/** The readouts the voice speaks at a distance mark of a recording; in a process of its own, as the recording singletons keep their Application. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2RecordingTtsTest {

    @Test
    public void distanceMarkSpeaksTheDistanceAndAscentRecorded() throws Exception {
        LocationManager lm = gps();
        Aplicacion app = Aplicacion.instance;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityMap2 screen = ActivityMap2Test.open();

        // Settings > voice: TTS ticked and the ascent added to the readouts; leaving reloads the settings
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_conf));
        ActivityPreferencesXML2 settings = Robolectric.buildActivity(ActivityPreferencesXML2.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        idle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content2)).findPreference("scr_tts").performClick();
        idle();
        PreferenceFragmentCompat tts = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content2);
        tts.findPreference("enable_tts").performClick();
        // the readout list: distance is spoken from the start, the ascent's box is ticked, then accept
        tts.findPreference("scr_msgs").performClick();
        ActivityTTSSorted readouts = Robolectric.buildActivity(ActivityTTSSorted.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().visible().get();
        idle();
        RecyclerView list = readouts.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        ((CheckBox) list.findViewHolderForAdapterPosition(readouts.items.indexOf(DashboardItem.ascenso)).itemView
                .findViewById(R.id.cb_visible)).performClick();
        shadowOf(readouts).clickMenuItem(2); // accept
        idle();
        settings.onBackPressed();   // to the list of sections
        idle();
        settings.onBackPressed();   // out of the settings
        while (shadowOf(app).getNextStartedActivity() != null) ;

        // recording; the speech engine is up
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_start_rec));
        ShadowTextToSpeech voice = shadowOf(TtsManager.getInstance().tts);
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // a fix a minute, 240 m further north and 7.1 m higher each time (the geoid correction takes 1.5 cm off the climb, and the voice drops the fraction): the last one passes the 1 km mark at 1.2 km and 35 m up
        long t0 = System.currentTimeMillis();
        for (int n = 0; n <= 5; n++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(40.0 + n * 0.00216);
            l.setLongitude(-3.7);
            l.setAltitude(600 + n * 7.1);
            l.setAccuracy(4);
            l.setSpeed(4);
            l.setTime(t0 + n * 60000L);
            shadowOf(lm).simulateLocation(l);
            idle();
        }
        List<String> spoken = voice.getSpokenTextList();
        assertTrue(spoken.toString(), spoken.contains(app.getString(R.string.tts_distancia, "1.20") + app.settings.distanceUnit));
        assertTrue(spoken.toString(), spoken.contains(app.getString(R.string.tts_altitudsubida, "35") + app.settings.altitudeUnit));
    }
}
