/*
 * Turns incoming location fixes into a recorded track and keeps a set of dashboard values current.
 * Each fix enters through gpsLocationListener into processLocation, which settles its altitude
 * from GPS, barometer or elevation model, checks its accuracy and, while recording, hands it to
 * statsRecorder, whose callbacks add points through addTrackPoint and addPointToPath, drawing them
 * on mapOverlay and telling weakly held TrackListeners. beginTracking starts a session,
 * stopTracking opens a new segment, and stopRecording ends the session. Timers drive auto
 * segments, spoken marks and the no-fix alarm, and saveState and restoreState keep the session
 * flags under one StateStore key.
 */
package unnamed;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.obdera.oruxmaps.Aplicacion;
import unnamed.InfoPanel.DashboardField;
import unnamed.InfoPanel.DashboardValue;
import com.obdera.oruxmaps.actividades.GpsService;
import com.obdera.oruxmaps.actividades.MockGpsService;
import com.obdera.oruxmapsIGN.R;
import com.obdera.oruxmaps.weather.CurrentWeatherController;
import com.obdera.oruxmaps.weather.pojos.CurrentWeather;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/*
 * Records the current track from GPS fixes and keeps the dashboard values up to date.
 */
public class TrackLogger extends BaseLogger implements TrackPointListener, TtsManager.Listener, BarometerManager.BarometerSubscriber, Track.ExtremeListener, StrideSensor.StrideListener {

    /**
     * Holds the single shared logger, created eagerly when the holder class is first loaded;
     * TrackLogger.getInstance returns this same object.
     */
    public abstract static class SharedInstanceHolder {
        public static final TrackLogger instance = new TrackLogger();

        public static TrackLogger getInstance() {
            return instance;
        }
    }

    /**
     * Observers of the live recording, kept only through WeakReference entries in weakListeners,
     * so an observer that is no longer referenced elsewhere drops out on the next notification.
     */
    public interface TrackListener {
        /**
         * newSegment carries addPointToPath's firstPoint flag: true when the point is the first
         * one appended to the current path.
         */
        void onPointAdded(TrackPoint2 point, boolean newSegment);

        void onWaypointAdded(Waypoint waypoint);
    }

    /**
     * Bearing of the last fix moving faster than 0.25 m/s, in whole degrees; slower fixes get this
     * value written back as their bearing.
     */
    public int heading;
    public boolean addGpsSensor;
    /**
     * Altitude of the latest fix after every correction; addAltitudeOffset shifts it directly, and
     * stopRecording mode 0 resets it to 0.
     */
    public double currentAltitude;
    public boolean addGpsNetwork;
    /**
     * Altitude of the latest fix after the NMEA correction but before barometer or elevation-model
     * replacement; it fills in fixes without altitude, and updateAltitudeStats shows this value.
     */
    public double lastAltitude;
    public String defaultTrackFolder;
    /**
     * Elevation-model height at the latest fix; values at or below -9999 are treated as unknown,
     * and stopRecording mode 0 sets it back to -9999.
     */
    public double modelAltitude;
    /**
     * Filter created by setTrack for the current track; recordLocationStats feeds it every
     * accepted fix, and it answers through recorderListener.
     */
    public PaceTrackerBase statsRecorder;
    public PhoneStateListener signalListener;
    public float speed;
    public float currentAverageSpeed;
    /**
     * Phone signal level plus one, so 1 to 5 for getLevel values 0 to 4; getSignalLevel and
     * onResult use it only while connected is true.
     */
    public int signalLevel;
    /**
     * Slope reported by statsRecorder, shown as a percentage in the slope field; stopRecording
     * resets it to 0.
     */
    public int gradient;
    public boolean connected;
    public double accumulatedGain;
    /**
     * These timestamps throttle periodic work: autosave is measured on sample time, while sun
     * times, location broadcasts and the speed and altitude display use the wall clock.
     */
    public long lastAutoSaveTime;
    public long lastSunTime;
    public long lastStatusTime;
    public long lastDisplayTime;
    /**
     * While true, processLocation neither reads the barometer nor records fixes; startBarometer
     * sets it and stopCalibration clears it.
     */
    public boolean calibrating;
    public long lastCalibrationTime;
    /**
     * A fix is accepted only when its reported accuracy is strictly below this value;
     * Integer.MAX_VALUE accepts every fix.
     */
    public int accuracyThreshold;
    /**
     * Active request interval in milliseconds and the active distance; applyGpsMode and
     * toggleRecording overwrite them, while the configured* fields keep the profile values to
     * return to.
     */
    public long minTime;
    public int minDistance;
    /**
     * Set when a fix fails the accuracy check and the internal GPS is in use; while set,
     * restartRecording requests updates with a zero minimum interval.
     */
    public boolean poorAccuracy;
    public String mockTrackPath;
    public long lastElevationTime;
    public long configuredMinTime;
    public int configuredMinDistance;
    public int configuredAccuracy;
    public BarometerManager barometer;
    /**
     * Auto-segment period in milliseconds; 0 disables the timer, and startAutoSegmentTimer raises
     * smaller positive values to 45 seconds.
     */
    public long autoSegmentTime;
    public Timer autoSegmentTimer;
    /**
     * Auto-segment distance and altitude in internal units, obtained by dividing the preference by
     * the display factor; 0 disables each.
     */
    public double autoSegmentDistance;
    public float autoSegmentAltitude;
    public boolean gpsAlertEnabled;
    public boolean noGpsAlertEnabled;
    public String gpsAlertRingtone;
    public String noGpsRingtone;
    public boolean autoWaypointEnabled;
    public double sunAngle;
    /**
     * Last multiples of the distance and altitude steps already announced; checkMarks compares the
     * track against them, and initMarks and stopTracking reset them.
     */
    public double lastDistanceMark;
    public double lastAscentMark;
    public double lastDescentMark;
    public boolean nmeaEnabled;
    public Timer markTimer;
    public boolean mapMyTracksAuto;
    public boolean gpsGateAuto;
    public boolean okMapAuto;
    public Timer gpsWatchdogTimer;
    public boolean multitrackAuto;
    /**
     * Latest processed fix; its altitude smooths the next fix, its time drives the no-fix
     * watchdog, and getCurrentLocation returns it only while GPS is active.
     */
    public Location lastLocation;
    public boolean useDemAltitude;
    public boolean gpsServiceRunning;
    public boolean autoSosAlarm;
    public boolean strideListening;
    public boolean baroManual;
    public boolean baroAutoCalibrate;
    /**
     * Remembers external GPS use across pause and resume, because stopCollection always clears
     * settings.externalGps.
     */
    public boolean wasExternalGps;
    public boolean weatherEnabled;
    /**
     * Autosave period in milliseconds, derived in loadSettings and capped at 15 seconds.
     */
    public long autoSaveInterval;
    /**
     * Last value at sensor index 5 that caused a full redraw in addPointToPath; a change triggers
     * another redraw.
     */
    public float lastSensorValue;
    /**
     * No-fix alarm period: four times configuredMinTime, but at least 60 seconds.
     */
    public long gpsWatchdogPeriod;
    public boolean recordStops;
    /**
     * Set while the user has paused the recording: fixes still arrive, but add no points.
     */
    public boolean loggingPaused;
    /**
     * Non-null only while a pending recording collects positions; it holds the interval, distance
     * and accuracy values to restore when it ends.
     */
    public PendingRecorder pendingRecorder;
    public final TtsManager tts = TtsManager.getInstance();

    public final DashboardValue gridBearing = new DashboardValue(DashboardField.TMG);
    public final DashboardValue sunsetItem = new DashboardValue(DashboardField.PUESTA_SOL);
    public final DashboardValue sunriseItem = new DashboardValue(DashboardField.SALIDA_SOL);
    public final DashboardValue gpsBearing = new DashboardValue(DashboardField.RUMBO_GPS);
    public final DashboardValue magneticBearing = new DashboardValue(DashboardField.RUMBO_MAGNETICO);
    public final DashboardValue altitudeItem = new DashboardValue(DashboardField.ALTITUD);
    public final DashboardValue maxSpeedItem = new DashboardValue(DashboardField.VELOCIDAD_MAXIMA);
    public final DashboardValue maxSpeedTotal = new DashboardValue(DashboardField.VELOCIDAD_MAXIMA_TOT);
    public final DashboardValue speedItem = new DashboardValue(DashboardField.VELOCIDAD);
    public final DashboardValue recordingTime = new DashboardValue(DashboardField.TIEMPO_GRABANDO);
    public final DashboardValue movingTime = new DashboardValue(DashboardField.TIEMPO_GRABANDO_MOV);
    public final DashboardValue distance = new DashboardValue(DashboardField.DISTANCIA_RECORRIDA);
    public final DashboardValue totalRecordingTime = new DashboardValue(DashboardField.TIEMPO_GRABANDO_TOT);
    public final DashboardValue totalMovingTime = new DashboardValue(DashboardField.TIEMPO_GRABANDO_TOT_MOV);
    public final DashboardValue totalDistance = new DashboardValue(DashboardField.DISTANCIA_RECORRIDA_TOT);
    public final DashboardValue precision = new DashboardValue(DashboardField.FINEZA);
    public final DashboardValue averageSpeed = new DashboardValue(DashboardField.VELOCIDAD_MEDIA);
    public final DashboardValue totalAverageSpeed = new DashboardValue(DashboardField.VELOCIDAD_MEDIA_TOT);
    public final DashboardValue movingAverageSpeed = new DashboardValue(DashboardField.VELOCIDAD_MEDIA_MOV);
    public final DashboardValue totalMovingAverageSpeed = new DashboardValue(DashboardField.VELOCIDAD_MEDIA_TOT_MOV);
    public final DashboardValue averagePace = new DashboardValue(DashboardField.RITMO_MEDIO);
    public final DashboardValue totalAveragePace = new DashboardValue(DashboardField.RITMO_MEDIO_TOT);
    public final DashboardValue movingAveragePace = new DashboardValue(DashboardField.RITMO_MEDIO_MOV);
    public final DashboardValue totalMovingAveragePace = new DashboardValue(DashboardField.RITMO_MEDIO_TOT_MOV);
    public final DashboardValue ascent = new DashboardValue(DashboardField.ALTURA_SUBIDA);
    public final DashboardValue descent = new DashboardValue(DashboardField.ALTURA_BAJADA);
    public final DashboardValue maxAltitude = new DashboardValue(DashboardField.MAX_ALTITUD);
    public final DashboardValue minAltitude = new DashboardValue(DashboardField.MIN_ALTITUD);
    public final DashboardValue totalAscent = new DashboardValue(DashboardField.ALTURA_SUBIDA_TOT);
    public final DashboardValue totalDescent = new DashboardValue(DashboardField.ALTURA_BAJADA_TOT);
    public final DashboardValue slope = new DashboardValue(DashboardField.PENDIENTE);
    public final DashboardValue surfaceAltitude = new DashboardValue(DashboardField.ALTURA_SURFACE);
    public final DashboardValue verticalSpeed = new DashboardValue(DashboardField.VELOCIDAD_VERTICAL_GPS);
    public final DashboardValue strides = new DashboardValue(DashboardField.STRIDES);
    public final DashboardValue totalStrides = new DashboardValue(DashboardField.TOTAL_STRIDES);

    /**
     * Contributors of extra per-point values; when the list is not empty, addTrackPoint stores
     * ThresholdPoint objects instead of plain points.
     */
    public final ArrayList<TrackPointListener> locationListeners = new ArrayList<>();
    public final AltitudeCorrector altitudeCorrector = new AltitudeCorrector();
    public final InfoPanel displayManager = Aplicacion.instance.messenger;
    public final SmsController sosAlarm = new SmsController();
    /**
     * Reusable output buffer for latLonToPixel, with x at index 0 and y at index 1; applyMapOffset
     * and addTrackPoint both write into it.
     */
    public final int[] pixelCoords = {0, 0};
    /**
     * Mock track database id, or -1 when none is set; saveState stores it only while mocking.
     */
    public long mockTrackId = -1L;
    /**
     * Spoken mark period in milliseconds; 0 keeps startMarkTimer from scheduling anything.
     */
    public long markInterval = 30000L;
    /**
     * Makes the first-fix alert sound once per GPS session; stopRecording mode 0 re-arms it.
     */
    public boolean firstFix = true;
    /**
     * Longest stop, in milliseconds, passed to statsRecorder.configure; Long.MAX_VALUE switches
     * the limit off.
     */
    public long maxNoMovementTime = Long.MAX_VALUE;
    /**
     * Minimum gap between LocationEvent broadcasts: 980 ms by default, or 180 ms when the ui_sssp
     * preference is set.
     */
    public long uiRefreshInterval = 980L;
    /**
     * Holds WeakReference objects to TrackListener; every access runs in a synchronized method and
     * prunes cleared references.
     */
    public final List weakListeners = new ArrayList<>();

