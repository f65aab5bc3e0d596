/*
 * Picks one location source per start call (a shared NMEA receiver when the settings mark it in
 * use and connected, an external device through GpsStreamManager, or the system GPS provider) and
 * feeds fixes into lastLocation, the precision readout and the external LocationListener. System
 * provider fixes arrive through gpsListener and device fixes through nmeaSource. At start, a
 * recent last-known GPS fix or a one-shot network fix seeds lastLocation. Satellite counts come
 * from the GNSS callback or from parsed fixes. stop tears down whichever source start chose, and
 * setCallback turns raw NMEA parsing on or off for the active source.
 */
package unnamed;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;

import com.github.petr_s.nmea.MyLocation;
import com.github.petr_s.nmea.b;
import com.github.petr_s.nmea.c;
import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

/**
 * Location tracker fed by the system GPS provider, an external device or a shared receiver.
 * Publishes the precision readout and forwards fixes to an external {@link LocationListener}.
 */
public class GpsTracker {

    // -------------------------------------------------------------------------
    // Singleton
    // -------------------------------------------------------------------------

    public static abstract class Holder {
        /**
         * Created when Holder is first initialised, on the first getInstance call; the constructor
         * reads Aplicacion.instance, so that object must already be set by then.
         */
        public static final GpsTracker INSTANCE = new GpsTracker();

        public static GpsTracker getInstance() {
            return INSTANCE;
        }
    }

    public static GpsTracker getInstance() {
        return Holder.getInstance();
    }

    // -------------------------------------------------------------------------
    // Callback interface
    // -------------------------------------------------------------------------

    /**
     * Listener for the events of the NMEA parser.
     */
    public interface GpsListener {
        void onLocation(MyLocation location);

        /**
         * Receives the satellite list and dilution values exactly as nmeaSource gets them, and
         * only while a callback is registered.
         */
        void onSatellites(List<Satellite> list, float hdop, float vdop,
                         float pdop, c.c_2 type, int satellites);

        void onNmea(String nmea);
    }

    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    public final InfoPanel.DashboardValue status = new InfoPanel.DashboardValue(InfoPanel.DashboardField.PRECISION);

    /**
     * Receives parser output from the location-manager NMEA path and from GpsStreamManager, which
     * is built with this object. While a callback is registered, fixes go only to the callback,
     * and the readout and external listener are skipped.
     */
    public final com.github.petr_s.nmea.a nmeaSource = new b() {
        // Time of the last fix forwarded to the external listener; fixes within minTime of it are
        // dropped, and it advances only when a listener actually received a fix.
        public long lastSatelliteUpdate;

        @Override
        public void c(String sentence) {
            // Copied to a local so a setCallback(null) between the check and the call cannot cause
            // a null dereference.
            GpsListener cb = callback;
            if (cb != null) {
                cb.onNmea(sentence);
            }
        }

        @Override
        public void b(MyLocation location) {
            // Time is corrected before either branch, so the callback and the external listener
            // both see the adjusted time.
            syncTime(location);
            GpsListener cb = callback;
            if (cb != null) {
                cb.onLocation(location);
            } else if (location.e()) {
                // The satellite count is updated before the throttle, so it changes even for fixes
                // that are then dropped.
                setSatelliteCount(location.d());
                long now = System.currentTimeMillis();
                // Example with minTime 1000: a fix forwarded at 5000 ms, one at 5400 is dropped
                // and lastLocation keeps the older fix, one at 6000 is forwarded again.
                if (now - lastSatelliteUpdate < minTime) return;
                lastLocation = location;
                updateAccuracyText();
                LocationListener ext = externalListener;
                if (ext != null) {
                    ext.onLocationChanged(location);
                    lastSatelliteUpdate = now;
                }
            }
        }

        @Override
        public void a(List list, float hdop, float vdop, float pdop, c.c_2 type, int satellites) {
            GpsListener cb = callback;
            if (cb != null) {
                cb.onSatellites(list, hdop, vdop, pdop, type, satellites);
            }
        }
    };

    public final Aplicacion app;

    /**
     * True between start and stop; onGpsLocation ignores fixes while it is false.
     */
    public boolean tracking;

