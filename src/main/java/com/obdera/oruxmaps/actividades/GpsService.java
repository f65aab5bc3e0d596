/*
 * Keeps GPS tracking alive as a foreground service, feeding fused-provider fixes to the GpsTracker
 * singleton and holding a partial wake lock so the CPU stays awake. onCreate enters the foreground
 * and subscribes two listeners on the application event bus. onStartCommand refreshes the
 * notification, requests updates when the fused provider is on, takes the wake lock and starts a
 * renewal timer. With the fused provider the timer is a TestJobService job; otherwise it is a
 * repeating 240-second alarm delivered to a dynamically registered receiver. Wake lock state is
 * shared across threads and guarded by lock; onDestroy undoes each step.
 */
package com.obdera.oruxmaps.actividades;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.GpsTracker;
import unnamed.Listener;
import unnamed.LocaleContextWrapper;
import unnamed.LocationEvent;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import unnamed.PositionEvent;
import unnamed.PositionListener;

public class GpsService extends Service {

    /**
     * Handed to every binding client; LocalBinder gives same-process callers the service instance.
     */
    private final IBinder binder = new LocalBinder();
    private Aplicacion app;
    private PendingIntent alarmIntent;
    private PowerManager.WakeLock wakeLock;
    private final Object lock = new Object();
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * Wall-clock time of the last wake lock acquisition; timerListener uses it to throttle
     * renewals to one per 240 seconds.
     */
    private long lastWakeTime;



    /**
     * Renews the wake lock only when the fused provider is on, tracking is active and the lock is
     * old enough; the event argument is ignored, so callers pass null.
     */
    private final Listener timerListener = new Listener() {
        @Override
        public void onEvent(LocationEvent event) {
            long currentTime = System.currentTimeMillis();
            // 240000 ms is 4 minutes, well inside the 960000 ms (16 minute) timeout used in fused
            // mode. For example, a call 250000 ms after the last acquisition renews the lock,
            // while one after 100000 ms does nothing.
            if (app.settings.useFusedProvider && currentTime - lastWakeTime > 240000) {
                if(GpsTracker.getInstance().isTracking())
                    acquireWakeLock();
            }
        }
    };

    /**
     * Restarts fused updates with the interval carried by a PositionEvent, so the tracker can
     * change the update rate while the service runs.
     */
    private final PositionListener locationListener = new PositionListener() {
        @Override
        public void onEvent(PositionEvent event) {
            if (app.settings.useFusedProvider)
                startLocationUpdates(buildLocationRequest(event.interval));
        }
    };