    /**
     * Callbacks from statsRecorder: accepted samples become track points, and its auto-segment and
     * auto-stop decisions both start a new segment, the first one also carrying the last point
     * across.
     */
    public final PaceTrackerBase.AggregatorCallback recorderListener = new PaceTrackerBase.AggregatorCallback() {
        @Override
        public void onAutoSegment() {
            stopTracking(true, true);
        }

        @Override
        public void onSample(double longitude, double latitude, double altitude, long timeMillis) {
            // The sample's altitude is narrowed to float here before it becomes a track point.
            addTrackPoint(longitude, latitude, (float) altitude, timeMillis);
            // Autosave is keyed on sample time: with autoSaveInterval at 15000, a sample 15001 ms
            // after the last save triggers a background save without a result handler.
            if (timeMillis - lastAutoSaveTime > autoSaveInterval) {
                lastAutoSaveTime = timeMillis;
                track.setSelectedWaypoint(null);
                TrackDbOps.saveTrackWithThumbnailAsync(track, null, false, false);
            }
        }

        @Override
        public void onAutoStop() {
            stopTracking(true, false);
        }
    };

    /**
     * Routes every fix from the location provider into processLocation.
     */
    public final LocationListener gpsLocationListener = new LocationListenerBase() {
        @Override
        public void onLocationChanged(Location location) {
            processLocation(location);
        }
    };

