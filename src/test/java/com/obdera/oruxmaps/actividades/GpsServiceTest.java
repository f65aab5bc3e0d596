package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.RobolectricTestRunner;

import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.TrackLogger;

/**
 * Recording: the broadcast API starts a track, GpsService runs in the foreground, the fixes Robolectric's
 * LocationManager delivers become track points in the track database, and stop ends the recording.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void broadcast(String action) {
        Aplicacion app = Aplicacion.instance;
        assertTrue(waitFor(app::isStarted));
        app.sendBroadcast(new Intent(action).setClass(app, TaskIntentReceiver.class));
        idle();
        awaitWorkers();
    }

    /** The device with its GPS on, and the app once its start-up tasks are done. */
    static LocationManager gps() {
        Aplicacion app = Aplicacion.instance;
        assertTrue(waitFor(app::isStarted));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the recording binds GpsService to stop it
        GpsService service = Robolectric.buildService(GpsService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class), service.onBind(null));
        step = 0;
        return lm;
    }

    static int step;

    /** A fix every 5 s, 30 m further north each time, going on from the last walk. */
    static void walk(LocationManager lm, int fixes) {
        long t0 = System.currentTimeMillis();
        for (int n = 0; n < fixes; n++, step++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(40.0 + step * 0.00027);
            l.setLongitude(-3.7);
            l.setAltitude(600 + step);
            l.setAccuracy(4);
            l.setSpeed(6);
            l.setTime(t0 + step * 5000L);
            shadowOf(lm).simulateLocation(l);
            idle();
        }
    }

    /** Runs the main looper while the app's worker threads work, until the condition holds (30 s at most). */
    static boolean waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** Lets the app's worker threads finish what the last step gave them (broadcasts before the app is up, saves). */
    static void awaitWorkers() {
        try {
            Aplicacion.instance.getWorkerPool().submit(() -> { }).get(10, TimeUnit.SECONDS);
            Thread.sleep(300);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    static int storedPoints(long trackId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(TrackDatabase.getInstance().dbPath, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select count(*) from trackpoints p join segments s on p.trkptseg = s._id where s.segtrack = ?",
                new String[]{String.valueOf(trackId)})) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void broadcastStartRecordsFixesAsTrackPointsAndStopEndsIt() throws Exception {
        LocationManager lm = gps();
        broadcast(TaskIntentReceiver.ACTION_START_RECORD_NEWTRACK);
        Aplicacion app = Aplicacion.instance;
        assertTrue(app.settings.recording);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GpsService.class.getName(), service.getComponent().getClassName());
        GpsService gpsService = Robolectric.buildService(GpsService.class, service).create().startCommand(0, 1).get();
        assertEquals(444, shadowOf(gpsService).getLastForegroundNotificationId());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsService.class), gpsService.onBind(service));
        // the service's alarm ticks every 4 minutes; a tick while the GPS tracks keeps it going
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertEquals("com.obdera.oruxmaps.TIMER", shadowOf(tick.operation).getSavedIntent().getAction());
        assertEquals(240000, tick.interval);
        alarms.fireAlarm(tick);
        idle();
        assertEquals(1, alarms.getScheduledAlarms().size());

        walk(lm, 6);
        TrackLogger tl = TrackLogger.getInstance();
        Track recorded = tl.getCurrentTrack();
        assertEquals(6, recorded.getCurrent().size());
        // the logger saves the track as it records (autosave on a worker thread)
        assertTrue(waitFor(() -> recorded.dbId >= 0));

        broadcast(TaskIntentReceiver.ACTION_STOP_RECORD);
        awaitWorkers();
        assertTrue(!app.settings.recording);
        assertTrue(shadowOf(gpsService).isStoppedBySelf());
        assertTrue(waitFor(() -> storedPoints(recorded.dbId) == 6));
    }
}
