/*
 * Foreground service that feeds positions into a mock location provider, either by replaying a
 * stored track or by mirroring the app's live location events. onStartCommand picks the mode. With
 * a track id or path, it loads the track on a worker thread; tickRunnable on the main-thread
 * handler then calls advancePosition, which emits one point per tick and re-posts itself with a
 * delay scaled by speedFactor. Without a track, it registers locationListener on the event bus.
 * While started, it holds a partial wake lock and a repeating alarm or job, and onDestroy releases
 * them.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AltitudeCorrector;
import androidx.core.content.ContextCompat;
import unnamed.GeoMath;
import unnamed.GpsTracker;
import unnamed.Listener;
import unnamed.LocaleContextWrapper;
import unnamed.LocationEvent;
import unnamed.MockLocationProvider;
import unnamed.NotificationChannels;
import androidx.core.app.NotificationManagerCompat;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackImport;
import unnamed.TrackPath;
import unnamed.TrackPoint2;
import androidx.core.app.NotificationCompat;

public class MockGpsService extends Service {

    /**
     * Returned from onBind, so bound clients in the same process call the service's methods
     * directly.
     */
    public final IBinder binder = new LocalBinder();
    public Aplicacion app;
    public MockLocationProvider mockProvider;
    /**
     * Its correction is subtracted from each replayed altitude in advancePosition.
     */
    public final AltitudeCorrector elevationProvider = new AltitudeCorrector();
    public PendingIntent alarmIntent;
    public PowerManager.WakeLock wakeLock;
    /**
     * Guards wakeLock in acquireWakeLock and releaseWakeLock.
     */
    public final Object lock = new Object();
    public boolean destroyed;
    public boolean running;
    /**
     * Divides the recorded time between replayed points; decreaseSpeed stops at 1 and
     * increaseSpeed has no upper limit.
     */
    public int speedFactor = 1;
    /**
     * When true, every tick waits cetDelay divided by speedFactor instead of the recorded time
     * gap.
     */
    public boolean useCet;
    public long cetDelay = 1000;
    /**
     * Created with the service on the main thread, so tickRunnable runs there even when posted
     * from the worker that loads a track.
     */
    public final Handler handler = new Handler();
    public Track currentTrack;
    /**
     * Replay cursor: the current segment of currentTrack and the next point within it. Both reset
     * to 0 when a track loads.
     */
    public int segmentIndex;
    public int pointIndex;

    public class LocalBinder extends Binder {
        public MockGpsService getService() {
            return MockGpsService.this;
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(base));
    }

    public void increaseSpeed() {
        speedFactor++;
    }

    public void decreaseSpeed() {
        if (speedFactor > 1) {
            speedFactor--;
        }
    }

    public int getSpeedFactor() {
        return speedFactor;
    }

    public boolean isRunning() {
        return running;
    }

    public final void loadTrack(final long trackId, final String trackPath) {
        Track track = null;
        // A non-negative id loads the track from the database. Otherwise the file at trackPath is
        // imported and only its first track is used; an empty file leaves the previous state as it
        // was.
        if (trackId >= 0) {
            track = TrackDbOps.loadTrack(trackId, true, false, false);
        } else {
            final ArrayList<Track> tracks = TrackImport.loadTrackFile(trackPath, null);
            if (tracks.isEmpty() == false) {
                track = tracks.get(0);
            }
        }

        if (track != null) {
            TrackImport.closeTrack(track);
            segmentIndex = 0;
            pointIndex = 0;
            // everything fine
            currentTrack = track;
            // Starts the replay; the post lands on the main-thread handler even though this method
            // runs on a worker.
            handler.post(tickRunnable);
        }
    }

    public final void loadTrackAsync(final long trackId, final String trackPath) {
        // Needs either a database id or a file path; with neither, nothing changes.
        if (trackId < 0 && trackPath == null) {
            return;
        }
        // Stops the current replay from advancing before the new track replaces it.
        handler.removeCallbacks(tickRunnable);
        app.getWorkerPool().execute(() -> loadTrack(trackId, trackPath));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        destroyed = false;
        app = Aplicacion.instance;
        mockProvider = new MockLocationProvider();
        try {
            // From API 29 the location service type is declared. A failure to enter the foreground
            // is swallowed, so creation still completes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(443, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(443, buildNotification());
            }
        } catch (Exception e) {
        }

        super.onCreate();
        Log.d("mock-->", "created");
    }

    @Override
    public void onDestroy() {
        Log.d("mock-->", "destroyed");
        // Set first so a tick already queued returns without emitting. The steps below undo the
        // listener, ticks, notification, test providers, wake lock and timer.
        destroyed = true;
        Aplicacion.instance.eventBus.unregister(LocationEvent.TYPE, locationListener);
        handler.removeCallbacks(tickRunnable);
        super.onDestroy();
        stopForeground(true);
        mockProvider.removeTestProviders();
        releaseWakeLock();
        cancelTimer();
    }

    /**
     * True only when the running-services list has this class running in the foreground.
     */
    public final boolean isServiceForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (MockGpsService.class.getName().equals(service.service.getClassName()) && service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Enters the foreground if not there yet; otherwise refreshes the notification, but only
        // when POST_NOTIFICATIONS is granted.
        if (!isServiceForeground(this)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(443, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(443, buildNotification());
                }
            } catch (Exception e) {
            }
        } else {
            NotificationManagerCompat mNotificationManager2 = NotificationManagerCompat.from(this);
            int per = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (per == PackageManager.PERMISSION_GRANTED) mNotificationManager2.notify(443, buildNotification());
        }

        // The mode is chosen only while no track is loaded. A START_STICKY restart arrives with a
        // null intent, which takes the listener branch.
        if (currentTrack == null) {
            final String trackPath = intent != null ? intent.getStringExtra("trackpath") : null;
            final long trackId = intent != null ? intent.getLongExtra("trackid", -1) : -1;
            if (trackId != -1 || trackPath != null) {
                // The intent is non-null here because trackId or trackPath came from it.
                speedFactor = intent.getIntExtra("speed", 1);
                useCet = intent.getBooleanExtra("iscet", false);
                // Defaults: speed 1, fixed delay off, 1000 ms.
                cetDelay = intent.getLongExtra("cet", 1000);
                loadTrackAsync(trackId, trackPath);
            } else {
                Aplicacion.instance.eventBus.register(LocationEvent.TYPE, locationListener);
            }
        }
        Log.d("mock-->", "start command");
        acquireWakeLock();
        // Both are refreshed on every start command. scheduleTimer cancels the previous timer
        // first, so the receiver is registered at most once.
        scheduleTimer();
        return START_STICKY;
    }

    public void toggleRunning() {
        running = !running;
        if (running) {
            handler.removeCallbacks(tickRunnable);
        } else {
            handler.post(tickRunnable);
        }
    }

    public final Runnable tickRunnable = () -> advancePosition();

    /**
     * Fired by the repeating alarm; once GpsTracker is no longer tracking, it cancels the alarm
     * and unregisters itself.
     */
    public final BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (GpsTracker.getInstance().isTracking() == false) {
                cancelTimer();
            }
        }
    };

    public final Listener locationListener = (locationEvent) -> {
        onLocation(locationEvent);
    };

    public final void acquireWakeLock() {

        // The non-alternate tag ends with now % 1000, so a start at a time ending in 1234 ms uses
        // wakeLockCPU_2234.
        final long now = System.currentTimeMillis();
        PowerManager.WakeLock oldLock;
        synchronized (lock) {
            oldLock = wakeLock;
            wakeLock = null;
            final PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                String tag = (app.settings.altWakeLockTag || app.settings.useJobService) ?
                        "LocationManagerService2" : "wakeLockCPU_2" + ((int) (now % 1000));
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                // Not reference-counted, so a single release frees it.
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null) {
                if (app.settings.useJobService) {
                    //limit wakeloacks to 16 minutes
                    wakeLock.acquire(960000);
                } else {
                    wakeLock.acquire();
                }
            }
            // The old lock is released only after the new one is held, so there is no gap without
            // a held lock.
            if (oldLock != null && oldLock.isHeld()) {
                oldLock.release();
            }
        }
    }

    public final Notification buildNotification() {
        // The channel with this id is created further down on API 26 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel_07");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(R.drawable.botones_gpsmock_on);
        notificationBuilder.setContentTitle(getText(R.string.msg_mock));
        notificationBuilder.setTicker(getText(R.string.msg_mock2));
        // Stop and pause both use request code 0, but their different actions keep the two
        // PendingIntents apart.
        Intent stopIntent = new Intent(TaskIntentReceiver.ACTION_STOP_MOCK);
        stopIntent.setClass(this, TaskIntentReceiver.class);
        PendingIntent pendingStopIntent = PendingIntent.getBroadcast(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(0, getString(R.string.menu_stop), pendingStopIntent);
        Intent pauseIntent = new Intent(TaskIntentReceiver.ACTION_PAUSE_MOCK);
        pauseIntent.setClass(this, TaskIntentReceiver.class);
        PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(this, 0, pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.addAction(0, getString(R.string.qa_trk_pause), pendingPauseIntent);

        notificationBuilder.setContentText(getText(R.string.msg_mock2));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setShowWhen(true);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setPriority(2);
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        notificationBuilder.setWhen(System.currentTimeMillis());
        if (app.settings.appLed) {
            notificationBuilder.setLights(Color.argb(0xff, 0xE5, 0xB6, 0xBE), 300, 5000);
        }
        // Tapping the notification opens ActivityMap2.
        Intent intenttl = new Intent(this, ActivityMap2.class);
        PendingIntent pendingIntentTL = PendingIntent.getActivity(this, 0, intenttl,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntentTL);
        final Notification notification = notificationBuilder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.ensureCreated();
            NotificationChannel notificationChannel = new NotificationChannel("channel_07", this.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(this.getString(R.string.msg_mock));
            notificationChannel.setSound(null, null);
            NotificationManager mNotificationManager = (NotificationManager) Aplicacion.instance
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return notification;

    }

    public final void cancelTimer() {
        // With the job service, the scheduled job is cancelled. Otherwise a non-null alarmIntent
        // marks that the alarm and timerReceiver are active, so they are undone once and the field
        // is cleared.
        if (app.settings.useJobService) {
            TestJobService.cancelJob();
        } else {
            if (alarmIntent != null) {
                final AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(
                        Context.ALARM_SERVICE);
                if (alarm != null) {
                    alarm.cancel(alarmIntent);
                }
                unregisterReceiver(timerReceiver);
                alarmIntent = null;
            }
        }
    }

    public final void scheduleTimer() {
        if (app.settings.useJobService) {
            TestJobService.cancelJob();
            TestJobService.scheduleJob(this);
        } else {
            cancelTimer();
            final IntentFilter intentFilter = new IntentFilter(
                    "com.obdera.oruxmaps.TIMER2");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(timerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(timerReceiver, intentFilter);
            }
            alarmIntent = PendingIntent.getBroadcast(this, 1001,
                    new Intent("com.obdera.oruxmaps.TIMER2"), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(
                    Context.ALARM_SERVICE);
            if (alarm != null) {
                // The first broadcast comes 240000 ms from now and then every 240000 ms (four
                // minutes), waking the device each time.
                alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 240000, 240000,
                        alarmIntent);
            }
        }
    }


    /**
     * Copies each live location into the mock provider with all its fields unchanged.
     */
    public final void onLocation(final LocationEvent locationEvent) {
        mockProvider.setMockLocation(locationEvent.location.getLatitude(),
                locationEvent.location.getLongitude(),
                locationEvent.location.getAltitude(),
                locationEvent.location.getTime(),
                locationEvent.location.getSpeed(),
                locationEvent.location.getBearing(),
                locationEvent.location.getAccuracy());
    }

    public final void releaseWakeLock() {
        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Emits the point at pointIndex of the current segment and re-posts itself. It stops
     * re-posting when the app is not running, the service is destroyed, no track is loaded, or
     * every segment has been passed.
     */
    public final void advancePosition() {

        final Track t = currentTrack;
        if (app.settings.appRunning && !destroyed && t != null) {
            final List<TrackPath> paths = t.getSegments();
            if (segmentIndex < paths.size()) {
                final TrackPath trackPath = paths.get(segmentIndex);
                long delayTime = 0;
                try {
                    final List<TrackPoint2> points = trackPath.readPoints();
                    final int size = points.size();
                    if (pointIndex < size) {

                        long delayBetwwenPoints = 0;
                        final TrackPoint2 sourceLocation = points.get(pointIndex);
                        pointIndex++;
                        float speed = 0f;
                        float bearing = 0f;
                        // When a following point exists, speed is distance per second from the gap
                        // in ms, and the delay is that gap divided by speedFactor. For example,
                        // points 10000 ms apart at speedFactor 4 wait 2500 ms; at speedFactor 200
                        // the 50 ms result is raised to 100.
                        if (pointIndex < size) {
                            final TrackPoint2 targetLocation = points.get(pointIndex);
                            long timeDiff = (targetLocation.time - sourceLocation.time);
                            if (timeDiff > 0) {
                                speed = (float) (1000.0 * GeoMath.haversineDistance(sourceLocation.latitude, sourceLocation.longitude, targetLocation.latitude, targetLocation.longitude) / timeDiff);
                            } else {
                                // Equal or reversed timestamps give a fixed speed of 5.
                                speed = 5.0f;
                            }
                            bearing = (float) GeoMath.bearing(sourceLocation.latitude,
                                    sourceLocation.longitude, targetLocation.latitude,
                                    targetLocation.longitude);
                            delayBetwwenPoints = timeDiff / speedFactor;
                            delayTime = delayBetwwenPoints < 100 ? 100 : delayBetwwenPoints;
                        }

                        // The last point of a segment goes out with speed and bearing 0. Accuracy
                        // is always 2, and altitude is reduced by the elevationProvider
                        // correction.
                        mockProvider.setMockLocation(sourceLocation.latitude,
                                sourceLocation.longitude,
                                sourceLocation.altitude - elevationProvider.getCorrection(sourceLocation.latitude, sourceLocation.longitude),
                                sourceLocation.time, speed, bearing,
                                2);
                    } else {
                        // Past the last point, the cursor moves to the start of the next segment,
                        // which is read on the following tick.
                        pointIndex = 0;
                        segmentIndex++;
                    }
                } finally {
                    // Released on every exit, including an exception from readPoints.
                    trackPath.releaseReadLock();
                }
                if (useCet) {
                    // With useCet the recorded gap is ignored: cetDelay 1000 at speedFactor 2
                    // gives 500 ms.
                    delayTime = cetDelay / speedFactor;
                }
                // Every re-post waits at least 100 ms, including the segment-switch ticks whose
                // delay stays 0.
                handler.postDelayed(tickRunnable, delayTime < 100 ? 100 : delayTime);
            }
        }
    }
}