    // Keeps the network availability flag used by the signal sensor up to date
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connected = NetworkUtils.hasActiveNetwork();
        }
    };
    public final RecordingTrackOverlay mapOverlay = new RecordingTrackOverlay();
    public Track track;

    /**
     * Starts with an empty track; defaultTrackFolder is still null at this point, and loadSettings
     * later sets the folder when track.folder is null.
     */
    public TrackLogger() {
        this.track = new Track();
        this.track.setFolder(defaultTrackFolder);
    }

    private void processLocation(Location location) {
        // The wall-clock time, not the fix time, drives every throttle in this method.
        long now = System.currentTimeMillis();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        // Fixes with altitude get the altitudeCorrector value for their position when NMEA is
        // enabled; fixes without altitude take the previous lastAltitude, so one missing value
        // does not drop the altitude to zero.
        if (location.hasAltitude()) {
            if (nmeaEnabled)
                location.setAltitude(location.getAltitude() + altitudeCorrector.getCorrection(latitude, longitude));
        } else {
            location.setAltitude(lastAltitude);
        }

        lastAltitude = location.getAltitude();
        // The elevation provider is asked to refresh at most every 30 seconds; the lookup still
        // runs on every fix.
        boolean refreshElevation = now - lastElevationTime > 30000;
        if (refreshElevation) {
            lastElevationTime = now;
        }

        double elevation = CompositeElevationProvider.getDefault().getElevationAt(latitude, longitude, refreshElevation);
        modelAltitude = elevation;

        AppSettings settings = app.settings;
        // With the barometer on, the barometric altitude replaces the GPS value unless a
        // calibration is running; without it, an elevation-model value can replace it, and
        // otherwise plain smoothing applies.
        if (settings.barometerEnabled) {
            if (!calibrating) {
                // one calibration per hour
                if ((baroManual || baroAutoCalibrate) && now - lastCalibrationTime > 60 * 60 * 1000 && location.getAccuracy() < accuracyThreshold) {
                    calibrateBarometer(location);
                }

                double altitude = barometer.getAltitudeMeters();

                // Readings at or below -9999 are treated as unavailable and leave the GPS altitude
                // in place.
                if (altitude > -9999) {
                    location.setAltitude(altitude);
                    // Smoothing weights the previous fix by 0.3 and the new value by 0.7 when
                    // smoothAltitude is set, a previous fix exists and minTime is at most 10 s:
                    // previous 100 m and new 110 m give 107 m.
                    if (app.settings.smoothAltitude && lastLocation != null && minTime <= 10000)
                        location.setAltitude(lastLocation.getAltitude() * .3 + altitude * .7);
                    else location.setAltitude(altitude);
                }
            }
        } else if (useDemAltitude) {
            // Replaces the GPS altitude with the elevation-model value, with the same 0.3 and 0.7
            // weighting when smoothing applies; values at or below -9999 leave it unchanged.
            if (elevation > -9999) {
                if (settings.smoothAltitude && lastLocation != null && minTime <= 10000)
                    location.setAltitude(lastLocation.getAltitude() * .3 + modelAltitude * .7);
                else location.setAltitude(elevation);
            }
        } else if (lastLocation != null && settings.smoothAltitude && minTime <= 10000) {
            // Without barometer or elevation model, smoothing is applied to lastAltitude itself,
            // so the smoothed value also becomes the fallback for fixes without altitude.
            lastAltitude = lastLocation.getAltitude() * .3 + lastAltitude * .7;
            location.setAltitude(lastAltitude);
        }

        // The first-fix alert vibrates and plays its ringtone once, and only for fixes from the
        // gps or fused providers.
        if (gpsAlertEnabled && firstFix && ("gps".equals(location.getProvider()) || "fused".equals(location.getProvider()))) {
            firstFix = false;
            VibrationHelper.vibrateAlarm();
            AlertSoundManager.playSound(gpsAlertRingtone);
        }

        // lastLocation is updated before the accuracy check, so the watchdog and smoothing also
        // see inaccurate fixes.
        lastLocation = location;
        currentAltitude = location.getAltitude();

        // Accuracy gate: a fix that passes right after poor fixes restarts updates with the normal
        // minTime; a failing fix on the internal GPS restarts them with a zero interval once,
        // until a good fix arrives.
        if (location.getAccuracy() < accuracyThreshold) {
            if (poorAccuracy) {
                poorAccuracy = false;
                restartRecording(false, minTime);
            }

            // Location speed is in metres per second, so 0.25 equals 0.9 km/h; below that the
            // bearing is noise, and the last heading is reused.
            speed = location.getSpeed();
            if (speed > .25f) {
                heading = (int) location.getBearing();
            } else {
                location.setBearing(heading);
            }
            // The speed, bearing and altitude fields refresh at most every 980 ms, whatever the
            // fix rate.
            if (now - lastDisplayTime > 980) {
                lastDisplayTime = now;
                updateAltitudeStats();
                updateBearingStats();
                updateSpeedStat();
            }
            AppSettings current = app.settings;
            // Nothing is recorded while calibrating, while a pending recording is waiting or while
            // the user has paused the recording.
            if (current.recording && !calibrating && !current.pendingRecording && !loggingPaused) {
                // Only fixes that pass every check reach statsRecorder and therefore the track.
                recordLocationStats(location, now);
            }
        } else if (!poorAccuracy && !app.settings.externalGps) {
            // restartRecording reads poorAccuracy, so setting it first makes the restart request a
            // zero interval.
            poorAccuracy = true;
            restartRecording(false, 0L);
        }

        // Calls updateSunTimes at most once a minute; that method itself recomputes only after an
        // hour unless resetSunTime has cleared lastSunTime.
        if (now - lastSunTime > 60 * 1000) updateSunTimes(location);

        // LocationEvent broadcasts are throttled to uiRefreshInterval, independently of the
        // display throttle above.
        if (now - lastStatusTime > uiRefreshInterval) {
            broadcastLocation(location);
            lastStatusTime = now;
        }
    }

    public static TrackLogger getInstance() {
        return SharedInstanceHolder.getInstance();
    }

    /**
     * Stops location updates on the shared GpsTracker; stopCollection calls this on the main
     * thread.
     */
    public static void stopGpsUpdates() {
        GpsTracker.getInstance().stop();
    }

    public static long getWaypointId(Waypoint w) {
        return w.id;
    }

    /**
     * Synchronized with the other weakListeners methods; cleared references are dropped while
     * iterating, and live listeners are called on the calling thread.
     */
    public final synchronized void notifyWaypointAdded(Waypoint waypoint) {
        Iterator iter = this.weakListeners.iterator();

        while (iter.hasNext()) {
            TrackListener listener = (TrackListener) ((WeakReference) iter.next()).get();
            if (listener == null) {
                iter.remove();
            } else {
                listener.onWaypointAdded(waypoint);
            }
        }
    }

    /**
     * Cancels the auto-segment and mark timers; the no-fix watchdog is cancelled separately.
     */
    public final void cancelTimers() {
        cancelAutoSegmentTimer();
        cancelMarkTimer();
    }

    /**
     * The bind uses flags 0, so it does not create the mock service; if the service exists,
     * toggleRunning is called once and the connection is released inside the callback.
     */
    public void bindMockService() {
        if (app.settings.mocking) {
            Intent mockService = new Intent(app, MockGpsService.class);
            Aplicacion.instance.bindService(mockService, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    ((MockGpsService.LocalBinder) service).getService().toggleRunning();
                    Aplicacion.instance.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                }
            }, 0);
        }
    }

    /**
     * Stops logging. Mode 0 also stops tracking; mode 1 keeps the GPS service running.
     */
    public void stopRecording(int mode, Handler handler, boolean keepTracking) {
        AppSettings settings = app.settings;
        // The session teardown below runs only while recording; calls made when not recording only
        // perform the GPS shutdown for mode 0 and the common reset at the end.
        if (settings.recording) {
            settings.recording = false;
            // Network monitoring is stopped first so that this logger leaves locationListeners
            // before the final save.
            if (settings.netSaving) stopConnectivityMonitoring();
            // Stopping also cancels a pending recording and drops its recorder.
            if (app.settings.pendingRecording) {
                app.settings.pendingRecording = false;
                if (pendingRecorder != null) {
                    pendingRecorder.cancel();
                }
                pendingRecorder = null;
            }
            if (app.settings.keepScreenOn) WakeHelper.release();
            // Each live-tracking service is stopped only if it was started automatically (its
            // *Auto flag) and is still active.
            if (multitrackAuto && app.settings.multitrackActive) {
                app.tracker.stopService(TrackerService.TrackerType.MULTITRACKING);
            }
            if (okMapAuto && app.settings.okMapTrackingActive) {
                app.tracker.stopService(TrackerService.TrackerType.OKMAPTRACKING);
            }
            if (gpsGateAuto && app.settings.gpsGateLiveOn) {
                app.tracker.stopService(TrackerService.TrackerType.GPSGATETRACKING);
            }
            if (mapMyTracksAuto && app.settings.liveTrackingActive) {
                app.tracker.stopService(TrackerService.TrackerType.LIVETRACKING);
            }
            // Stride counting ends together with the recording that started it in beginTracking.
            if (strideListening) {
                StrideSensor.getInstance().removeListener(this);
                strideListening = false;
            }
            // A track with points gets its end waypoint and is then saved (an empty one is deleted). It is saved with a thumbnail
            // only when keepTracking is false and thumbnails are enabled; otherwise it is
            // exported.
            if (track.hasAnyPoint()) {
                // The end waypoint is added before the save so that it is stored with the track.
                if (autoWaypointEnabled) {
                    createAutoWaypoint();
                }

                track.setSelectedWaypoint(null);
                if (!keepTracking && this.app.settings.saveThumbnails) {
                    TrackDbOps.saveTrackWithThumbnailAsync(track, handler, true, true);
                } else {
                    TrackExporter.exportTrackAsync(handler, track, !app.settings.includeFilter.isEmpty(), !app.settings.excludeFilter.isEmpty());
                }
            } else if (track.dbId != -1) {
                TrackDbOps.updateTrackInBackground(track, null, false);
                createNewTrack();
            }

            // Mode 1 restarts the foreground GPS service so that fixes keep arriving after the
            // recording ends.
            if (mode == 1) startGpsService();
        }

        // Mode 0 turns GPS off and resets the live values, so a later session starts without an
        // old heading, speed or altitude; modelAltitude returns to the unknown value -9999.
        if (mode == 0) {
            tts.removeListener(this);
            if (calibrating) stopCalibration();

            stopCollection(true);
            app.settings.gpsActive = false;
            lastLocation = null;
            this.firstFix = true;

            heading = 0;
            speed = 0f;
            currentAltitude = 0;
            lastAltitude = 0;
            modelAltitude = -9999;

            stopLiveTracking();
            if (app.settings.mocking && app.settings.pendingMock) stopMockTrack();
        }

        // Every call clears the slope and the gain, cancels the timers and the watchdog, stops the
        // SOS alarm if it runs, then refreshes the display, the saved state, the widgets and the
        // event bus.
        gradient = 0;
        accumulatedGain = 0;

        cancelTimers();

        cancelGpsWatchdog();
        if (app.settings.sosRunning) stopSosAlarm();

        updateAllDisplay();
        saveStateAsync();

        app.refreshWidgets(true);
        Aplicacion.instance.eventBus.post(new VisitableNode(this));
    }

    /**
     * Only a track that already has a database id is reloaded, with its waypoints marked editable
     * and the result delivered to the handler.
     */
    public void exportTrack(Handler handler) {
        if (track.dbId != -1) {
            TrackRepository.loadAsync(track, handler, Waypoint.OVERLAY.EDITABLE);
        }
    }

    /**
     * Returns null whenever GPS is inactive, even if a last fix is still held.
     */
    public Location getCurrentLocation() {
        return this.app.settings.gpsActive ? this.lastLocation : null;
    }

    /**
     * Reloads on a worker thread only when the id matches the current track; loadTrackById then
     * hands the result back to the main thread.
     */
    public void reloadTrackIfCurrent(long trackId) {
        if (this.track != null && this.track.dbId == trackId) {
            app.getWorkerPool().execute(() -> loadTrackById(trackId));
        }
    }

    /**
     * Adds a barometer correction: the live altitude is shifted, a recording track gets a ramp
     * back to the previous calibration time, and the new calibration time is persisted.
     */
    public void addAltitudeOffset(double altitude, boolean logging) {
        this.currentAltitude += altitude;
        if (logging) track.applyElevationRamp(altitude, this.lastCalibrationTime);
        if (this.lastLocation != null) {
            this.lastLocation.setAltitude(this.currentAltitude);
        }

        this.lastCalibrationTime = System.currentTimeMillis();
        saveCalibrationTime();
    }

    /**
     * Does nothing unless monitoring is on; the unregister failure is swallowed so a receiver that
     * was never registered does not stop the rest of the teardown.
     */
    public void stopConnectivityMonitoring() {
        if (!app.settings.netSaving) return;
        app.settings.netSaving = false;
        try {
            app.unregisterReceiver(connectivityReceiver);
        } catch (Exception ignore) {
        }

        // This logger stays in locationListeners while addGpsSensor still needs it to supply speed
        // values.
        if (!addGpsSensor) removeLocationListener(this);

        ((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).listen(
                signalListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Projects a waypoint to pixels with the overlay's current geometry; without geometry, the
     * waypoint's pixel fields are left as they are.
     */
    public final void applyMapOffset(PixelPoint point) {
        MapGeometry geometry = this.mapOverlay.getMapGeometry();
        if (geometry != null) {
            geometry.latLonToPixel(point.latitude, point.longitude, this.pixelCoords);
            point.pixelX = this.pixelCoords[0];
            point.pixelY = this.pixelCoords[1];
        }
    }

    /**
     * Removes the given observer by identity and prunes cleared references in the same pass.
     */
    public synchronized void removeListener(TrackListener observer) {
        Iterator iter = this.weakListeners.iterator();

        while (iter.hasNext()) {
            TrackListener listener = (TrackListener) ((WeakReference) iter.next()).get();
            if (listener == null || listener == observer) {
                iter.remove();
            }
        }
    }

    /**
     * Adds the waypoint without notification; only on success is it projected, made editable and
     * the overlay rebuilt.
     */
    public boolean addWaypoint(Waypoint waypoint) {
        if (this.track.addWaypoint(waypoint, false)) {
            attachMapPosition(waypoint);
            waypoint.markerType = Waypoint.OVERLAY.EDITABLE;
            this.mapOverlay.loadItems(null, -1);
            return true;
        }

        return false;
    }

    public void removeLocationListener(TrackPointListener listener) {
        this.locationListeners.remove(listener);
    }

    /**
     * Projection needs the overlay's geometry; without one, the waypoint keeps its current map
     * position.
     */
    public final void attachMapPosition(Waypoint waypoint) {
        MapGeometry geometry = this.mapOverlay.getMapGeometry();
        if (geometry != null) {
            waypoint.projectInto(geometry, new int[2]);
        }
    }

    /**
     * The waypoint list is copied, edited and set back rather than changed in place, then the
     * waypoint is deleted from storage and a toast and a refresh event follow.
     */
    public void deleteWaypoint(Waypoint waypoint) {
        Track track = this.track;
        ArrayList<Waypoint> waypoints = new ArrayList<>(track.getWaypoints());
        waypoints.remove(waypoint);
        track.setWaypoints(waypoints);
        TrackRepository.delete(waypoint);
        app.showToastResourceOnMain(R.string.wpt_del, 0, 1);
        app.eventBus.post(new EventType(0));
    }

    /**
     * Recomputes every dashboard field at once; each updater clears its fields when its condition
     * does not hold.
     */
    public final void updateAllDisplay() {
        updateBearingStats();
        updateAltitudeStats();
        updateSpeedStat();
        updateTimeStats();
        updateDistanceStats();
        updateSpeedStats();
        updateAscentStats();
        updateSlopeStat();
        updateGridBearingStat();
        updateMaxSpeedStats();
        updatePrecisionStat();
        updateSunTimes(lastLocation);
    }

    /**
     * Marks calibration as running, which pauses barometric altitude and recording in
     * processLocation, and restarts the barometer's calibration for the current minTime.
     */
    public void startBarometer(boolean recording) {
        calibrating = true;

        if (barometer == null) {
            barometer = BarometerManager.getInstance();
        }

        barometer.stopCalibration();
        barometer.startCalibration(recording, minTime);
    }

    /**
     * Setting lastSunTime to 0 makes the next updateSunTimes call recompute immediately.
     */
    public final void resetSunTime() {
        lastSunTime = 0;
    }

    /**
     * Swaps in an empty track in the default folder through setTrack, which also rebuilds
     * statsRecorder and the overlay.
     */
    public void createNewTrack() {
        Track newTrack = new Track();
        newTrack.setFolder(defaultTrackFolder);
        setTrack(newTrack);
    }

    /**
     * Stops GPS updates without stopping the service, then restarts them; while accuracy is poor
     * the interval is forced to 0 whatever minTimeMs says.
     */
    public void restartRecording(boolean paused, long minTimeMs) {
        boolean externalGps = this.app.settings.externalGps;
        stopCollection(false);
        startLogging(externalGps, paused, poorAccuracy ? 0L : minTimeMs);
    }

    /**
     * Reads the last barometer calibration time from the default preferences, where
     * saveCalibrationTime writes it.
     */
    public final void loadCalibrationTime() {
        lastCalibrationTime = ProfileUtils.getDefaultPrefs().getLong("_ultCalBar", 0L);
    }

    /**
     * Sets the request values, then ends the session through stopRecording: mode 1 when the last
     * argument is true, mode 0 otherwise.
     */
    public final void applyTrackingConfig(long minTime2, int distance2, int accuracy, boolean paused) {
        minTime = minTime2;
        this.minDistance = distance2;
        this.accuracyThreshold = accuracy;
        stopRecording(paused ? 1 : 0, null, false);
    }

    /**
     * Returns 0 on success, 1 when the internal GPS provider is disabled, or the Bluetooth check
     * result plus one for an external receiver; beginTracking passes any non-zero value back to
     * its caller.
     */
    public final int startLogging(boolean usingExternalGps, boolean fromUi, long time) {
        GpsTracker gpsTracker = GpsTracker.getInstance();
        if (usingExternalGps) {
            int status = gpsTracker.checkBluetoothPermission();
            if (status > 0) {
                return status + 1;
            }
        } else if (!gpsTracker.isProviderEnabled("gps")) {
            return 1;
        }

        // The barometer is subscribed at the configured rate before updates start so that its
        // readings are available for the first fixes.
        if (app.settings.barometerEnabled) {
            if (barometer == null) {
                barometer = BarometerManager.getInstance();
            }
            barometer.subscribe(this, app.settings.barometerRate);
        }

        // Resetting lastSunTime makes the first fix of the session recompute the sun times.
        lastSunTime = 0;
        app.settings.externalGps = usingExternalGps;

        // Location updates are requested on the main thread; the return value only reports the
        // checks above, not whether updates started.
        app.runOnMainThread(() -> requestGpsUpdates(time, gpsTracker, usingExternalGps, fromUi));
        return 0;
    }

    /**
     * A calibration time of 0 means none has been recorded, so nothing is written.
     */
    public final void saveCalibrationTime() {
        if (lastCalibrationTime > 0) {
            ProfileUtils.getDefaultPrefs().edit().putLong("_ultCalBar", lastCalibrationTime).apply();
        }
    }

    /**
     * Adds this logger as a point listener, records the current network state, and follows
     * connectivity broadcasts and signal strength, so that onResult stores a signal value with
     * each point.
     */
    public void startNetworkMonitoring() {
        app.settings.netSaving = true;
        addLocationListener(this);
        connected = NetworkUtils.hasActiveNetwork();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // The phone-state listener is created once and reused by later calls.
        if (signalListener == null) {
            signalListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);
                    // A level above 1, that is getLevel of 1 or more, also marks the network as
                    // connected even before a connectivity broadcast arrives.
                    int level = signalStrength.getLevel() + 1;
                    if (level > 1) {
                        connected = true;
                    }
                    signalLevel = level;
                }
            };
        }
        tm.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Without location listeners, a plain TrackPoint2 is stored. With listeners, a ThresholdPoint
     * collects their values, and the track's HeartRateZones is created on first use.
     */
    public final void addTrackPoint(double longitude, double latitude, float altitude, long timeMillis) {
        TrackPoint2 point;
        if (locationListeners.isEmpty()) {
            point = new TrackPoint2(longitude, latitude, altitude, timeMillis);
        } else {
            // HeartRateZones serves as the container for per-sensor statistics; each listener
            // writes into it and into the new point.
            HeartRateZones stats = track.getHeartRateZones();
            if (stats == null) {
                stats = new HeartRateZones();
                track.setHeartRateZones(stats);
            }
            ThresholdPoint sensorPoint = new ThresholdPoint(longitude, latitude, altitude, timeMillis);
            for (TrackPointListener listener : locationListeners) {
                listener.onResult(stats, sensorPoint);
            }
            point = sensorPoint;
        }
        // Without map geometry, the point is still stored, but the overlay is not drawn.
        MapGeometry geometry = mapOverlay.getMapGeometry();
        if (geometry != null) {
            geometry.latLonToPixel(latitude, longitude, this.pixelCoords);
            addPointToPath(point, pixelCoords[0], pixelCoords[1], true);
        } else {
            addPointToPath(point, 0, 0, false);
        }
    }

    /**
     * Adds the observer only once, comparing by identity, and prunes cleared references while
     * searching.
     */
    public synchronized void addListener(TrackListener observer) {
        Iterator iter = this.weakListeners.iterator();

        while (iter.hasNext()) {
            TrackListener listener = (TrackListener) ((WeakReference) iter.next()).get();
            if (listener == null) {
                iter.remove();
            } else if (listener == observer) {
                return;
            }
        }

        this.weakListeners.add(new WeakReference(observer));
    }

    /**
     * The surface field appears only while GPS is active, the model height is known and a panel
     * shows it; otherwise it is cleared.
     */
    public final void updateAltitudeStats() {
        if (this.app.settings.gpsActive && this.modelAltitude > -9999 && displayManager.hasListeners(surfaceAltitude.field)) {
            // Height above the model ground: lastAltitude 1250 m and modelAltitude 1200 m show 50,
            // multiplied by altitudeFactor.
            surfaceAltitude.value = String.format(Aplicacion.fallbackLocale, "%,.0f", (this.lastAltitude - this.modelAltitude) * this.app.settings.altitudeFactor);
            displayManager.publish(surfaceAltitude);
        } else {
            surfaceAltitude.clear();
        }

        AppSettings settings = this.app.settings;
        if (settings.gpsActive) {
            altitudeItem.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.lastAltitude * settings.altitudeFactor);
            displayManager.publish(altitudeItem);
        } else {
            altitudeItem.clear();
        }
    }

    public void addLocationListener(TrackPointListener listener) {
        if (!this.locationListeners.contains(listener)) {
            this.locationListeners.add(listener);
        }
    }

    /**
     * Each pair of fields is computed only if a panel shows one of them; the total field uses the
     * whole track, the other one only the current segment.
     */
    public final void updateSpeedStats() {
        if (app.settings.recording) {
            if (displayManager.hasListeners(averageSpeed.field) || displayManager.hasListeners(totalAverageSpeed.field)) {
                // speedConverter.scale turns the stored speeds into display units before
                // formatting.
                double averageSpeed1 = app.settings.speedConverter.scale(track.avgSpeed);
                double avg = app.settings.speedConverter.scale(track.getCurrent().avgSpeed);
                InstrumentFormatter.format(averageSpeed, avg, "%,.2f");
                InstrumentFormatter.format(totalAverageSpeed, averageSpeed1, "%,.2f");
                displayManager.publishAll(averageSpeed, totalAverageSpeed);
            }

            if (displayManager.hasListeners(averagePace.field) || displayManager.hasListeners(totalAveragePace.field)) {
                // Pace is split into whole minutes and seconds: a pace of 5.5 gives the value 5
                // and the suffix :30.
                double averagePace_1 = app.settings.paceFormatter.paceFor(track.avgSpeed);
                double averagePace1_1 = app.settings.paceFormatter.paceFor(track.getCurrent().avgSpeed);
                averagePace.value = String.valueOf((int) averagePace1_1);
                totalAveragePace.value = String.valueOf((int) averagePace_1);
                averagePace.suffix = String.format("%c%02d", ':', (int) ((averagePace1_1 - (int) averagePace1_1) * 60.0));
                totalAveragePace.suffix = String.format("%c%02d", ':', (int) ((averagePace_1 - (int) averagePace_1) * 60.0));
                displayManager.publishAll(averagePace, totalAveragePace);
            }

            if (displayManager.hasListeners(movingAverageSpeed.field) || displayManager.hasListeners(totalMovingAverageSpeed.field)) {
                double movingAverageSpeed1 = app.settings.speedConverter.scale(track.avgMovingSpeed);
                double pathMovingAverage = app.settings.speedConverter.scale(track.getCurrent().avgMovingSpeed);
                InstrumentFormatter.format(movingAverageSpeed, pathMovingAverage, "%,.2f");
                InstrumentFormatter.format(totalMovingAverageSpeed, movingAverageSpeed1, "%,.2f");
                displayManager.publishAll(movingAverageSpeed, totalMovingAverageSpeed);
            }

            if (displayManager.hasListeners(movingAveragePace.field) || displayManager.hasListeners(totalMovingAveragePace.field)) {
                double movingAveragePace1 = app.settings.paceFormatter.paceFor(track.avgMovingSpeed);
                double pathMovingPace = app.settings.paceFormatter.paceFor(track.getCurrent().avgMovingSpeed);
                movingAveragePace.value = String.valueOf((int) pathMovingPace);
                totalMovingAveragePace.value = String.valueOf((int) movingAveragePace1);
                movingAveragePace.suffix = String.format("%c%02d", ':', (int) ((pathMovingPace - (int) pathMovingPace) * 60.0));
                totalMovingAveragePace.suffix = String.format("%c%02d", ':', (int) ((movingAveragePace1 - (int) movingAveragePace1) * 60.0));
                displayManager.publishAll(movingAveragePace, totalMovingAveragePace);
            }
        } else {
            averageSpeed.clear();
            totalAverageSpeed.clear();
            averagePace.clear();
            totalAveragePace.clear();
            movingAverageSpeed.clear();
            totalMovingAverageSpeed.clear();
            movingAveragePace.clear();
            totalMovingAveragePace.clear();
        }
    }

    /**
     * The weather lookup is asynchronous; applyWeather saves the waypoint whether or not the
     * lookup succeeded.
     */
    public final void fetchWeather(Waypoint waypoint) {
        CurrentWeatherController controller = new CurrentWeatherController();
        controller.getCurrent(waypoint.latitude, waypoint.longitude, (currentWeather, errorMessage) -> applyWeather(waypoint, currentWeather, errorMessage));
    }

    /**
     * Distances are multiplied by distanceFactor into the display unit; the segment value comes
     * from the current path's length.
     */
    public final void updateDistanceStats() {
        AppSettings settings = app.settings;
        if (settings.recording) {
            double totalDist = this.track.totalDistance * settings.distanceFactor;
            double dist = this.track.getCurrent().length * this.app.settings.distanceFactor;
            InstrumentFormatter.format(distance, dist, "%,.2f");
            InstrumentFormatter.format(totalDistance, totalDist, "%,.2f");
            displayManager.publishAll(distance, totalDistance);
        } else {
            distance.clear();
            totalDistance.clear();
        }
    }

    /**
     * The waypoint is projected and made editable, then added to the track; one with a
     * non-negative id is also updated in storage.
     */
    public void saveWaypoint(Waypoint waypoint, boolean notify) {
        attachMapPosition(waypoint);
        waypoint.markerType = Waypoint.OVERLAY.EDITABLE;
        if (waypoint.id < 0) {
            track.addWaypoint(waypoint, notify);
        } else {
            track.addWaypoint(waypoint, notify);
            TrackRepository.update(waypoint);
        }
    }

    /**
     * Shows the accumulated gain from statsRecorder in the altitude unit; it is published whenever
     * a panel shows it, recording or not.
     */
    public final void updatePrecisionStat() {
        if (displayManager.hasListeners(precision.field)) {
            double gain = accumulatedGain * app.settings.altitudeFactor;
            InstrumentFormatter.format(precision, gain, "%,.2f");
            displayManager.publish(precision);
        } else {
            precision.clear();
        }
    }

    /**
     * Appends a point to the current path; projected is false when there was no map geometry, and
     * then x and y are not used for drawing.
     */
    public final void addPointToPath(TrackPoint2 point, int x, int y, boolean projected) {
        TrackPath path = track.getCurrent();
        // The first point of a path sets its start time, dates the track if this is its only
        // segment, and may create the start waypoint.
        boolean firstPoint = path.size() == 0;
        if (firstPoint) {
            path.startTime = point.time;
            if (track.getSegments().size() == 1) {
                track.setDate(new Date(point.time));
            }
            // The start waypoint is created with type 38; with weather on, it is saved only when
            // the weather reply arrives.
            if (autoWaypointEnabled) {
                Waypoint waypoint = new Waypoint(track, x, y, point.longitude, point.latitude, point.altitude, new Date(), 38, null, "");
                if (weatherEnabled) {
                    fetchWeather(waypoint);
                } else {
                    saveWaypoint(waypoint, true);
                }
                if (!weakListeners.isEmpty()) {
                    notifyWaypointAdded(waypoint);
                }
            }
        }
        // The point is stored before anything is drawn or any observer is notified.
        path.appendPoint(point, false);
        if (projected) {
            // with sensor colouring the whole path is redrawn when the sensor value changes
            if (point instanceof ThresholdPoint && track.colorMode == 2 && (firstPoint || ((ThresholdPoint) point).getThreshold(5) != lastSensorValue)) {
                // Any change in the index 5 value (the signal value written by onResult) rebuilds
                // the whole overlay so the colours follow it; otherwise only one pixel point is
                // appended.
                lastSensorValue = ((ThresholdPoint) point).getThreshold(5);
                mapOverlay.loadItems(null, -1);
            } else {
                mapOverlay.addPathPoint(x, y, firstPoint);
            }
        }
        // Observers hear about every point; firstPoint tells them a new segment began.
        if (!weakListeners.isEmpty()) {
            notifyPointAdded(point, firstPoint);
        }
    }

    /**
     * Shows the integer gradient from statsRecorder; the unit " %" is set in loadSettings.
     */
    public final void updateSlopeStat() {
        if (app.settings.recording && displayManager.hasListeners(slope.field)) {
            slope.value = String.valueOf(gradient);
            displayManager.publish(slope);
        } else {
            slope.clear();
        }
    }

    /**
     * If no new segment starts (the current one has no points yet), nothing else happens, although
     * the auto waypoint above may already have been added.
     */
    public void stopTracking(boolean trim, boolean autoSegment) {
        // The end waypoint is placed on the last point of the segment being closed.
        if (autoWaypointEnabled) createAutoWaypoint();
        TrackPath path = track.getCurrent();
        // startNewSegment returns the same path when no new segment was created; the method then
        // stops before touching marks, saves or statsRecorder.
        if (track.startNewSegment() == path) return;
        // For an auto segment, the previous segment's last point is copied as the first point of
        // the new one, so the segments join without a gap.
        if (autoSegment) {
            TrackPoint2 currentLocation = path.lastPoint();
            if (currentLocation != null)
                addTrackPoint(currentLocation.longitude, currentLocation.latitude, currentLocation.altitude, currentLocation.time);
        }

        // Per-segment marks restart from 0; with useTotals, marks keep counting over the whole
        // track.
        if (!app.settings.useTotals) {
            lastDistanceMark = 0;
            lastAscentMark = 0;
            lastDescentMark = 0;
        }
        // trim also saves the track in the background without a handler.
        if (trim) {
            this.track.setSelectedWaypoint(null);
            TrackDbOps.saveTrackWithThumbnailAsync(this.track, null, false, false);
        }
        // statsRecorder is pointed at the new current path and restarted so its per-segment values
        // start fresh.
        PaceTrackerBase recorder = statsRecorder;
        if (recorder != null) {
            recorder.setTrack(track.getCurrent());
            statsRecorder.start();
        }
    }

    /**
     * The two bearing fields appear only while GPS is active and a panel shows either of them.
     */
    public final void updateBearingStats() {
        if (this.app.settings.gpsActive && (displayManager.hasListeners(gpsBearing.field) || displayManager.hasListeners(magneticBearing.field))) {
            gpsBearing.value = String.format(Aplicacion.fallbackLocale, "%03.0f", this.heading * this.app.settings.angleFactor);
            // Magnetic bearing is the GPS heading minus the compass declination; %03.0f pads to
            // three digits, so 7 is shown as 007.
            magneticBearing.value = String.format(Aplicacion.fallbackLocale, "%03.0f", (this.heading - CompassTracker.getInstance().getDeclination()) * this.app.settings.angleFactor);
            displayManager.publishAll(gpsBearing, magneticBearing);
        } else {
            gpsBearing.clear();
            magneticBearing.clear();
        }
    }

    /**
     * Adds a type 15 waypoint at the current segment's last point, with an HTML summary of the
     * segment as its description.
     */
    public final void createAutoWaypoint() {
        TrackPath path = track.getCurrent();
        TrackPoint2 point = path.lastPoint();
        if (point != null) {
            // An existing type 15 waypoint at the same coordinates with the same time blocks a
            // duplicate when this is called twice for one point.
            for (Waypoint existing : track.getWaypoints()) {
                if (existing.type == 15 && existing.latitude == point.latitude && existing.longitude == point.longitude) {
                    Date date = existing.date;
                    if (date != null && point.time == date.getTime())
                        return;
                }
            }
            String description = TrackReportHtml.buildRouteHtml(path);
            Waypoint waypoint = new Waypoint(track, 0, 0, point.longitude, point.latitude, point.altitude, new Date(point.time), 15, null, description);
            // The weather lookup is used only when the track has recorded more than one hour.
            if (weatherEnabled && track.totalTime > 60 * 60 * 1000) fetchWeather(waypoint);
            else saveWaypoint(waypoint, true);
        }
    }

    /**
     * Changes the GPS profile only when the mode actually changes; GPS already running is
     * restarted with the new interval.
     */
    public void applyGpsMode(int mode) {
        AppSettings settings = this.app.settings;
        if (settings.gpsStatus != mode) {
            settings.gpsStatus = mode;
            // Mode 0 returns to the profile values read by loadSettings.
            if (mode == 0) {
                minTime = configuredMinTime;
                this.minDistance = configuredMinDistance;
                accuracyThreshold = configuredAccuracy;
            } else if (mode == 1) {
                minTime = 0;
                this.minDistance = 5;
                accuracyThreshold = Integer.MAX_VALUE;
            } else if (mode == 2) {
                minTime = 30000;
                this.minDistance = 80;
                accuracyThreshold = 50;
            } else if (mode == 3) {
                minTime = 60 * 60000;
                this.minDistance = 80;
                accuracyThreshold = 50;
            }
            if (settings.gpsActive) {
                restartRecording(false, minTime);
            }
            // The watchdog period follows configuredMinTime, not the mode's minTime: 5 s gives 20
            // s, raised to the 60 s floor, and 30 s gives 120 s.
            gpsWatchdogPeriod = configuredMinTime * 4;
            if (gpsWatchdogPeriod < 60 * 1000) {
                gpsWatchdogPeriod = 60 * 1000;
            }
            if (this.app.settings.recording && noGpsAlertEnabled) {
                startGpsWatchdog();
            }
            // statsRecorder receives the new minimum distance together with the auto-segment
            // limits.
            PaceTrackerBase recorder = statsRecorder;
            if (recorder != null) {
                recorder.configure(autoSegmentDistance, autoSegmentAltitude, this.minDistance, maxNoMovementTime);
            }
        }
    }

    /**
     * Applies only the change of the barometer altitude caused by this calibration: 412 m before
     * and 405 m after give an offset of -7 m.
     */
    public final void calibrateBarometer(Location location) {
        double prevAltitude = barometer.getAltitudeMeters();

        if (!barometer.updateFromLocation(location, baroManual, baroAutoCalibrate)) return;

        double delta = barometer.getAltitudeMeters() - prevAltitude;
        addAltitudeOffset(delta, app.settings.recording);
    }

    /**
     * Sun times are recomputed at most once an hour and only if a panel shows sunrise or sunset; a
     * null location is skipped.
     */
    public final void updateSunTimes(Location location) {
        if (location != null && (displayManager.hasListeners(sunsetItem.field) || displayManager.hasListeners(sunriseItem.field))) {
            long now = System.currentTimeMillis();
            if (now - lastSunTime > 3600 * 1000) {
                lastSunTime = now;
                SunTimes.fillSunTimes(sunsetItem, sunriseItem, location.getLatitude(), location.getLongitude(), sunAngle);
                displayManager.publishAll(sunriseItem, sunsetItem);
                lastSunTime = now;
            }
        }
    }

    /**
     * Time fields are split before their last three characters: a text such as 1:02:03 yields the
     * value 1:02 and the suffix :03.
     */
    public final void updateTimeStats() {
        TrackPath path = track.getCurrent();
        if (app.settings.recording) {
            String displayTime = FormatUtils.formatHoursMinutesSecondsFromMillis(path.pausedTime);
            // The segment recording time shown is the path's pausedTime value.
            recordingTime.value = displayTime.substring(0, displayTime.length() - 3);
            recordingTime.suffix = displayTime.substring(displayTime.length() - 3);
            displayManager.publish(recordingTime);

            if (displayManager.hasListeners(totalRecordingTime.field)) {
                String strTotTime = FormatUtils.formatHoursMinutesSecondsFromMillis(track.totalTime);
                totalRecordingTime.value = strTotTime.substring(0, strTotTime.length() - 3);
                totalRecordingTime.suffix = strTotTime.substring(strTotTime.length() - 3);
                displayManager.publish(totalRecordingTime);
            }

            if (displayManager.hasListeners(movingTime.field)) {
                // The segment moving time shown is pausedTime minus movingTime; when that
                // difference is not positive, the previous text is published again.
                long total = path.pausedTime;
                long stopped = path.movingTime;
                if (total - stopped > 0) {
                    String mtime = FormatUtils.formatHoursMinutesSecondsFromMillis(total - stopped);
                    movingTime.value = mtime.substring(0, mtime.length() - 3);
                    movingTime.suffix = mtime.substring(mtime.length() - 3);
                }
                displayManager.publish(movingTime);
            }

            if (displayManager.hasListeners(totalMovingTime.field)) {
                Track current = this.track;
                long total = current.totalTime;
                long stopped = current.stoppedTime;
                if (total - stopped > 0) {
                    String mtime = FormatUtils.formatHoursMinutesSecondsFromMillis(total - stopped);
                    totalMovingTime.value = mtime.substring(0, mtime.length() - 3);
                    totalMovingTime.suffix = mtime.substring(mtime.length() - 3);
                }
                displayManager.publish(totalMovingTime);
            }
        } else {
            totalRecordingTime.clear();
            recordingTime.clear();
            totalMovingTime.clear();
            movingTime.clear();
        }
    }

    /**
     * On pause, the overlay stops drawing and the state is saved; GPS kept on only for display
     * (see canAutoStart) is shut down, and whether an external receiver was used is remembered.
     */
    @Override
    public void pause() {
        state = TrackerService.TrackerState.PAUSED;
        this.mapOverlay.setDrawing(false);
        saveStateAsync();

        // Stopping the collection clears settings.externalGps, so it is read into wasExternalGps
        // first.
        if (canAutoStart()) {
            wasExternalGps = this.app.settings.externalGps;
            stopCollection(true);
            Aplicacion.instance.eventBus.post(new VisitableNode(this));
        }
    }

    /**
     * A mark sounds when a value has grown by at least one step since the last mark: with a step
     * of 1000 and a mark at 1000, a distance of 2350 sets the mark to 2000 and plays the alarm.
     */
    public final void checkMarks() {
        AppSettings settings = app.settings;
        if (settings.ttsEnabled) {
            double length = settings.useTotals ? track.totalDistance : track.getCurrent().length;
            int distanceStep = app.settings.distanceMarkStep;
            if (length - lastDistanceMark >= distanceStep) {
                // The mark is rounded down to a multiple of the step, so a long gap between checks
                // gives one alarm, not several.
                lastDistanceMark = (int) length / distanceStep * distanceStep;
                playMarkAlarm();
            }

            double ascentValue = app.settings.useTotals ? track.totalAscent : track.getCurrent().ascent;
            int ascentStep = app.settings.altitudeMarkStep;
            if (ascentValue - lastAscentMark >= ascentStep) {
                lastAscentMark = (int) ascentValue / ascentStep * ascentStep;
                playMarkAlarm();
            }

            double descentValue = app.settings.useTotals ? track.totalDescent : track.getCurrent().descent;
            int descentStep = app.settings.altitudeMarkStep;
            if (descentValue - lastDescentMark >= descentStep) {
                lastDescentMark = (int) descentValue / descentStep * descentStep;
                playMarkAlarm();
            }
        }
    }

    /**
     * The value shown is currentAverageSpeed from statsRecorder, formatted without decimals.
     */
    public final void updateGridBearingStat() {
        if (app.settings.recording && displayManager.hasListeners(gridBearing.field)) {
            gridBearing.value = String.format(Aplicacion.fallbackLocale, "%,.0f", currentAverageSpeed);
            displayManager.publish(gridBearing);
        } else {
            gridBearing.clear();
        }
    }

    /**
     * Resume restarts GPS only if pause stopped it, that is the state is PAUSED and GPS is still
     * flagged active without other users; it then always marks the logger as started and drawing.
     */
    @Override
    public void resume() {
        if (this.state == TrackerService.TrackerState.PAUSED && canAutoStart()) {
            startGpsService();
            // The external receiver is used if it was in use at pause time or is flagged now.
            wasExternalGps = wasExternalGps || app.settings.externalGps;
            startLogging(wasExternalGps, false, minTime);
            Aplicacion.instance.eventBus.post(new VisitableNode(this));
        }

        state = TrackerService.TrackerState.STARTED;
        this.mapOverlay.setDrawing(true);
    }

    /**
     * Always stops location updates, clears the external flag and unsubscribes the barometer; when
     * collectionWasStarted is true, it also ends calibration and stops the GPS service.
     */
    public final void stopCollection(boolean collectionWasStarted) {
        // Updates are stopped on the main thread, where requestGpsUpdates started them.
        this.app.runOnMainThread(() -> stopGpsUpdates());
        AppSettings settings = this.app.settings;
        settings.externalGps = false;

        if (this.barometer != null) {
            this.barometer.unsubscribe(this, settings.barometerRate);
        }

        if (collectionWasStarted) {
            if (this.calibrating) {
                stopCalibration();
            }

            stopGpsService();
        }
    }

    /**
     * Swaps the recorded track: listener registration moves from the old track to the new one, and
     * a new statsRecorder is built from the minTime and minDistance in effect now.
     */
    public void setTrack(Track track) {
        if (this.track != null)
            this.track.removeListener(this);
        this.track = track;
        this.mapOverlay.setTrack(track);
        this.track.addListener(this);
        // Later changes to minTime or minDistance do not rebuild this filter; only configure is
        // called again, and it receives the distance and the limits.
        this.statsRecorder = TrackFilters.createFilter(track, recorderListener, minTime, this.minDistance);
        this.statsRecorder.configure(autoSegmentDistance, autoSegmentAltitude, this.minDistance, maxNoMovementTime);

        for (Waypoint waypoint : track.getWaypoints()) {
            waypoint.markerType = Waypoint.OVERLAY.EDITABLE;
        }
        // Marks are recalculated from the new track's totals so that its existing distance does
        // not trigger an alarm at once.
        initMarks();
        mapOverlay.loadItems(null, -1);
        updateAllDisplay();
        app.eventBus.post(new EventType(0));
    }

    /**
     * Reads the active profile's preferences into fields, recomputes the derived limits, restarts
     * GPS when the source changed, and sets the unit labels of every field.
     */
    @Override
    public void loadSettings() {
        loadCalibrationTime();
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(this.app.settings.profileName);

        this.autoWaypointEnabled = prefs.getBoolean("app_wpt_first", false);
        this.configuredMinTime = PreferenceUtils.getLong(prefs, "gps_time", 0L);
        this.configuredMinDistance = PreferenceUtils.getInt(prefs, "gps_dist", 20);
        this.configuredAccuracy = PreferenceUtils.getInt(prefs, "gps_precision", 80);
        // An accuracy preference of 0 means no limit and is stored as Integer.MAX_VALUE.
        if (this.configuredAccuracy == 0) this.configuredAccuracy = Integer.MAX_VALUE;

        // Both preferences are in minutes and stored in milliseconds: 5 becomes 300000.
        this.autoSegmentTime = PreferenceUtils.getLong(prefs, "app_autotime", 0L) * 60000L;
        this.markInterval = PreferenceUtils.getLong(prefs, "app_autotimetts", 0L) * 60000L;

        // A non-zero auto-segment distance under 100 internal units, or altitude under 10, is
        // reset to 0 and written back to the preference to avoid segments starting over and over.
        this.autoSegmentDistance = PreferenceUtils.getDouble(prefs, "app_autodist", 0.0) / this.app.settings.distanceFactor;
        if (autoSegmentDistance != 0 && autoSegmentDistance < 100) { // minimum allowed distance to avoid bouncing
            autoSegmentDistance = 0;
            prefs.edit().putString("app_autodist", "0").apply();
        }
        this.autoSegmentAltitude = (float) (PreferenceUtils.getFloat(prefs, "app_autoalt", 0.0F) / this.app.settings.altitudeFactor);
        if (autoSegmentAltitude != 0 && autoSegmentAltitude < 10) { // minimum allowed altitude to avoid bouncing
            autoSegmentAltitude = 0;
            prefs.edit().putString("app_autoalt", "0").apply();
        }

        // The autosave preference is in minutes, with a default of 0.25, which is 15 seconds.
        double autoSaveMinutes = PreferenceUtils.getDouble(prefs, "app_autosave", 0.25);

        gpsAlertEnabled = prefs.getBoolean("gps_aviso1", false);
        if (gpsAlertEnabled) {
            gpsAlertRingtone = prefs.getString("app_ringtone_aviso1", null);
        }
        noGpsAlertEnabled = prefs.getBoolean("gps_aviso_nogps", false);
        if (noGpsAlertEnabled) {
            noGpsRingtone = prefs.getString("app_ringtone_aviso_nogps", null);
        }
        autoSosAlarm = prefs.getBoolean("auto_sos2", false);
        recordStops = prefs.getBoolean("rec_stps", false);

        AppSettings settings = this.app.settings;
        // The profile's interval, distance and accuracy take effect only in GPS mode 0; the other
        // modes keep the values set by applyGpsMode.
        if (settings.gpsStatus == 0) {
            minTime = this.configuredMinTime;
            this.minDistance = this.configuredMinDistance;
            accuracyThreshold = this.configuredAccuracy;
            // Here the watchdog period comes from minTime, equal to configuredMinTime in this
            // mode, with the same 60-second floor.
            gpsWatchdogPeriod = minTime * 4;
            if (gpsWatchdogPeriod < 60 * 1000) {
                gpsWatchdogPeriod = 60 * 1000;
            }
            if (settings.recording) {
                if (this.noGpsAlertEnabled) {
                    startGpsWatchdog();
                } else {
                    cancelGpsWatchdog();
                }
            }
        }
        // 0.25 minutes becomes 15000 ms and 0.1 becomes 6000 ms; anything larger is capped at
        // 15000 ms.
        autoSaveInterval = (long) (autoSaveMinutes * 60000.0);
        if (autoSaveInterval > 15 * 1000) {
            autoSaveInterval = 15 * 1000;
        }

        resetSunTime();
        initMarks();

        this.sunAngle = PreferenceUtils.getDouble(prefs, "dashboard_sun", 90.833);
        this.nmeaEnabled = prefs.getBoolean("gps_nmea", true);
        this.defaultTrackFolder = prefs.getString("def_tk_fol_val", WptFolders.validFolder("--@"));
        // The folder is filled in only for a track that has none, such as the one built in the
        // constructor.
        if (this.track.folder == null)
            this.track.setFolder(defaultTrackFolder);

        this.multitrackAuto = prefs.getBoolean("multitrack_auto", false);
        okMapAuto = prefs.getBoolean("okmap_auto", false);
        mapMyTracksAuto = prefs.getBoolean("mapmytracks_auto", false);
        gpsGateAuto = prefs.getBoolean("gpsgate_auto", false);

        weatherEnabled = prefs.getBoolean("ad_weath", false);

        // Turning the barometer off unsubscribes this logger; turning it on only fetches the
        // manager, and startLogging subscribes later.
        if (this.app.settings.barometerEnabled) {
            this.barometer = BarometerManager.getInstance();
        } else if (this.barometer != null) {
            this.barometer.unsubscribe(this, this.app.settings.barometerRate);
        }

        this.useDemAltitude = prefs.getBoolean("gps_fromdem", false);
        long maxTimeNoMovement = PreferenceUtils.getLong(prefs, "maxTimeNoMovNewSeg", 0L) * 1000L;
        // The preference is in seconds: 0 turns the limit off (Long.MAX_VALUE), 10 is raised to
        // 15000 ms, and 120 becomes 120000 ms.
        maxNoMovementTime = maxTimeNoMovement == 0 ? Long.MAX_VALUE : maxTimeNoMovement < 15 * 1000 ? 15 * 1000 : maxTimeNoMovement;

        uiRefreshInterval = prefs.getBoolean("ui_sssp", false) ? 180 : 980;
        addGpsSensor = prefs.getBoolean("add_gps_sp", false);
        addGpsNetwork = prefs.getBoolean("add_gps_net", false);
        // The logger stays in locationListeners while speed logging or network monitoring needs
        // it.
        if (addGpsSensor) {
            addLocationListener(this);
        } else if (!this.app.settings.netSaving) {
            this.locationListeners.remove(this);
        }

        // When GPS is running, a changed offline setting needs a full stop and restart of the
        // service; otherwise updates are only restarted with the new interval.
        if (app.settings.gpsActive && GpsTracker.getInstance().isTracking()) {
            if (app.settings.noIntGps != GpsTracker.getInstance().isOffline()) {
                stopCollection(true);
                startLogging(app.settings.externalGps, false, !poorAccuracy ? minTime : 0L);
                startGpsService();
            } else {
                restartRecording(false, minTime);
            }
        }

        this.baroManual = false;
        baroAutoCalibrate = false;
        // With baro_auto on, a baro_auto_val of 0 selects automatic calibration and any other
        // value manual calibration.
        if (prefs.getBoolean("baro_auto", false)) {
            if (PreferenceUtils.getInt(prefs, "baro_auto_val", 0) == 0) baroAutoCalibrate = true;
            else baroManual = true;
        }

        if (statsRecorder != null) {
            statsRecorder.configure(autoSegmentDistance, autoSegmentAltitude, minDistance, maxNoMovementTime);
        }

        // Units are copied from the settings on each reload, so a change of unit system applies to
        // every field.
        slope.unit = " %";
        AppSettings var = app.settings;
        gridBearing.unit = var.angleUnit;
        gpsBearing.unit = var.angleUnit;
        magneticBearing.unit = gridBearing.unit;

        altitudeItem.unit = var.altitudeUnit;
        surfaceAltitude.unit = var.altitudeUnit;
        maxSpeedItem.unit = var.speedUnit;
        speedItem.unit = var.speedUnit;
        maxSpeedTotal.unit = var.speedUnit;
        distance.unit = var.distanceUnit;
        totalDistance.unit = var.distanceUnit;
        precision.unit = var.altitudeUnit;
        averageSpeed.unit = var.speedUnit;
        ascent.unit = var.altitudeUnit;
        descent.unit = var.altitudeUnit;
        maxAltitude.unit = var.altitudeUnit;
        minAltitude.unit = var.altitudeUnit;
        totalAverageSpeed.unit = var.speedUnit;
        totalAscent.unit = var.altitudeUnit;
        totalDescent.unit = var.altitudeUnit;
        movingAverageSpeed.unit = var.speedUnit;
        totalMovingAverageSpeed.unit = var.speedUnit;

        averagePace.unit = var.paceUnit;
        movingAveragePace.unit = var.paceUnit;
        totalAveragePace.unit = var.paceUnit;
        totalMovingAveragePace.unit = var.paceUnit;
        verticalSpeed.unit = this.app.settings.altitudeUnit + "/h";

        CompassTracker.getInstance().refreshLabels();
    }

    /**
     * Stops each live-tracking service that is active, whether or not it was started
     * automatically, and shows a toast for each.
     */
    public final void stopLiveTracking() {
        if (app.settings.liveTrackingActive) {
            app.tracker.stopService(TrackerService.TrackerType.LIVETRACKING);
            app.showToastResourceOnMain(R.string.stop_livetracking, 1, 4);
        }
        if (app.settings.okMapTrackingActive) {
            app.tracker.stopService(TrackerService.TrackerType.OKMAPTRACKING);
            app.showToastResourceOnMain(R.string.stop_livetracking2, 1, 4);
        }
        if (app.settings.gpsGateLiveOn) {
            app.tracker.stopService(TrackerService.TrackerType.GPSGATETRACKING);
            app.showToastResourceOnMain(R.string.stop_livetracking3, 1, 4);
        }
    }

    /**
     * Sets each mark to the largest step multiple already reached: 2350 with a step of 1000 gives
     * 2000, so only progress made after this call is announced.
     */
    public final void initMarks() {
        int distMarks = (int) (this.app.settings.useTotals ? track.totalDistance : track.getCurrent().length);
        int mark = this.app.settings.distanceMarkStep;
        lastDistanceMark = (distMarks / mark * mark);

        distMarks = (int) (this.app.settings.useTotals ? track.totalAscent : track.getCurrent().ascent);
        mark = this.app.settings.altitudeMarkStep;
        lastAscentMark = (distMarks / mark * mark);

        distMarks = (int) (this.app.settings.useTotals ? track.totalDescent : track.getCurrent().descent);
        mark = this.app.settings.altitudeMarkStep;
        lastDescentMark = (distMarks / mark * mark);
    }

    /**
     * Saving runs on the worker pool; saveState synchronizes on this logger, as restoreState does.
     */
    @Override
    public void saveStateAsync() {
        app.getWorkerPool().submit(() -> {
            saveState();
        });
    }

    /**
     * Mark alarms go through tts.attach; beginTracking registers this logger as a TtsManager
     * listener and stopRecording mode 0 removes it.
     */
    public final void playMarkAlarm() {
        tts.attach();
    }

    /**
     * Ascent and descent are shown for the segment and the whole track while recording; the
     * extremes appear only once the track holds a maximum elevation above -100000.
     */
    public final void updateAscentStats() {
        if (app.settings.recording && (displayManager.hasListeners(ascent.field) || displayManager.hasListeners(descent.field)
                || displayManager.hasListeners(totalAscent.field) || displayManager.hasListeners(totalDescent.field))) {
            totalAscent.value = String.format(Aplicacion.fallbackLocale, "%,.0f", track.totalAscent * app.settings.altitudeFactor);
            ascent.value = String.format(Aplicacion.fallbackLocale, "%,.0f", track.getCurrent().ascent * app.settings.altitudeFactor);
            totalDescent.value = String.format(Aplicacion.fallbackLocale, "%,.0f", track.totalDescent * app.settings.altitudeFactor);
            descent.value = String.format(Aplicacion.fallbackLocale, "%,.0f", track.getCurrent().descent * app.settings.altitudeFactor);
            displayManager.publishAll(ascent, totalAscent, descent, totalDescent);
        } else {
            ascent.clear();
            totalAscent.clear();
            descent.clear();
            totalDescent.clear();
        }
        if (app.settings.recording && track.maxElevation > -100000.0 && (displayManager.hasListeners(maxAltitude.field) || displayManager.hasListeners(minAltitude.field))) {
            maxAltitude.value = String.format(Aplicacion.fallbackLocale, "%,.0f", track.maxElevation * app.settings.altitudeFactor);
            minAltitude.value = String.format(Aplicacion.fallbackLocale, "%,.0f", track.minElevation * app.settings.altitudeFactor);
            displayManager.publishAll(maxAltitude, minAltitude);
        } else {
            maxAltitude.clear();
            minAltitude.clear();
        }
    }

    /**
     * Stride counts are added to both the segment and the track only while stride listening is on,
     * so steps counted after the recording stops are ignored.
     */
    @Override
    public void onStrides(int count) {
        if (strideListening) {
            track.getCurrent().sampleCount += count;
            track.stepCount += count;
            if (displayManager.hasListeners(strides.field) || displayManager.hasListeners(totalStrides.field)) {
                strides.value = String.valueOf(track.getCurrent().sampleCount);
                totalStrides.value = String.valueOf(track.stepCount);
                displayManager.publishAll(strides, totalStrides);
            }
        }
    }

    public void postServiceRefresh() {
        app.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));
    }

    /**
     * Current speed is shown whenever GPS is active, scaled and labelled by the speed converter.
     */
    public final void updateSpeedStat() {
        AppSettings settings = this.app.settings;
        if (settings.gpsActive) {
            double speed = settings.speedConverter.scale(this.speed);
            this.app.settings.speedConverter.appendScaledLabel(this.speedItem, speed);
            displayManager.publish(this.speedItem);
        } else {
            this.speedItem.clear();
        }
    }

    /**
     * Turns GPS on if needed, then for modes below 3 also starts a recording: mode 1 continues the
     * current segment, and modes 0 and 2 open a new one. Mode 3 only keeps GPS running. Returns
     * startLogging's error code, or 0.
     */
    public int beginTracking(boolean usingExternalGps, int mode) {
        tts.addListener(this);
        // When GPS fails to start, the error is returned before gpsActive is set and before any
        // recording state changes.
        if (!app.settings.gpsActive) {
            int result = startLogging(usingExternalGps, true, minTime);
            if (result != 0) return result;

            app.settings.gpsActive = true;
        }

        if (mode < 3) {
            app.settings.recording = true;
            loggingPaused = false;
            if (addGpsNetwork) startNetworkMonitoring();
            if (recordStops) {
                strideListening = true;
                StrideSensor.getInstance().addListener(this);
            }
            // stopTracking without trim starts the new segment without saving.
            if (mode != 1) stopTracking(false, false);
            if (noGpsAlertEnabled) startGpsWatchdog();
            if (autoSosAlarm && app.settings.sosAvailable) startSosAlarm();
            if (mapMyTracksAuto) app.tracker.startService(TrackerService.TrackerType.LIVETRACKING);
            if (gpsGateAuto) app.tracker.startService(TrackerService.TrackerType.GPSGATETRACKING);
            if (okMapAuto) app.tracker.startService(TrackerService.TrackerType.OKMAPTRACKING);
            if (multitrackAuto)
                app.tracker.startService(TrackerService.TrackerType.MULTITRACKING);

            // Timers start only after the recording flag is set, because their tasks cancel
            // themselves when recording is false.
            startAutoSegmentTimer();
            startMarkTimer();
            showNotification(mode);
            if (app.settings.keepScreenOn) {
                WakeHelper.acquire();
            }
        }
        // The GPS service is started for every mode so that fixes keep arriving in the background.
        startGpsService();
        saveStateAsync();

        app.refreshWidgets(true);
        Aplicacion.instance.eventBus.post(new VisitableNode(this));
        // With automatic calibration and more than an hour since the last one, a barometer
        // calibration starts; recording of fixes waits until it ends.
        if (baroAutoCalibrate && System.currentTimeMillis() - lastCalibrationTime > 60 * 60 * 1000) {
            startBarometer(app.settings.recording);
        }
        return 0;
    }

    /**
     * Vertical speed comes straight from statsRecorder, shown per hour in the altitude unit set in
     * loadSettings.
     */
    public final void updateVerticalSpeed() {
        if (this.app.settings.recording && displayManager.hasListeners(verticalSpeed.field)) {
            double speed = this.statsRecorder.getVerticalSpeed();
            Locale locale = Aplicacion.fallbackLocale;
            this.verticalSpeed.value = String.format(locale, "%,.0f", speed);
            displayManager.publish(this.verticalSpeed);
        } else {
            this.verticalSpeed.clear();
        }
    }

    /**
     * Called from addTrackPoint for each new point: index 3 receives the current speed when
     * addGpsSensor is set, and index 5 the signal level (0 when not connected) while network
     * monitoring is on.
     */
    @Override
    public void onResult(HeartRateZones sensors, ThresholdPoint point) {
        if (addGpsSensor) {
            point.addThreshold(3, speed);
            sensors.getOrCreateStats(3).addValue(speed);
        }
        if (app.settings.netSaving) {
            point.addThreshold(5, connected ? (float) signalLevel : 0.0F);
            sensors.getOrCreateStats(5).addValue(connected ? (float) signalLevel : 0.0F);
        }
    }

    /**
     * Restarts the internal GPS without stopping the service; it reports true only if startLogging
     * returned 0.
     */
    public boolean tryRestart() {
        stopCollection(false);
        return startLogging(false, false, poorAccuracy ? 0L : minTime) == 0;
    }

    /**
     * Both maxima are scaled and labelled by the speed converter: the total from the track, the
     * other one from the current segment.
     */
    public final void updateMaxSpeedStats() {
        if (this.app.settings.recording && (displayManager.hasListeners(maxSpeedItem.field) || displayManager.hasListeners(maxSpeedTotal.field))) {
            double maxTotal = this.app.settings.speedConverter.scale(this.track.maxSpeed);
            this.app.settings.speedConverter.appendScaledLabel(maxSpeedTotal, maxTotal);
            double max = this.app.settings.speedConverter.scale(this.track.getCurrent().maxSpeed);
            this.app.settings.speedConverter.appendScaledLabel(maxSpeedItem, max);
            displayManager.publishAll(this.maxSpeedItem, this.maxSpeedTotal);
        } else {
            this.maxSpeedItem.clear();
            this.maxSpeedTotal.clear();
        }
    }

    /**
     * Re-projects the waypoint that marks a new maximum altitude, minimum altitude or maximum
     * speed; other kinds are ignored.
     */
    @Override
    public void onExtreme(Track.Extreme type) {
        Waypoint waypoint;
        switch (type) {
            case MAXALT:
                waypoint = track.maxAltWaypoint;
                break;
            case MINALT:
                waypoint = track.minAltWaypoint;
                break;
            case MAXSPEED:
                waypoint = track.maxSpeedWaypoint;
                break;
            default:
                waypoint = null;
                break;
        }

        if (waypoint != null) applyMapOffset(waypoint);
    }

    /**
     * Tries an external receiver only when the Bluetooth check returns 0.
     */
    public boolean tryStartWithoutGps() {
        return GpsTracker.getInstance().checkBluetoothPermission() == 0 && startLogging(true, false, poorAccuracy ? 0L : minTime) == 0;
    }

    /**
     * True only when GPS is on without a recording and no live-tracking, navigation, routing,
     * geofencing or external-GPS mock session needs it, so pause may turn it off.
     */
    public final boolean canAutoStart() {
        AppSettings var = this.app.settings;
        return var.gpsActive && !var.recording
                && !var.multitrackActive && !var.okMapTrackingActive && !var.gpsGateLiveOn && !var.liveTrackingActive && !var.navigatingWaypoints
                && !var.routing && (!var.pendingMock || !var.externalGps)
                && !var.geofencing && !OverlayLayer.getInstance().isGeofenceActive();
    }

    /**
     * With remove set, only the saved state is deleted. Otherwise the flags are read back, the
     * track and any unsaved waypoints are reloaded, settings are applied, and restoreFromState
     * finishes on the main thread.
     */
    @Override
    public synchronized void restoreState(boolean remove) {
        if (remove) {
            StateStore.remove("ESTADO_TrackLogger");
            return;
        }
        Track currentTrack = null;
        BaseBundle bundle = StateStore.load("ESTADO_TrackLogger", null);
        if (bundle == null) bundle = new Bundle();
        boolean logging = bundle.getBoolean("logging", false);
        boolean tracking = bundle.getBoolean("tracking", false);
        boolean externalGps = bundle.getBoolean("externalGps", false);
        boolean sosAlarmActive = bundle.getBoolean("sosalarm", false);
        int gpsStatus = bundle.getInt("gpsStatus", 0);
        long trackId = bundle.getLong("track", -1L);
        boolean mocking = bundle.getBoolean("mocking", false);
        boolean netSaving = bundle.getBoolean("netSaving", false);
        long mockId = bundle.getLong("mockid", -1L);
        String mockPath = bundle.getString("mockpath");
        // A track id below 0 means the track was never stored, so only its waypoints can be
        // restored.
        if (trackId >= 0) currentTrack = TrackDbOps.loadTrack(trackId, true, true, false);
        // Unsaved waypoints are reloaded by id, and a new track is created to hold them if needed.
        long[] waypointsId = bundle.getLongArray("wpts");
        if (waypointsId != null && waypointsId.length > 0) {
            ArrayList<Waypoint> waypoints = TrackRepository.findByIds(Arrays.stream(waypointsId).boxed().collect(Collectors.toList()), false);
            if (currentTrack == null) currentTrack = new Track();
            currentTrack.setWaypoints(waypoints);
        }

        // Settings are loaded before the restore so that the restored session uses the current
        // profile.
        loadSettings();
        state = TrackerService.TrackerState.STARTING;
        final Track restoredTrack = currentTrack;
        // Every value is copied into a local variable so the main-thread lambda does not read the
        // bundle again.
        app.runOnMainThread(() -> restoreFromState(restoredTrack, gpsStatus, mocking, mockId, mockPath, logging, externalGps, netSaving, tracking, sosAlarmActive));
    }

    public double getCurrentAltitude() {
        return this.currentAltitude;
    }

    public void clearOverlay() {
        this.mapOverlay.clear();
    }

    @Override
    public TrackerService.TrackerType getType() {
        return TrackerService.TrackerType.TRACKLOGGER;
    }

    public int getHeading() {
        return this.heading;
    }

    /**
     * Code 0 selects the gps_logging text, code 1 gps_logging_cont, and any other value
     * gps_logging_newseg; the auto-segment limits are appended when either is non-zero.
     */
    public final void showNotification(int code) {
        String text = code == 0 ? this.app.getString(R.string.gps_logging) : code == 1 ? this.app.getString(R.string.gps_logging_cont) : this.app.getString(R.string.gps_logging_newseg);
        this.app.showErrorMessage(text + (this.autoSegmentTime == 0 && this.autoSegmentDistance == 0 ? "" : "\n" + this.app.getString(R.string.autosegment) + ":\n" + this.app.getString(R.string.minutos_autosegemt) + ": " + this.autoSegmentTime / 60000 + "\n" + this.app.getString(R.string.dist) + "(" + this.app.settings.distanceUnit + "): " + this.autoSegmentDistance * this.app.settings.distanceFactor), 1);
    }

    /**
     * Only pro and beta builds can mock; other builds get a toast.
     */
    public void startMockTrack(long id, String path) {
        if (!BuildFlags.pro && !BuildFlags.beta) {
            this.app.showToastResourceOnMain(R.string.soon, 1, 4);
            return;
        }

        AppSettings settings = app.settings;
        if (!settings.mocking) {
            mockTrackId = id;
            mockTrackPath = path;
            if (settings.recording || settings.gpsActive) {
                // With a track id or path, the current session is stopped before mocking; without
                // either, the mock is marked pending.
                if (id > -1 || path != null) {
                    stopRecording(0, null, true);
                } else {
                    settings.pendingMock = true;
                }
            }
            app.settings.mocking = true;
            startMockService(id, path);
        }
    }

    @Override
    public RecordingTrackOverlay getOverlay() {
        return this.mapOverlay;
    }

    public Track getCurrentTrack() {
        return this.track;
    }

    /**
     * The mock service receives the track id and path as extras; when a foreground start fails,
     * both mock flags are cleared.
     */
    public final void startMockService(long id, String path) {
        Intent service = new Intent(app, MockGpsService.class);
        service.putExtra("trackid", id);
        service.putExtra("trackpath", path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                app.startForegroundService(service);
            } catch (Exception ignore) {
                app.settings.mocking = false;
                app.settings.pendingMock = false;
            }
        } else {
            app.startService(service);
        }
    }

    @Override
    public void start(Object... args) {
        super.start(args);
    }

    /**
     * Hands the fix to statsRecorder for the current path, copies its derived values, refreshes
     * the recording fields, checks spoken marks and updates widgets.
     */
    public final void recordLocationStats(Location location, long now) {
        statsRecorder.record(track.getCurrent(), location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getTime(), location.hasSpeed(), location.getSpeed());
        currentAverageSpeed = statsRecorder.getCurrentAverageSpeed();
        gradient = statsRecorder.getGradient();
        accumulatedGain = statsRecorder.getAccumulatedGain();

        updatePrecisionStat();
        updateVerticalSpeed();
        updateSpeedStats();
        updateDistanceStats();
        updateAscentStats();
        updateTimeStats();
        updateSlopeStat();
        updateGridBearingStat();
        updateMaxSpeedStats();
        checkMarks();

        app.refreshWidgets(false);
    }

    /**
     * Starts a pending recording, or cancels the one in progress.
     */
    public void toggleRecording(long autoSize) {
        // A pending recording is either cancelled, restoring the saved values, or started; during
        // an active recording, only an error toast is shown.
        Aplicacion app = this.app;
        AppSettings settings = app.settings;
        // Cancelling puts the saved interval, distance and accuracy back through
        // applyTrackingConfig, which also ends the session.
        if (settings.pendingRecording) {
            settings.pendingRecording = false;
            if (pendingRecorder != null) {
                pendingRecorder.cancel();
                applyTrackingConfig(pendingRecorder.getMinTime(), pendingRecorder.getMinDistance(),
                        pendingRecorder.getAccuracy(),
                        pendingRecorder.isRecordingStops());
            } else {
                applyTrackingConfig(minTime, this.minDistance, accuracyThreshold, false);
            }
            pendingRecorder = null;
        } else if (!settings.recording) {
            // The current values are saved in the PendingRecorder before being overwritten.
            settings.pendingRecording = true;
            if (pendingRecorder != null) {
                pendingRecorder.cancel();
            }
            pendingRecorder = new PendingRecorder(minTime, this.minDistance, accuracyThreshold, autoSize);
            pendingRecorder.setListener(fg -> onPendingTrack(fg));
            pendingRecorder.start();
            // Zero interval and distance with no accuracy limit let every fix in while the
            // position is being collected.
            minTime = 0;
            this.minDistance = 0;
            accuracyThreshold = Integer.MAX_VALUE;
            createNewTrack();
            beginTracking(this.app.settings.externalGps, 0);
        } else {
            app.showToastResourceOnMain(R.string.err_stop_rec, 0, 3);
        }
    }

    @Override
    public void stop() {
    }

    /**
     * True while the track's layer is hidden; the menus then offer to show it.
     */
    public boolean isOverlayVisible() {
        return !this.mapOverlay.drawing;
    }

    public boolean startSosAlarm() {
        return sosAlarm.start();
    }

    /**
     * Posts the interval on the event bus, then starts the tracker with configuredAccuracy, not
     * the active accuracyThreshold.
     */
    public final void requestGpsUpdates(long time, GpsTracker gpsTracker, boolean externalGps, boolean fromUi) {
        app.eventBus.post(new TrackIdEvent(time));
        gpsTracker.start(externalGps, fromUi, time, configuredAccuracy, gpsLocationListener);
    }

    /**
     * Sets gpsServiceRunning first so that a stopGpsService connection still in progress does not
     * stop the newly started service.
     */
    public final void startGpsService() {
        gpsServiceRunning = true;
        Intent intent = new Intent(app, GpsService.class);
        intent.putExtra("minTime", configuredMinTime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                app.startForegroundService(intent);
            } catch (Exception e) {
                // When the foreground start fails, a flag is stored in the default preferences and
                // the whole session is stopped.
                ProfileUtils.getDefaultEditor().putBoolean("err_bkg_srv", true).apply();
                stopRecording(0, null, false);
            }
        } else {
            app.startService(intent);
        }

        app.startWearableServices();
    }

    /**
     * The weather text becomes a text overlay on the waypoint when a result arrived; the waypoint
     * is saved either way.
     */
    public final void applyWeather(Waypoint waypoint, CurrentWeather currentWeather, String errorMessage) {
        if (currentWeather != null) {
            waypoint.addOverlay(new MediaOpener(MediaOpener.MediaType.TEXTO, currentWeather.toString(), 0));
        }
        saveWaypoint(waypoint, true);
    }

    /**
     * Runs every gpsWatchdogPeriod milliseconds; it sounds the alarm when the last fix is older
     * than one period and cancels itself once recording stops or the alert is disabled.
     */
    public final void startGpsWatchdog() {
        cancelGpsWatchdog();
        this.gpsWatchdogTimer = new Timer();
        TimerTask watchdogTask = new TimerTask() {
            @Override
            public void run() {
                if (app.settings.recording && noGpsAlertEnabled) {
                    Location location = lastLocation;
                    // Without any fix the time is taken as 0, so the first check always raises the
                    // alarm.
                    long gpsTime = location == null ? 0 : location.getTime();
                    if (System.currentTimeMillis() - gpsTime > gpsWatchdogPeriod) {
                        VibrationHelper.vibrateAlarm();
                        if (app.settings.sosRunning) {
                            eventBus.post(new SosEvent());
                        }
                        AlertSoundManager.playSound(noGpsRingtone);
                    }
                } else {
                    cancelGpsWatchdog();
                }
            }
        };

        gpsWatchdogTimer.schedule(watchdogTask, gpsWatchdogPeriod, gpsWatchdogPeriod);
    }

    /**
     * Periodically closes the current segment on the main thread; periods under 45 seconds are
     * raised to 45, so 30 s becomes 45 s.
     */
    public final void startAutoSegmentTimer() {
        if (autoSegmentTime <= 0) {
            return;
        }

        if (autoSegmentTime < 45 * 1000) {
            autoSegmentTime = 45 * 1000;
        }
        cancelAutoSegmentTimer();
        autoSegmentTimer = new Timer();
        TimerTask autoSegmentTask = new TimerTask() {
            @Override
            public void run() {
                if (app.settings.recording) {
                    // A segment without points is left alone, so periods without fixes create no
                    // empty segments.
                    if (track.getCurrent().lastPoint() != null) {
                        app.runOnMainThread(() -> stopTracking(true, true));
                    }
                } else {
                    cancelAutoSegmentTimer();
                }
            }
        };
        autoSegmentTimer.schedule(autoSegmentTask, autoSegmentTime, autoSegmentTime);
    }

    /**
     * Scheduled only when speech is on and markInterval is non-zero; the task cancels itself once
     * speech is off, recording stops or the interval is no longer positive.
     */
    public final void startMarkTimer() {
        if (app.settings.ttsEnabled && markInterval != 0) {
            cancelMarkTimer();
            markTimer = new Timer();
            TimerTask markTask = new TimerTask() {
                @Override
                public void run() {
                    AppSettings settings = app.settings;
                    if (settings.ttsEnabled && settings.recording && markInterval > 0) {
                        playMarkAlarm();
                    } else {
                        cancelMarkTimer();
                    }
                }
            };
            markTimer.schedule(markTask, markInterval, markInterval);
        }
    }

    /**
     * Writes the session flags, GPS mode, track id and, while mocking, the mock source;
     * restoreState reads the same keys.
     */
    public final void saveState() {
        synchronized (this) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("activo", true);
            bundle.putBoolean("mocking", this.app.settings.mocking);
            if (app.settings.mocking) {
                bundle.putLong("mockid", mockTrackId);
                bundle.putString("mockpath", mockTrackPath);
            }
            bundle.putBoolean("logging", this.app.settings.recording);
            bundle.putBoolean("tracking", this.app.settings.gpsActive);
            bundle.putBoolean("externalGps", this.app.settings.externalGps);
            bundle.putBoolean("netSaving", this.app.settings.netSaving);
            bundle.putBoolean("sosalarm", this.sosAlarm.isRunning());
            bundle.putInt("gpsStatus", this.app.settings.gpsStatus);
            // Waypoint ids are saved only for an unsaved track (dbId below 0), which cannot be
            // reloaded by id.
            if (track.dbId < 0 && !track.getWaypoints().isEmpty()) {
                bundle.putLongArray("wpts", track.getWaypoints().stream().mapToLong(w -> getWaypointId(w)).toArray());
            }
            bundle.putLong("track", track.dbId);

            StateStore.save(bundle, "ESTADO_TrackLogger");
        }
    }

    /**
     * Clears the flag first, so processLocation resumes reading the barometer and recording fixes.
     */
    public void stopCalibration() {
        this.calibrating = false;

        if (barometer == null) {
            barometer = BarometerManager.getInstance();
        }

        barometer.stopCalibration();
    }

    /**
     * A null track leaves the current one in place, but the refresh event is still posted.
     */
    public final void loadTrack(Track track) {
        if (track != null) {
            setTrack(track);
        }

        app.eventBus.post(new EventType(0));
    }

    /**
     * Stops any session, stops the mock service through a bind, and clears both mock flags.
     */
    public void stopMockTrack() {
        AppSettings settings = app.settings;
        if (settings.mocking) {
            mockTrackId = -1;
            mockTrackPath = null;
            if (settings.recording || settings.gpsActive) {
                stopRecording(0, null, true);
            }
            unbindMockService();
            app.settings.mocking = false;
            app.settings.pendingMock = false;
        }
    }

    /**
     * The database load runs on the caller's thread, normally the worker pool, and the swap
     * happens on the main thread.
     */
    public final void loadTrackById(long trackId) {
        final Track track = TrackDbOps.loadTrack(trackId, true, true, true);

        app.runOnMainThread(() -> loadTrack(track));
    }

    /**
     * Binds without creating the service, unbinds inside the callback, then stops the service.
     */
    public final void unbindMockService() {
        Intent mockService = new Intent(app, MockGpsService.class);
        Aplicacion.instance.bindService(mockService, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Service mockService = ((MockGpsService.LocalBinder) service).getService();
                Aplicacion.instance.unbindService(this);
                mockService.stopSelf();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }
        }, 0);
    }

    /**
     * Applies the restored flags on the main thread: sets the track and GPS mode, resumes mocking,
     * recording or GPS-only tracking and the SOS alarm, registers with the tracker, and ends in
     * the PAUSED state.
     */
    public final void restoreFromState(Track restoredTrack, int gpsStatus, boolean mocking, long mockId, String mockPath, boolean logging,
            boolean externalGps, boolean netSaving, boolean tracking, boolean sosAlarmActive) {
        if (restoredTrack != null) {
            setTrack(restoredTrack);
            applyGpsMode(gpsStatus);
        } else {
            // With nothing restored, setTrack is called on the current track to rebuild
            // statsRecorder and the overlay.
            setTrack(track);
        }
        if (mocking) {
            startMockTrack(mockId, mockPath);
        }
        // A restored recording continues its current segment (mode 1), and network monitoring is
        // restarted when it was on.
        if (logging) {
            beginTracking(externalGps, 1);
            if (netSaving) {
                startNetworkMonitoring();
            }
        } else if (tracking) {
            // GPS used only for display is just flagged active here; resume starts it later
            // because the state ends as PAUSED and canAutoStart is then true.
            AppSettings settings = this.app.settings;
            // When navigation, routing or geofencing needs GPS, it is started right away in mode
            // 3, without recording.
            if (!settings.navigatingWaypoints && !settings.routing && !settings.geofencing && !OverlayLayer.getInstance().isGeofenceActive()) {
                this.app.settings.gpsActive = true;
                this.wasExternalGps = externalGps;
            } else {
                beginTracking(externalGps, 3);
            }
        }
        // With autoSosAlarm, beginTracking already starts the alarm for a recording, so it is only
        // restarted here when that option is off.
        if (sosAlarmActive && !autoSosAlarm) {
            startSosAlarm();
        }
        app.tracker.addService(this);
        // The PAUSED state lets the next resume call start GPS if needed.
        state = TrackerService.TrackerState.PAUSED;
        Aplicacion.instance.eventBus.post(new VisitableNode(this));
    }

    public void stopSosAlarm() {
        if (Aplicacion.instance.settings.sosAvailable) {
            sosAlarm.stop();
        }
    }

    /**
     * Called when the pending recording finishes: restores the saved request values, ending the
     * temporary session, saves the averaged position as a waypoint when one exists, and vibrates.
     */
    public final void onPendingTrack(Track pendingTrack) {
        app.settings.pendingRecording = false;
        applyTrackingConfig(pendingRecorder.getMinTime(), pendingRecorder.getMinDistance(), pendingRecorder.getAccuracy(), pendingRecorder.isRecordingStops());
        Waypoint waypoint = PendingRecorder.averagePosition(pendingTrack);
        if (waypoint != null) {
            saveWaypoint(waypoint, true);
            mapOverlay.loadItems(null, -1);
            app.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));
            app.showToastResourceOnMain(R.string.pos_created, 0, 4);
        }
        VibrationHelper.vibrateAlarm();
    }

    /**
     * Stopping is done through a bind; the service stops itself only if gpsServiceRunning is still
     * false when the connection arrives.
     */
    public final void stopGpsService() {
        gpsServiceRunning = false;
        Intent gpsService = new Intent(app, GpsService.class);
        Aplicacion.instance.bindService(gpsService, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Service gpsService = ((GpsService.LocalBinder) service).getService();
                Aplicacion.instance.unbindService(this);
                if (!gpsServiceRunning) {
                    gpsService.stopSelf();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }
        }, 0);
    }

    /**
     * Returns -1 unless recording with a connected network.
     */
    public int getSignalLevel() {
        return this.app.settings.recording && this.connected ? this.signalLevel : -1;
    }

    /**
     * The timer is cancelled and purged; the field keeps the cancelled Timer, and start methods
     * create a new one.
     */
    public final void cancelMarkTimer() {
        Timer markTimer = this.markTimer;
        if (markTimer != null) {
            markTimer.cancel();
            this.markTimer.purge();
        }
    }

    /**
     * While recording, the event carries the track's moving average speed, distance and total time
     * (negative times become 0); otherwise it carries the fix speed with zero distance and time.
     */
    public final void broadcastLocation(Location location) {
        long currentTotalTime;
        double currentMovingAverageSpeed;
        double currentDistance;
        if (this.app.settings.recording) {
            Track track = this.track;
            currentMovingAverageSpeed = track.avgMovingSpeed;
            currentDistance = track.totalDistance;
            currentTotalTime = track.totalTime;
            if (currentTotalTime < 0) {
                currentTotalTime = 0L;
            }
        } else {
            currentMovingAverageSpeed = location.getSpeed();
            currentDistance = 0.0;
            currentTotalTime = 0L;
        }
        eventBus.post(new LocationEvent(location, currentMovingAverageSpeed, currentDistance, currentTotalTime));
    }

    /**
     * Only cancels and purges; startAutoSegmentTimer always creates a new Timer after calling
     * this.
     */
    public final void cancelAutoSegmentTimer() {
        Timer timer = autoSegmentTimer;
        if (timer != null) {
            timer.cancel();
            autoSegmentTimer.purge();
        }
    }

    /**
     * Synchronized with the other weakListeners methods; cleared references are removed, and each
     * live listener is called on the thread that appended the point.
     */
    public final synchronized void notifyPointAdded(TrackPoint2 point, boolean newSegment) {
        Iterator iter = this.weakListeners.iterator();

        while (iter.hasNext()) {
            TrackListener listener = (TrackListener) ((WeakReference) iter.next()).get();
            if (listener == null) {
                iter.remove();
            } else {
                listener.onPointAdded(point, newSegment);
            }
        }
    }

    /**
     * Cancels the watchdog timer; it also runs from the timer's own task when the recording has
     * stopped.
     */
    public final void cancelGpsWatchdog() {
        Timer timer = this.gpsWatchdogTimer;
        if (timer != null) {
            timer.cancel();
            this.gpsWatchdogTimer.purge();
        }
    }
}