    /**
     * Gets the repeating alarm broadcast: while tracking it runs the renewal check, and once
     * tracking has stopped it tears the alarm and itself down through cancelTimer.
     */
    private final BroadcastReceiver timerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(GpsTracker.getInstance().isTracking())
                timerListener.onEvent(null);
            else
                cancelTimer();
        }
    };


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(base));
    }

    /**
     * Swaps in a fresh wake lock; the new one is acquired before the old one is released, so no
     * lock is ever held, and no gap opens between them.
     */
    private void acquireWakeLock() {
        lastWakeTime = System.currentTimeMillis();
        synchronized (lock) {
            PowerManager.WakeLock oldLocationWakeLocker = wakeLock;
            wakeLock = null;
            // use application context to check if it supports power manger
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // When neither setting is on, the tag ends with the last three digits of the time,
                // 0 to 999; a time ending in 123 gives the tag suffix 123.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        (app.settings.locationWakeLock || app.settings.useFusedProvider) ?
                                "om:LocationManagerService" :
                                "om:wakeLockCPU_" + (int) (lastWakeTime % 1000L));
                // Not reference counted, so a single release drops the lock however many times
                // acquire was called.
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null) {
                // In fused mode the lock expires by itself after 16 minutes unless renewed, so a
                // lost renewal cannot keep the CPU awake forever; otherwise it is held until
                // released.
                if (app.settings.useFusedProvider)
                    wakeLock.acquire(960000L);
                else
                    wakeLock.acquire();
            }
            if (oldLocationWakeLocker != null && oldLocationWakeLocker.isHeld())
                oldLocationWakeLocker.release();
        }
    }

    private void initLocationClient() {
        if (app.isPlayServicesAvailable()) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            // Created only when Play services are available, so locationClient and
            // locationCallback stay null together otherwise.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    // para si se para la aplicación
                    if (!app.isStarted())
                        return;
                    if (app.settings.useFusedProvider) {
                        // Each fix also counts as a timer tick, renewing the wake lock if 240
                        // seconds have passed.
                        timerListener.onEvent(null);
                        Location loc = locationResult.getLastLocation();
                        if (loc != null)
                            GpsTracker.getInstance().onGpsLocation(loc);
                    } else {
                        // The setting can be switched off while updates are running; the first fix
                        // afterwards cancels the request.
                        removeLocationUpdates();
                    }
                }
            };
        }
    }

    /**
     * Clamps the interval to at least one second and allows fixes twice as often: 500 gives 1000
     * and 500, and 5000 gives 5000 and 2500.
     */
    private LocationRequest buildLocationRequest(long time) {
        time = time < 1000 ? 1000L : time;
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(time);
        locationRequest.setFastestInterval(time / 2L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    /**
     * True only when this service class appears among running services and is in the foreground;
     * the scan is over every running service.
     */
    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager == null)
            return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GpsService.class.getName().equals(service.service.getClassName())) {
                if (service.foreground)
                    return true;
            }
        }
        return false;
    }

    /**
     * When recording, the notification gets three actions broadcast to TaskIntentReceiver: stop,
     * new waypoint and new segment. Otherwise it carries only a tracking title. Tapping it opens
     * ActivityMap2.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_02");
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.sym_notification_gps);
        if (app.settings.recording)
        {
            builder.setContentTitle(getText(R.string.gps_logging));
            builder.setTicker(getText(R.string.gps_logging));
            Intent iDeten = new Intent(TaskIntentReceiver.ACTION_STOP_RECORD);
            iDeten.setClass(this, TaskIntentReceiver.class);
            // The three actions share request code 0 but differ by action, so each gets its own
            // PendingIntent rather than overwriting the others.
            PendingIntent piDeten = PendingIntent.getBroadcast(this, 0, iDeten, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, getString(R.string.menu_stop), piDeten);

            Intent iLoc = new Intent(TaskIntentReceiver.ACTION_NEW_WAYPOINT);
            iLoc.setClass(this, TaskIntentReceiver.class);
            PendingIntent piLoc = PendingIntent.getBroadcast(this, 0, iLoc, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, getString(R.string.qa_wpt_create0), piLoc);

            Intent iDivide = new Intent(TaskIntentReceiver.ACTION_START_RECORD_NEWSEGMENT);
            iDivide.setClass(this, TaskIntentReceiver.class);
            PendingIntent piSeg = PendingIntent.getBroadcast(this, 0, iDivide, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, getString(R.string.qa_new_lap0), piSeg);
        } else {
            String s = getString(R.string.msg_tracking);
            // Substitutes the app_name resource for the literal name inside the tracking text when
            // the two differ.
            if (getString(R.string.app_name).compareTo("OruxMaps") != 0)
                s = s.replace("OruxMaps", getString(R.string.app_name));
            builder.setContentTitle(s);
            builder.setTicker(s);
        }
        builder.setContentText(getText(R.string.msg_tracking2));
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(Notification.PRIORITY_MAX);
        // 1 is the public visibility level, so the notification shows in full on the lock screen.
        builder.setVisibility(1);
        builder.setWhen(System.currentTimeMillis());
        if (app.settings.appLed)
            builder.setLights(0xFFE5B6BE, 300, 5000);
        return builder.setContentIntent(
                PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, ActivityMap2.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
        ).build();
    }


    private void releaseWakeLock() {
        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        }
    }

    /**
     * Public hook for other components: while tracking it renews the wake lock if due and
     * schedules the job again.
     */
    public void triggerTimer() {
        if(GpsTracker.getInstance().isTracking()) {
            timerListener.onEvent(null);
            TestJobService.scheduleJob(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // app must be set before buildNotification, which reads its settings.
        app = Aplicacion.instance;
        // From Android Q the location service type is passed so the foreground service may use
        // location; failures to start the foreground are swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(444, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } catch (Exception e) {
            }
        } else
            try {
                startForeground(444, buildNotification());
            } catch (Exception e) {
            }
        // Registered here and removed in onDestroy.
        app.eventBus.register(PositionEvent.TYPE, locationListener);
        app.eventBus.register(LocationEvent.TYPE, timerListener);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Se llama al destruir la clase
        super.onDestroy();
        app.eventBus.unregister(LocationEvent.TYPE, timerListener);
        app.eventBus.unregister(PositionEvent.TYPE, locationListener);
        stopForeground(true);
        removeLocationUpdates();
        releaseWakeLock();
        cancelTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A service not yet in the foreground is promoted; otherwise the same id 444 is reposted
        // so the current notification is replaced with fresh recording state.
        if (!isServiceRunning(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    startForeground(444, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } catch (Exception e) {
                }
            } else
                try {
                    startForeground(444, buildNotification());
                } catch (Exception e) {
                }
        } else {
            NotificationManagerCompat manager2 = NotificationManagerCompat.from(this);
            try {
                manager2.notify(444, buildNotification());
            } catch (SecurityException se) {
            }
        }

        if (app.settings.useFusedProvider) {
            long minTime = 1000L;
            // A START_STICKY restart after the system killed the service delivers a null intent,
            // so minTime falls back to one second.
            if (intent != null) {
                minTime = intent.getLongExtra("minTime", 1000L);
            }
            startLocationUpdates(buildLocationRequest(minTime));
        }
        // The wake lock and timer start on every start command, not only on the first, so repeated
        // starts refresh both.
        acquireWakeLock();
        startTimer();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    private void cancelTimer() {
        if (app.settings.useFusedProvider)
            TestJobService.cancelJob();
        // alarmIntent is non-null only after startTimer registered timerReceiver, so it tells
        // whether the receiver may be unregistered; clearing it stops a second unregister, which
        // would throw.
        if (alarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
                alarmManager.cancel(alarmIntent);
            unregisterReceiver(timerReceiver);
            alarmIntent = null;
        }
    }

    private void startLocationUpdates(LocationRequest locationRequest) {
        if (locationClient == null) {
            initLocationClient();
        }
        // Any earlier request is dropped first, so at most one request is active with this
        // callback.
        removeLocationUpdates();

        // No updates are requested while updates are disabled or an enabled alternative source is
        // active; the previous request stays removed.
        if (app.settings.locationUpdatesDisabled || (app.settings.altSourceEnabled && app.settings.altSourceActive))
            return;

        if (locationClient != null) {
            try {
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            } catch (SecurityException unlikely) {
            }
        }
    }

    private void removeLocationUpdates() {
        if (locationClient != null) {
            try {
                locationClient.removeLocationUpdates(locationCallback);
            } catch (SecurityException unlikely) {
            }
        }
    }

    private void startTimer() {
        if (app.settings.useFusedProvider) {
            cancelTimer();
            TestJobService.scheduleJob(this);
        } else {
            cancelTimer();
            // On Tiramisu and later the receiver is not exported, so only this app's own broadcast
            // reaches it.
            IntentFilter intentFilter = new IntentFilter("com.obdera.oruxmaps.TIMER");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(timerReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(timerReceiver, intentFilter);
            // FLAG_CANCEL_CURRENT replaces any alarm PendingIntent left over from an earlier
            // start.
            alarmIntent = PendingIntent.getBroadcast(this, 1001, new Intent("com.obdera.oruxmaps.TIMER"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null)
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 240000, 240000, alarmIntent);
        }
    }

    /**
     * Works only for clients in the same process, since getService returns the object itself.
     */
    public class LocalBinder extends Binder {
        public GpsService getService() {
            return GpsService.this;
        }
    }


}
