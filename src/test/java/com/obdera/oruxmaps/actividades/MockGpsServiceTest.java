package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.Uploads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.LocationEvent;
import unnamed.MockLocationProvider;
import unnamed.Track;

/**
 * The mock-location service replays a stored track, point by point, as GPS fixes. Robolectric's LocationManager
 * has no test providers, so the fixes the service hands its provider are recorded instead.
 */
@RunWith(RobolectricTestRunner.class)
public class MockGpsServiceTest {
    /** lat, lon, speed, accuracy of each fix handed to the provider. */
    private final List<double[]> fixes = new CopyOnWriteArrayList<>();

    private MockGpsService start(Intent intent) {
        Uploads.started();
        ServiceController<MockGpsService> controller = Robolectric.buildService(MockGpsService.class, intent).create();
        controller.get().mockProvider = new MockLocationProvider() {
            @Override
            public void setMockLocation(double lat, double lon, double alt, long time, float speed, float bearing, float accuracy) {
                fixes.add(new double[]{lat, lon, speed, accuracy});
            }
        };
        return controller.startCommand(0, 1).get();
    }

    private double lastLat() {
        return fixes.get(fixes.size() - 1)[0];
    }

    @Test
    public void replaysTheTrackAsGpsFixesAtTheChosenPace() {
        Track track = Uploads.savedTrack("To replay");
        // the track's points are a minute and about 1.4 km apart (23 m/s); speed 4 replays each minute in 15 s
        MockGpsService service = start(new Intent().putExtra("trackid", track.dbId).putExtra("speed", 4));
        assertEquals(443, shadowOf(service).getLastForegroundNotificationId());

        Uploads.await(() -> !fixes.isEmpty());
        double[] first = fixes.get(0);
        assertEquals(40.40, first[0], 1e-9);
        assertEquals(-3.70, first[1], 1e-9);
        assertEquals(23.3, first[2], 0.1);
        assertEquals(2, first[3], 0);

        // the replay fills in fixes between the points, so the second point is reached after 15 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(lastLat() < 40.41);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(40.41, lastLat(), 2e-4);

        // pausing holds the position; going on replays the rest, and the last point ends it
        service.toggleRunning();
        int paused = fixes.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(paused, fixes.size());
        service.toggleRunning();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(40.42, lastLat(), 1e-9);
        int ended = fixes.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(ended, fixes.size());
    }

    @Test
    public void withoutATrackItMirrorsTheLiveFixes() {
        MockGpsService service = start(new Intent());
        assertNull(service.currentTrack);
        Location live = new Location("fused");
        live.setLatitude(41.5);
        live.setLongitude(2.1);
        Aplicacion.instance.eventBus.post(new LocationEvent(live, 0, 0, 1_700_000_000_000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(41.5, lastLat(), 1e-9);
    }

    @Test
    public void aRestartByTheSystemWithoutAnIntentKeepsTheServiceRunning() {
        Uploads.started();
        MockGpsService service = Robolectric.buildService(MockGpsService.class).create().get();
        // a sticky service the system killed is started again with no intent
        service.onStartCommand(null, 0, 1);
        assertEquals(443, shadowOf(service).getLastForegroundNotificationId());
        assertNull(service.currentTrack);
    }
}