    /**
     * Source chosen by the last start; stop reads it to decide what to tear down, and setCallback
     * to decide whether location-manager NMEA is used.
     */
    public boolean externalSource;

    public final InfoPanel displayState;

    /**
     * Most recent accepted fix; stop sets it to null, after which a network fix, onGpsLocation or
     * start's last-known check seeds it again.
     */
    public Location lastLocation;

    public final LocationManager locationManager;

    /**
     * Created on the first system-GPS start, then reused and registered again on each later one.
     */
    public GnssStatus.Callback gnssCallback;

    /**
     * Minimum milliseconds between forwarded device fixes; also passed to the provider request and
     * the device connection on each start.
     */
    public long minTime;

    /**
     * Receives corrected fixes; assigned near the end of start and cleared by stop.
     */
    public LocationListener externalListener;

    /** The active callback for structured events. May be null. */
    public GpsListener callback;

    /**
     * Threshold above which the accuracy text turns red.
     */
    public double accuracyLimit;

    /**
     * NtripClient started on system-GPS starts when isNtripEnabled is true; a previous one is
     * stopped before it is replaced, and stop stops it.
     */
    public NtripClient recorder;

    /**
     * Manager of the external device source.
     */
    public GpsStreamManager ntripManager;

    /**
     * Copied from the noIntGps setting on each start; while that setting is true, the system GPS
     * provider is not requested.
     */
    public boolean offlineMode;

    /**
     * Receives a LocationEvent for each seeding fix.
     */
    public final EventBus bus;

    /**
     * Parser of the NMEA sentences received from the location manager.
     */
    public c nmeaParser;

    /**
     * Passes the NMEA sentences of the location manager to {@link #nmeaParser}.
     */
    public OnNmeaMessageListener nmeaListener;

    // -------------------------------------------------------------------------
    // Construction
    // -------------------------------------------------------------------------

