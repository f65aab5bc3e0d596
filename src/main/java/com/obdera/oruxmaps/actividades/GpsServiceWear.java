/*
 * Streams location fixes from the fused provider to paired wearable nodes as compact binary
 * messages while a client is bound. onBind does the starting: it promotes the service to the
 * foreground, takes a wake lock and requests updates at the interval passed in the binding intent.
 * Each fix goes through the callback to sendLocationStatus. That method may correct altitude with
 * the geoid model, packs six floats and broadcasts them through WearMessenger. onDestroy leaves
 * the foreground, stops updates and releases the lock.
 */
package com.obdera.oruxmaps.actividades;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.nio.ByteBuffer;

import unnamed.AltitudeCorrector;
import unnamed.LocaleContextWrapper;
import unnamed.NotificationChannels;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import unnamed.ProfileUtils;
import unnamed.WearMessenger;

public class GpsServiceWear extends Service {

    private Aplicacion app;
    private final IBinder binder = new WearBinder();
    private PowerManager.WakeLock wakeLock;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private final Object lock = new Object();
    /**
     * Gives the geoid correction per position; used only when nmeaEnabled is true.
     */
    private final AltitudeCorrector geoid = new AltitudeCorrector();
    /**
     * Read once in onCreate from the active profile; changing the preference takes effect only
     * when the service is created again.
     */
    private boolean nmeaEnabled;

    /**
     * Holds no methods; binding serves to start and keep the service running rather than to expose
     * it.
     */
    public class WearBinder extends Binder {

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(base));
    }


    /**
     * Same swap as the phone service: the new lock is taken before the old is released. Here the
     * tag is always fixed, and the 16-minute timeout still applies in fused mode.
     */
    private void acquireWakeLock() {
        synchronized (lock) {
            PowerManager.WakeLock oldLocationWakeLocker = wakeLock;
            wakeLock = null;
            // use application context to check if it supports power manger
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "om:LocationManagerService");
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null) {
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
            // Each non-null last fix is forwarded to the wearables; fixes arriving after the
            // application has stopped are dropped.
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    if (!app.isStarted())
                        return; //para si se para la aplicación
                    Location loc = locationResult.getLastLocation();
                    if (loc != null)
                        sendLocationStatus(loc);
                }
            };

        }
    }

    /**
     * Clamps the interval to at least one second and halves it for the fastest rate: 200 gives
     * 1000 and 500.
     */
    private LocationRequest buildLocationRequest(long time) {
        time = time < 1000 ? 1000L: time;
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(time);
        locationRequest.setFastestInterval(time / 2L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    /**
     * True only for this class running in the foreground, which decides whether onBind starts the
     * foreground or just reposts the notification.
     */
    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(manager == null)
            return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GpsServiceWear.class.getName().equals(service.service.getClassName())) {
                if (service.foreground)
                    return true;
            }
        }
        return false;
    }

    /**
     * Builds the tracking notification on channel_05 and, on Android O and later, creates that
     * channel with no sound. The builder only records the channel id, so building first and
     * creating the channel after is enough, as long as it exists before the post.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_05");
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.sym_notification_gps);
        String s = getString(R.string.msg_tracking);
        if (getString(R.string.app_name).compareTo("OruxMaps") != 0)
            s = s.replace("OruxMaps", getString(R.string.app_name));
        builder.setContentTitle(s);
        builder.setTicker(s);
        builder.setContentText(getText(R.string.msg_tracking2));
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setVisibility(1);
        builder.setWhen(System.currentTimeMillis());
        if (app.settings.appLed)
            builder.setLights(0xFFE5B6BE, 300, 5000);
        Notification notification = builder.setContentIntent(
                PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, ActivityMap2.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
        ).build();

        // Creating a channel whose id already exists is allowed and only updates its name and
        // description, so repeat calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.ensureCreated();
            NotificationChannel notificationChannel =
                    new NotificationChannel("channel_05", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                notificationChannel.setDescription(getString(R.string.msg_tracking2));
                notificationChannel.setSound(null, null);
                manager.createNotificationChannel(notificationChannel);
            }
        }


        return notification;
    }

    private void releaseWakeLock() {
        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        }
    }

    // 24 bytes: latitude, longitude, altitude, accuracy, bearing and speed as floats
    private void sendLocationStatus(Location loc) {
        // Adds the geoid correction in place, so the Location passed in keeps the changed
        // altitude.
        if(loc.hasAltitude() && nmeaEnabled) {
            double correction = geoid.getCorrection(loc.getLatitude(), loc.getLongitude());
            loc.setAltitude(loc.getAltitude() + correction);
        }
        // Doubles narrow to floats; the six values sit at offsets 0, 4, 8, 12, 16 and 20 in the
        // default big-endian order, filling exactly 24 bytes.
        byte[] mensaje = ByteBuffer.allocate(24).putFloat(0, (float) loc.getLatitude()).array();
        ByteBuffer.wrap(mensaje).putFloat(4, (float) loc.getLongitude());
        ByteBuffer.wrap(mensaje).putFloat(8, (float) loc.getAltitude());
        ByteBuffer.wrap(mensaje).putFloat(12, loc.getAccuracy());
        ByteBuffer.wrap(mensaje).putFloat(16, loc.getBearing());
        ByteBuffer.wrap(mensaje).putFloat(20, loc.getSpeed());
        sendMessage("/oruxmaps-status2", mensaje);
    }

    /**
     * Single point where outgoing messages go out, so every payload uses the same broadcast.
     */
    private void sendMessage(String path, byte[] data) {
        WearMessenger.broadcastMessage(path, data);
    }

    /**
     * Binding, not starting, drives this service: each bind promotes or refreshes the
     * notification, renews the wake lock and restarts updates with the intent's interval.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (!isServiceRunning(this))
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
        else {
            NotificationManagerCompat manager2 = NotificationManagerCompat.from(this);
            manager2.notify(444, buildNotification());
        }

        // Defaults to one second when the intent or its minTime extra is missing.
        long minTime = 1000L;
        if (intent != null) {
            minTime = intent.getLongExtra("minTime", 1000L);
        }
        // The wake lock is taken before requesting updates, so a failed request can release it in
        // the catch below.
        acquireWakeLock();
        startLocationUpdates(buildLocationRequest(minTime));
        return binder;
    }

    @Override
    public void onCreate() {
        app = Aplicacion.instance;
        super.onCreate();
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
        // The profile's gps_nmea flag turns altitude correction on and defaults to true when
        // unset.
        nmeaEnabled = ProfileUtils.getProfilePrefs(app.settings.profileName).getBoolean("gps_nmea", true);
    }

    @Override
    public void onDestroy() {
        // Se llama al destruir la clase
        super.onDestroy();
        // Leaving the foreground also removes the notification; stopping updates and releasing the
        // lock keep the device from staying awake after the last unbind.
        stopForeground(true);
        removeLocationUpdates();
        releaseWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY only asks for a restart; no work starts here, so a restart does nothing
        // until a client binds.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }


    /**
     * Lazily creates the client; with Play services unavailable it stays null and no request is
     * made, yet the wake lock taken by onBind remains held.
     */
    private void startLocationUpdates(LocationRequest locationRequest) {
        if (locationClient == null) {
            initLocationClient();
        }
        removeLocationUpdates();

        if (app.settings.locationUpdatesDisabled)
            return;

        if (locationClient != null) {
            try {
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            } catch (SecurityException unlikely) {
                // Without location permission the service gives up its wake lock and foreground
                // state, since no fixes will arrive.
                releaseWakeLock();
                stopForeground(true);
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

    
}
