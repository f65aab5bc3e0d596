package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Following a route from mock locations: spoken or rung waypoint and off-route alarms, reversal. */
@RunWith(RobolectricTestRunner.class)
public class RouteTrackerTest {
    ShadowTextToSpeech voice;

    @Before
    public void speech() {
        AppSettings s = Aplicacion.instance.settings;
        s.ttsEnabled = true;                           // spoken waypoint and off-route alerts
        s.enableTtsWpts = s.enableTtsLejosRuta = s.enableTtsWptsName = true;
        s.distanceFactor = 1;                          // distances in metres
        s.distanceUnit = Aplicacion.instance.getString(R.string.u_m);
        TtsManager tts = TtsManager.getInstance();
        tts.ensureTts();
        voice = shadowOf(tts.tts);
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** A straight route north along 3 W, 1.1 km, points every 55 m, a fountain at 40.006. */
    static Track route() {
        Track t = new Track();
        t.setName("North line");
        List<TrackPoint2> pts = new ArrayList<>();
        for (int i = 0; i <= 20; i++) pts.add(new TrackPoint2(-3.0, 40.0 + i * 0.0005, 600 + i, 1_000_000L + i * 20_000L));
        t.setPoints(pts);
        t.addWaypoint(new Waypoint(t, 0, 0, -3.0, 40.006, 610f, null, 1, "Fountain", ""), false);
        t.accumulateSegments();
        return t;
    }

    /** A fix, then at least 2.5 s; longer, until the alarm it raises is heard (the worker may lag under load). */
    void fix(double lat, double lon, BooleanSupplier heard) throws Exception {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setBearing(0.0001f);
        l.setSpeed(1.5f);
        l.setTime(System.currentTimeMillis());
        Aplicacion.instance.eventBus.post(new LocationEvent(l, 0, 0, 0));
        // The navigator takes at most one fix every two seconds and matches it on a worker.
        for (int i = 0; i < 100 || i < 800 && !heard.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void waypointAndOffRouteAlarmsAreSpoken() throws Exception {
        RouteTracker tracker = RouteTracker.getInstance();
        tracker.loadSettings();
        tracker.setCurrentRoute(route());
        tracker.startTracking();
        assertTrue(tracker.tracking);

        fix(40.001, -3.0, () -> true);            // on the route, 550 m before the fountain: silent
        assertTrue(voice.getSpokenTextList().toString(), voice.getSpokenTextList().isEmpty());

        String near = "60 " + Aplicacion.instance.settings.distanceUnit;
        fix(40.0055, -3.0, () -> voice.getSpokenTextList().contains(near));           // 55 m before the fountain, inside the 80 m alarm radius
        List<String> spoken = voice.getSpokenTextList();
        assertTrue(spoken.toString(), spoken.contains("Fountain"));
        assertTrue(spoken.toString(), spoken.contains(near));

        String far = Aplicacion.instance.getString(R.string.tts_lejos_ruta), back = Aplicacion.instance.getString(R.string.in_ruta);
        fix(40.007, -2.9975, () -> far.equals(voice.getLastSpokenText()));         // 210 m east of the route, beyond the 80 m off-route limit
        assertEquals(far, voice.getLastSpokenText());

        fix(40.008, -3.0, () -> back.equals(voice.getLastSpokenText()));            // back on the route
        assertEquals(back, voice.getLastSpokenText());
        tracker.resetState();
    }

    @Test
    public void withoutSpeechTheAlarmsRingAndVibrateUnlessTheRingerIsSilent() throws Exception {
        AppSettings s = Aplicacion.instance.settings;
        s.ttsEnabled = false;
        s.appVibrate = true;
        s.appRingtoneWpt = s.appRingtoneFar = "content://media/internal/audio/media/7";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Aplicacion.instance, Uri.parse(s.appRingtoneWpt)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioManager audio = Aplicacion.instance.getSystemService(AudioManager.class);
        int spoken = voice.getSpokenTextList().size();
        RouteTracker tracker = RouteTracker.getInstance();
        tracker.loadSettings();
        tracker.setCurrentRoute(route());
        tracker.startTracking();

        fix(40.0055, -3.0, () -> shadowOf(audio).getLastAudioFocusRequest() != null);           // 55 m before the fountain: the alert sound rings
        assertEquals(AudioManager.STREAM_RING, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertTrue(shadowOf(Aplicacion.instance.getSystemService(Vibrator.class)).isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Object rung = shadowOf(audio).getLastAudioFocusRequest();
        fix(40.007, -2.9975, () -> true);         // off the route, but the ringer is silent: no sound
        assertSame(rung, shadowOf(audio).getLastAudioFocusRequest());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        fix(40.008, -3.0, () -> shadowOf(audio).getLastAudioFocusRequest() != rung);            // back on the route: rings
        assertNotSame(rung, shadowOf(audio).getLastAudioFocusRequest());
        assertEquals(AudioManager.STREAM_RING, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertEquals(spoken, voice.getSpokenTextList().size());
        tracker.resetState();
    }

    @Test
    public void aRouteLoadedAgainIsListedOnce() {
        RouteTracker tracker = RouteTracker.getInstance();
        Track first = route(), other = route(), again = route();
        first.dbId = again.dbId = 7;
        other.dbId = 8;
        tracker.setCurrentRoute(first);
        tracker.setCurrentRoute(other);
        int routes = tracker.getRoutes().size(), waypoints = tracker.getWaypoints().size();
        tracker.setCurrentRoute(again);            // the first route, read once more from the database
        assertEquals(routes, tracker.getRoutes().size());
        assertEquals(waypoints, tracker.getWaypoints().size());
        assertSame(first, tracker.getCurrentRoute());
        tracker.clearRoutes();
    }

    @Test
    public void reversedRouteRunsFromTheOtherEnd() {
        Track t = route();
        double length = t.totalDistance;
        t.reverse();
        t.accumulateSegments();
        assertEquals(40.01, t.getFirstPoint().latitude, 1e-9);
        assertEquals(40.0, t.getLastPoint().latitude, 1e-9);
        assertEquals(length, t.totalDistance, 1e-6);
        assertEquals(1111.9, length, 1.0);
    }
}