    public GpsTracker() {
        bus = Aplicacion.instance.eventBus;
        displayState = Aplicacion.instance.messenger;

        app = Aplicacion.instance;
        // The LocationManager is looked up once and kept for the tracker's lifetime.
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    // -------------------------------------------------------------------------
    // Time synchronisation
    // -------------------------------------------------------------------------

    /**
     * Replaces the time of the location with the current system time when the settings ask for it.
     *
     * @param location the location to adjust
     */
    public final void syncTime(Location location) {
        if (app.settings.useSystemTime) {
            location.setTime(System.currentTimeMillis());
        }
    }

    // -------------------------------------------------------------------------
    // NMEA management
    // -------------------------------------------------------------------------

    /**
     * Starts the NMEA parser if not already running.
     */
    public final void startNmea() {
        // Parser and listener are created once and kept after stopNmea, so a restart reuses the
        // same parser instance.
        if (nmeaListener == null) {
            nmeaParser = new c(nmeaSource);
            nmeaListener = (nmea, timestamp) -> GpsTracker.this.onNmeaSentence(nmea, timestamp);
        }
        nmeaParser.q(true);
        // Registered on every call; stopNmea removes it.
        locationManager.addNmeaListener(nmeaListener);
    }

    /**
     * Stops the NMEA parser.
     */
    public final void stopNmea() {
        // Errors on removal are swallowed; the listener field stays set so startNmea can register
        // it again later.
        if (nmeaListener != null) {
            try {
                locationManager.removeNmeaListener(nmeaListener);
            } catch (Exception ignored) {
            }
        }
    }

    // -------------------------------------------------------------------------
    // public API
    // -------------------------------------------------------------------------

    /**
     * Registers a structured-event callback and starts or stops NMEA parsing accordingly.
     */
    public void setCallback(GpsListener callback) {
        this.callback = callback;
        // Location-manager NMEA is used only for system sources; with an external source the
        // device stream already feeds nmeaSource, and only its flag is switched below.
        if (app.settings.useNmea && !externalSource) {
            if (callback != null) startNmea();
            else stopNmea();
        }

        // Both flags follow whether a callback exists, for whichever of these objects has been
        // created.
        if (nmeaParser != null) nmeaParser.q(callback != null);
        if (ntripManager != null) ntripManager.setNmeaFlag(callback != null);
    }

    /**
     * Handles a location received while tracking: fixes with speed go through the GPS listener,
     * others are only used while there is no location yet.
     */
    public void onGpsLocation(Location location) {
        // Fixes arriving after stop are ignored.
        if (!tracking) return;
        // Fixes with speed take gpsListener's full path, including time correction and forwarding.
        // Fixes without speed only seed lastLocation when none exists and are posted to the bus
        // without time correction.
        if (location.hasSpeed()) {
            gpsListener.onLocationChanged(location);
        } else if (lastLocation == null) {
            lastLocation = location;
            updateAccuracyText();
            bus.post(new LocationEvent(location, 0, 0, 0));
        }
    }

    /**
     * Returns true if NTRIP of type 1 is enabled in the profile preferences.
     */
    public boolean isNtripEnabled() {
        // The current profile's preferences are read on every call.
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(
                Aplicacion.instance.settings.profileName);
        if (!prefs.getBoolean("ntrip_use", false)) return false;
        // Needs ntrip_use true and ntrip_typ equal to 1; any other type, or a missing key
        // (defaulting to 0), gives false.
        return PreferenceUtils.getInt(prefs, "ntrip_typ", 0) == 1;
    }

    /**
     * Returns the current location, else optionally the last known GPS or network location.
     */
    public Location getBestLastLocation(boolean useSystemProviders) {
        // The tracked fix wins even when useSystemProviders is true.
        if (lastLocation != null) return lastLocation;
        Location result = null;
        if (useSystemProviders) {
            LocationManager lm = (LocationManager)
                    Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                // Any exception leaves result null, so callers must handle a null return.
                try {
                    result = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (Exception ignored) {
                }
            }
            // The network provider is tried only when the GPS provider gave nothing.
            if (result == null && lm != null) {
                try {
                    result = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    public int checkBluetoothPermission() {
        // On API 31 and later both the scan and connect permissions are needed;
        // checkSelfPermission returns 0 for a granted permission, so any other value for either
        // one yields 3 without asking the adapter.
        if (Build.VERSION.SDK_INT >= 31 && (ContextCompat.checkSelfPermission(Aplicacion.instance,
                "android.permission.BLUETOOTH_SCAN") != 0
                || ContextCompat.checkSelfPermission(Aplicacion.instance,
                "android.permission.BLUETOOTH_CONNECT") != 0)) {
            return 3;
        }
        return BluetoothConnectionState.getAdapterState();
    }

    public boolean isOffline() {
        return offlineMode;
    }

    public boolean isProviderEnabled(String provider) {
        try {
            // Errors from the location manager are reported as a disabled provider.
            return locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isTracking() {
        return tracking;
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    /**
     * Passes an NMEA sentence of the location manager to the parser.
     */
    public final void onNmeaSentence(String nmea, long timestamp) {
        // Sentences are trimmed first; nmeaParser is set by startNmea before this listener is
        // registered.
        nmeaParser.o(nmea.trim());
    }

    /**
     * Updates the satellite count in the status display.
     */
    public void setSatelliteCount(int count) {
        // Example: count 7 gives the unit " (7)", formatted with Aplicacion.fallbackLocale instead
        // of the default locale.
        status.unit = String.format(Aplicacion.fallbackLocale, " (%d)", count);
        updateAccuracyText();
    }

    /**
     * Redraws the accuracy readout on the table panel.
     * Marks the field with an error color when accuracy exceeds
     * {@link #accuracyLimit}.
     */
    public final void updateAccuracyText() {
        // Does nothing without a fix that carries accuracy, or when nothing listens to the
        // precision field, so the published value can lag until the next call.
        if (lastLocation != null && lastLocation.hasAccuracy()
                && displayState.hasListeners(status.field)) {
            // Provider accuracy scaled by settings.distanceFactor.
            double value = lastLocation.getAccuracy() * app.settings.distanceFactor;
            // Example with a factor of 1: accuracy 12.4 shows "12" and 0.456 shows "0.46"; values
            // of 1000 or more get a grouping separator.
            if (value >= 1) {
                status.value = String.format(Aplicacion.fallbackLocale, "%,.0f", value);
            } else {
                status.value = String.format(Aplicacion.fallbackLocale, "%,.2f", value);
            }
            // The comparison uses the unscaled accuracy, so accuracyLimit is in the provider's
            // metres, not in display units.
            if (lastLocation.getAccuracy() > accuracyLimit) {
                // visible is set to true only when the colour flips (0 to red or back); repeated
                // readings in the same state leave it unchanged.
                if (status.id == 0) {
                    status.id = Color.RED;
                    status.visible = true;
                }
            } else if (status.id != 0) {
                status.id = 0;
                status.visible = true;
            }
            // Published on every call that passes the guard, even when the text is unchanged.
            displayState.publish(status);
        }
    }

    // -------------------------------------------------------------------------
    // system listeners
    // -------------------------------------------------------------------------

    public final LocationListener networkListener = new LocationListenerBase() {
        @Override
        public void onLocationChanged(Location location) {
            // A network fix only seeds lastLocation when nothing is there yet, but it is posted to
            // the bus in every case.
            if (lastLocation == null) {
                lastLocation = location;
                updateAccuracyText();
            }
            // One-shot: the listener unregisters on its first fix.
            locationManager.removeUpdates(networkListener);
            bus.post(new LocationEvent(location, 0, 0, 0));
        }
    };

    /**
     * Applies the time correction before forwarding the location to the external {@link LocationListener}.
     */
    public final LocationListener gpsListener = new LocationListenerBase() {
        @Override
        public void onLocationChanged(Location location) {
            // A copy is corrected, so the Location object passed in is never modified.
            Location corrected = new Location(location);
            syncTime(corrected);
            // Unlike nmeaSource, no minTime check is made here; for the system provider, minTime
            // is passed to requestLocationUpdates instead.
            lastLocation = corrected;
            updateAccuracyText();
            LocationListener ext = externalListener;
            if (ext != null) {
                ext.onLocationChanged(corrected);
            }
        }
    };

    /**
     * Counts the satellites used in the current fix at most once every 2000 ms.
     */
    public final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public long lastSatelliteUpdate;

        @Override
        public void onGpsStatusChanged(int event) {
            long now = System.currentTimeMillis();
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS
                    && now - lastSatelliteUpdate > 2000) {
                lastSatelliteUpdate = now;
                try {
                    GpsStatus status = locationManager.getGpsStatus(null);
                    if (status != null) {
                        int count = 0;
                        // Only satellites that contribute to the fix are counted, not every
                        // visible one.
                        for (GpsSatellite sat : status.getSatellites()) {
                            if (sat.usedInFix()) count++;
                        }
                        setSatelliteCount(count);
                    }
                } catch (Exception ignored) {
                }
            }
        }
    };

    // -------------------------------------------------------------------------
    // public control API: start / stop
    // -------------------------------------------------------------------------

    /**
     * Stops location tracking and clears all state.
     */
    public void stop() {
        // Checked in the same order as start, with externalSource still holding the value from the
        // last start.
        if (app.settings.useReceiver && app.settings.receiverConnected) {
            NmeaReceiver.getInstance().clearLocationListener();
        } else if (externalSource) {
            // External device source.
            if (ntripManager != null) {
                ntripManager.disconnect();
            }
        } else {
            // System GPS provider.
            if (recorder != null) {
                recorder.stop();
            }
            // Each removal has its own try, so a failure in one does not skip the other.
            try {
                locationManager.removeUpdates(gpsListener);
            } catch (Exception ignored) {
            }
            try {
                GnssStatus.Callback callback = gnssCallback;
                if (callback != null) {
                    locationManager.unregisterGnssStatusCallback(callback);
                }
            } catch (Exception ignored) {
            }
        }
        try {
            // The network listener can still be registered if no network fix arrived, so it is
            // removed for every source.
            locationManager.removeUpdates(networkListener);
        } catch (Exception ignored) {
        }
        stopNmea();
        // With these cleared, later fixes are no longer forwarded, and the next start seeds a
        // fresh lastLocation.
        externalListener = null;
        tracking = false;
        lastLocation = null;
        resetStatus();
    }

    /**
     * Starts location tracking.
     *
     * @param externalSource true when the external device should be used instead of the system GPS provider
     * @param enableNetwork  true to also request NETWORK_PROVIDER updates when no recent GPS location is known
     * @param minTime        minimum time between updates in ms
     * @param accuracyLimit  threshold above which the accuracy readout turns red
     * @param listener       optional external LocationListener to forward fixes to, or null
     */
    public void start(boolean externalSource, boolean enableNetwork,
                      long minTime, double accuracyLimit, LocationListener listener) {
        // Stored before stop runs; stop does not touch these three fields, so the new values
        // survive the restart.
        this.accuracyLimit = accuracyLimit;
        this.offlineMode = app.settings.noIntGps;
        this.minTime = minTime;
        // Tears down the previous source first; externalSource still holds the old value here and
        // is only replaced near the end of this method.
        if (tracking) stop();
        resetStatus();

        // Priority: shared receiver, then external device, then system GPS unless noIntGps is set.
        // With noIntGps and neither other source, no location source is registered here.
        if (app.settings.useReceiver && app.settings.receiverConnected) {
            NmeaReceiver.getInstance().setLocationListener(gpsListener);
        } else if (externalSource) {
            if (ntripManager == null) {
                // Created once and kept across starts; it feeds parsed fixes into nmeaSource.
                ntripManager = new GpsStreamManager(nmeaSource);
            }
            ntripManager.connect(app.settings.btDeviceAddress, minTime);
        } else if (!app.settings.noIntGps) {
            if (isNtripEnabled()) {
                if (recorder != null) recorder.stop();
                recorder = new NtripClient();
                recorder.start();
            }
            try {
                // Minimum distance 0, so only minTime limits the update rate.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, minTime, 0.0f, gpsListener);
            } catch (Exception ignored) {
            }
            try {
                if (gnssCallback == null) {
                    gnssCallback = new GnssStatus.Callback() {
                        public long lastSatelliteUpdate;

                        @Override
                        public void onSatelliteStatusChanged(GnssStatus status) {
                            long now = System.currentTimeMillis();
                            // Same 2000 ms throttle as gpsStatusListener, with its own timestamp.
                            if (now - lastSatelliteUpdate > 2000) {
                                lastSatelliteUpdate = now;

                                int satellites = status.getSatelliteCount();
                                int count = 0;
                                for (int i = 0; i < satellites; i++) {
                                    if (status.usedInFix(i)){
                                        count++;
                                    }
                                }
                                setSatelliteCount(count);
                            }
                        }
                    };
                }
                // Registered on every system-GPS start; stop unregisters it.
                locationManager.registerGnssStatusCallback(gnssCallback);
            } catch (Exception ignored) {
            }
        }

        // Set even when every request above failed.
        tracking = true;
        boolean useInternalGps = app.settings.useReceiver && app.settings.receiverConnected;
        // useInternalGps is true when the shared receiver is the source; seeding is skipped then,
        // and also when noIntGps is set.
        if (!useInternalGps && !app.settings.noIntGps) {
            Location lastKnown = null;
            try {
                lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception ignored) {
            }
            long now = System.currentTimeMillis();
            // Example: a last-known fix 15 s old is reused; one 25 s old is not, and the network
            // request is made instead if enableNetwork is true.
            if (lastKnown != null && (now - lastKnown.getTime()) < 20000L) {
                lastLocation = lastKnown;
                // Accuracy is forced to 1000 on the same object stored in lastLocation, so with a
                // limit below 1000 the readout turns red.
                lastKnown.setAccuracy(1000);
                updateAccuracyText();
                bus.post(new LocationEvent(lastKnown, 0, 0, 0));
            } else if (enableNetwork && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 0, 0.0f, networkListener);
                } catch (Exception ignored) {
                }
            }
        }

        // Recorded only now, after stop above has used the previous value.
        this.externalSource = externalSource;
        externalListener = listener;

        // Reapplies the callback so NMEA handling matches the new source: location-manager parsing
        // for system sources when useNmea is set, the device flag for external ones.
        if (callback != null) {
            setCallback(callback);
        }
    }

    /**
     * Resets the status panel value to the "--" placeholders.
     */
    public final void resetStatus() {
        // Placeholders shown in red until the first accuracy reading; the label comes from the
        // settings.
        status.value = "--";
        status.unit = " (--)";
        status.id = Color.RED;
        status.visible = true;
        status.label = app.settings.precisionLabel;
    }
}
