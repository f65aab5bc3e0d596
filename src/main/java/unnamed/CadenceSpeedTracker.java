/*
 * Connects to one or two Bluetooth cycling speed/cadence sensors, turns their measurement packets
 * into speed, distance and cadence, and publishes these to dashboard fields and track statistics.
 * A main-looper Handler built by createHandler receives measurement, connection and battery
 * messages from the BluetoothConnection sessions. Each measurement is turned into a delta against
 * the stored revolution counts and event times, then handed to updateSensors, which limits
 * averaging and display to once per second. pause and resume close and reopen the links unless
 * sensors are kept while paused, and onConnectionLost schedules retryReconnect every 20 s until
 * auto-stop gives up. One StateStore key keeps the active flag and distance so restoreState can
 * restart the sensors, while stop zeroes every counter so the next packet sets a fresh baseline.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.InfoPanel.DashboardField;
import unnamed.InfoPanel.DashboardValue;
import unnamed.BleProfiles.CyclingSpeedCadenceProfile;
import unnamed.TrackerService.TrackerState;
import unnamed.TrackerService.TrackerType;
import unnamed.TypedMessage.MessageType;

public class CadenceSpeedTracker extends BaseLogger implements TrackPointListener {


    /**
     * Shared application messenger; a field is formatted and published to it only when
     * hasListeners reports a listener for that field.
     */
    public final InfoPanel dataStore = Aplicacion.instance.messenger;
    /**
     * Sliding averages of cadence, fed by updateSensors at most once per second; loadSettings sets
     * their windows (30 s and 60 s by default) and stop empties them.
     */
    public final SlidingAverage intervalAverage1 = new SlidingAverage();
    public final SlidingAverage intervalAverage2 = new SlidingAverage();

    public final DashboardValue velocityField = new DashboardValue(DashboardField.CSCVELO);
    public final DashboardValue distanceField = new DashboardValue(DashboardField.CSCDIST);
    public final DashboardValue cadenceField = new DashboardValue(DashboardField.CSCCADENCE);
    public final DashboardValue batteryField = new DashboardValue(DashboardField.CSCBATTERY);
    public final DashboardValue cadenceT1Field = new DashboardValue(DashboardField.CSCCADENCE_T1);
    public final DashboardValue cadenceT2Field = new DashboardValue(DashboardField.CSCCADENCE_T2);

    /**
     * Session for the sensor at settings.cscLe; the secondary session is used only in dual-sensor
     * mode, for cscLe2.
     */
    public Channel primarySession;
    public Channel secondarySession;

    public float cadence;
    public float speed;
    public float distance;
    /**
     * Distance per wheel revolution, replaced from the profile preference in loadSettings, default
     * 2.
     */
    public float wheelSize = 2;
    /**
     * Last accepted cumulative crank and wheel counts and their 16-bit event times: the baseline
     * each packet's deltas are taken from, cleared by stop.
     */
    public long crankRevs;
    public long wheelRevs;
    public long crankTime;
    public long wheelTime;
    /**
     * Wall-clock time of the last packet that advanced the event time; after 4000 ms without one,
     * speed or cadence is forced to 0.
     */
    public long lastWheelUpdate;
    public long lastCrankUpdate;
    public Handler handler;

    /**
     * False until the first packet carrying that data, which only sets the baseline and computes
     * no value.
     */
    public boolean wheelDetected;
    public boolean crankDetected;
    /**
     * connected is true while either device is up; the per-device flags let auto-stop require that
     * neither is.
     */
    public boolean connected;
    public boolean secondDeviceConnected;
    public boolean mainDeviceConnected;


    public boolean started;
    public boolean dualSensor;

    /**
     * Time of the last sample accepted by updateSensors; onResult only reports values from the
     * last 6 s.
     */
    public long lastSampleTime;
    public float lastSpeed;
    public float lastDistance;
    public float lastCadence;

    /**
     * Reconnect writes since the last successful connection; reset on connect, start and stop.
     */
    public int reconnectAttempts;

    /**
     * The nested holder class is initialized on first access, so the single instance is built
     * once, when getInstance is first called.
     */
    public static CadenceSpeedTracker getInstance () {
        return SingletonHolder.get();
    }

    public abstract static class SingletonHolder {
        public static final CadenceSpeedTracker INSTANCE = new CadenceSpeedTracker();

        public static CadenceSpeedTracker get () {
            return INSTANCE;
        }
    }

    public CadenceSpeedTracker () {
    }

    @Override
    public void pause () {
        // Only a running tracker with sensorsWhilePaused off closes both sessions; otherwise the
        // links stay open and just the state changes. Either way the state is then saved off the
        // calling thread.
        if (state == TrackerState.STARTED && !app.settings.sensorsWhilePaused) {
            state = TrackerState.PAUSED;
            if (primarySession != null) primarySession.stop();
            if (secondarySession != null) secondarySession.stop();
        } else {
            state = TrackerState.PAUSED;
        }
        saveStateAsync();
    }

    @Override
    public void resume () {
        // Reopens the sessions that pause closed, calling write with each configured address as
        // start does; the secondary is reopened only in dual-sensor mode. With sensorsWhilePaused
        // on the links were never closed, so only the state changes.
        if (state == TrackerState.PAUSED) {
            if (!app.settings.sensorsWhilePaused) {
                state = TrackerState.STARTED;
                if (primarySession != null) primarySession.write(app.settings.cscLe);
                if (secondarySession != null && dualSensor) secondarySession.write(app.settings.cscLe2);
                return;
            }
        }
        state = TrackerState.STARTED;
    }

    @Override
    public void saveStateAsync () {
        // saveState runs on the worker pool and synchronizes on this, so concurrent saves run one
        // at a time.
        app.getWorkerPool().submit(() -> saveState());
    }

    @Override
    public void onResult (HeartRateZones stats, ThresholdPoint point) {
        long now = System.currentTimeMillis();
        // Adds the latest cadence under index 1 and speed under index 3 to both the point and the
        // running stats, but only if a sample arrived in the last 6000 ms, so a silent sensor adds
        // nothing instead of stale values.
        if (now - lastSampleTime < 6000) {
            point.addThreshold(1, lastCadence);
            stats.getOrCreateStats(1).addValue(lastCadence);
            point.addThreshold(3, lastSpeed);
            stats.getOrCreateStats(3).addValue(lastSpeed);
        }
    }

    public final void onConnectionLost (String deviceAddress, boolean wasUnexpected) {
        if (wasUnexpected) {
            AlertSoundManager.playSound(app.settings.appRingtone);
            // The alert names the primary device when the address matches cscLe and the secondary
            // device otherwise.
            String label = app.getString(deviceAddress.equals(app.settings.cscLe) ? R.string.pref_cscle_mac : R.string.pref_cscle_mac2);
            String msg = app.getString(R.string.bt_con_lost_device, label);
            app.postErrorMessage(msg, 0, 2);
        }
        if (handler != null) {
            // Auto-stop gives up only after more than 3 reconnect writes with no device connected;
            // a single sensor that failed four retries is stopped on its next loss and a SERVICIO
            // message is posted. Otherwise another retryReconnect runs in 20 s. Nothing is
            // scheduled before createHandler has run.
            if (app.settings.autoStopService && reconnectAttempts > 3
                    && !connected && !mainDeviceConnected && !secondDeviceConnected) {
                stop();
                app.eventBus.post(new TypedMessage(MessageType.SERVICIO));
            } else {
                handler.postDelayed(() -> retryReconnect(), 20000L);
            }
        }
    }

    @Override
    public void restoreState (boolean fullVisit) {
        // With fullVisit the saved state is discarded and nothing restarts.
        if (fullVisit) {
            StateStore.remove("ESTADO_CadenceSpeedLogger");
            return;
        }
        Bundle state = (Bundle) StateStore.load("ESTADO_CadenceSpeedLogger", null);
        // An active saved tracker gets its distance back in both the published and the
        // accumulating field. Settings are reloaded before startSensors so that dualSensor and
        // wheelSize are current, and startSensors runs on the main thread.
        if (state != null && state.getBoolean("activo", false)) {
            lastDistance = state.getFloat("bik_dist");
            distance = lastDistance;
            loadSettings();
            app.runOnMainThread(() -> startSensors());
        }
    }

    private void saveState () {
        synchronized (this) {
            // Any state past CREATED is saved as active together with lastDistance; a CREATED
            // tracker removes the key so that restoreState will not restart it.
            if (state != TrackerState.CREATED) {
                Bundle state = new Bundle();
                state.putBoolean("activo", this.state != TrackerState.CREATED);
                state.putFloat("bik_dist", lastDistance);
                StateStore.save(state, "ESTADO_CadenceSpeedLogger");
            } else {
                StateStore.remove("ESTADO_CadenceSpeedLogger");
            }
        }
    }

    @Override
    public void loadSettings () {
        // Settings are read from the current profile's preferences.
        SharedPreferences sp = ProfileUtils.getProfilePrefs(app.settings.profileName);
        wheelSize = PreferenceUtils.getFloat(sp, "ant_rueda", 2f);
        AppSettings settings = app.settings;
        velocityField.label = settings.speedUnit;
        distanceField.label = settings.distanceUnit;
        batteryField.label = "%";
        // The preferences are in minutes: the defaults 0.5 and 1 give windows of 30000 and 60000
        // ms.
        long windowMillis = (long) (60000 * PreferenceUtils.getDouble(sp, "cad_i1", 0.5d));
        long windowMillis2 = (long) (60000 * PreferenceUtils.getDouble(sp, "cad_i2", 1d));
        intervalAverage1.setWindowMillis(windowMillis);
        intervalAverage2.setWindowMillis(windowMillis2);
        // Setting both addresses to the same value selects single-sensor mode.
        dualSensor = !settings.cscLe.equals(settings.cscLe2);
    }

    public final void refreshDisplay () {
        // When stopped, every field including battery is cleared instead of being published.
        if (started) {
            if (dataStore.hasListeners(velocityField.field)) {
                // Speed goes through the configured converter. Distance is multiplied by
                // distanceFactor and shown with two decimals, and cadence and both averages are
                // rounded to whole numbers in the fallback locale.
                double convertedSpeed = app.settings.speedConverter.scale(lastSpeed);
                app.settings.speedConverter.appendScaledLabel(velocityField, convertedSpeed);
                dataStore.publish(velocityField);
            }
            if (dataStore.hasListeners(distanceField.field)) {
                double convertedDistance = lastDistance * app.settings.distanceFactor;
                InstrumentFormatter.format(distanceField, convertedDistance, "%,.2f");
                dataStore.publish(distanceField);
            }
            if (dataStore.hasListeners(cadenceField.field)) {
                cadenceField.value = String.format(Aplicacion.fallbackLocale, "%,.0f", lastCadence);
                dataStore.publish(cadenceField);
            }
            if (dataStore.hasListeners(cadenceT1Field.field)) {
                cadenceT1Field.value = String.format(Aplicacion.fallbackLocale, "%,.0f", intervalAverage1.getAverage());
                dataStore.publish(cadenceT1Field);
            }
            if (dataStore.hasListeners(cadenceT2Field.field)) {
                cadenceT2Field.value = String.format(Aplicacion.fallbackLocale, "%,.0f", intervalAverage2.getAverage());
                dataStore.publish(cadenceT2Field);
            }
        } else {
            velocityField.clear();
            distanceField.clear();
            cadenceField.clear();
            cadenceT1Field.clear();
            cadenceT2Field.clear();
            batteryField.clear();
        }
    }

    public final void updateSensors (float speed, float distance, float cadence) {
        // The latest values are kept for onResult and the display even when this call is
        // throttled.
        this.lastSpeed = speed;
        this.lastDistance = distance;
        this.lastCadence = cadence;
        long now = System.currentTimeMillis();
        // averages and display are refreshed at most once per second
        if (now - lastSampleTime >= 1000) {
            lastSampleTime = now;
            // Both averages take the same sample and differ only in window length.
            intervalAverage1.add(now, cadence);
            intervalAverage2.add(now, cadence);
            refreshDisplay();
        }
    }

    private void startSensors () {
        // Restart path used by restoreState. It builds the handler and sessions like start, but
        // also registers with the tracker and opens the links only when sensorsWhilePaused is on.
        // Otherwise the state is left PAUSED and resume opens them. In dual mode the secondary
        // session is created anew each time.
        if (handler == null) createHandler();
        app.tracker.addService(this);
        started = true;
        app.settings.cscActive = true;
        if (primarySession == null) {
            primarySession = new BluetoothConnection(app, handler, new CyclingSpeedCadenceProfile());
        }
        if (dualSensor) {
            secondarySession = new BluetoothConnection(app, handler, new CyclingSpeedCadenceProfile());
        }
        if (app.settings.sensorsWhilePaused) {
            primarySession.write(app.settings.cscLe);
            if (dualSensor && secondarySession != null) {
                secondarySession.write(app.settings.cscLe2);
            }
        }
        TrackLogger.getInstance().addLocationListener(this);
        this.state = TrackerState.PAUSED;
        saveStateAsync();
        this.app.eventBus.post(new VisitableNode(this));
    }

    private void retryReconnect () {
        // Runs 20 s after a loss. Each session that is still not connected adds one attempt and is
        // reopened, so in dual mode one retry can add two.
        if (started) {
            // 9993: connected state
            if (primarySession != null && primarySession.getState() != 9993) {
                reconnectAttempts++;
                primarySession.write(app.settings.cscLe);
            }
            if (dualSensor && secondarySession != null && secondarySession.getState() != 9993) {
                reconnectAttempts++;
                secondarySession.write(app.settings.cscLe2);
            }
        }
    }

    private void createHandler () {
        // Runs on the main looper, so parsing and field updates happen on the main thread in
        // message order.
        handler = new Handler(app.getMainLooper()) {
            @Override
            public void handleMessage (Message msg) {
                // Cleared below when a loss should not raise an alert.
                boolean errorMessage = true;
                switch (msg.what) {
                    // CSC measurement data
                    case 8882:
                        // Layout read here: flags at byte 0; if wheel data is present, a 32-bit
                        // little-endian revolution count at bytes 1-4 and a 16-bit event time at
                        // bytes 5-6; then, if crank data is present, a 16-bit count followed by a
                        // 16-bit time.
                        byte[] dataBytes = (byte[]) msg.obj;
                        try {
                            // flags byte: bit 0 wheel data present, bit 1 crank data present
                            boolean hasWheel = (dataBytes[0] & 0x01) > 0;
                            boolean hasCrank = (dataBytes[0] & 0x02) > 0;
                            long wheelRevolutions;
                            long wheelTimestamp;
                            long crankRevolutions;
                            long crankTimestamp;
                            if (hasWheel) {
                                wheelRevolutions = dataBytes[4] & 0x00FF;
                                wheelRevolutions = (wheelRevolutions << 8) + (dataBytes[3] & 0x00FF);
                                wheelRevolutions = (wheelRevolutions << 8) + (dataBytes[2] & 0x00FF);
                                wheelRevolutions = (wheelRevolutions << 8) + (dataBytes[1] & 0x00FF);
                                wheelTimestamp = ((dataBytes[6] & 0x00FF) << 8) + (dataBytes[5] & 0x00FF);
                                if (wheelDetected) {
                                    // counter wrap-around
                                    if (wheelRevolutions < wheelRevs) {
                                        if (wheelRevs - wheelRevolutions > 0xFFFFFF) {
                                            wheelRevs -= 0x100000000L;
                                        } else {
                                            wheelRevs = wheelRevolutions;
                                        }
                                    }
                                    // Event time is 16-bit. For example, stored 65000 and new 500
                                    // become -536 and 500, giving 1036 ticks.
                                    if (wheelTimestamp < wheelTime) wheelTime -= 0x10000;
                                    // Only a newer event time yields a value. Times are in 1/1024
                                    // s, so with wheelSize 2 and 3 revolutions over 1024 ticks,
                                    // speed is 2*3*1024/1024 = 6 per second and distance grows by
                                    // 6.
                                    if (wheelTimestamp > wheelTime) {
                                        lastWheelUpdate = System.currentTimeMillis();
                                        speed = wheelSize * (wheelRevolutions - wheelRevs) * 1024f / (wheelTimestamp - wheelTime);
                                        distance += wheelSize * (wheelRevolutions - wheelRevs);
                                        wheelRevs = wheelRevolutions;
                                        wheelTime = wheelTimestamp;
                                    } else if (System.currentTimeMillis() - lastWheelUpdate > 4000) {
                                        speed = 0;
                                    }
                                } else {
                                    // The first wheel data only sets the baseline, so speed and
                                    // distance start with the next packet.
                                    wheelDetected = true;
                                    wheelRevs = wheelRevolutions;
                                    wheelTime = wheelTimestamp;
                                }
                            }
                            // Crank data follows the wheel block when that is present, and
                            // otherwise comes straight after the flags.
                            int wheelTimeOffset = hasWheel ? 7 : 1;
                            if (hasCrank) {
                                crankRevolutions = ((dataBytes[wheelTimeOffset + 1] & 0x00FF) << 8) + (dataBytes[wheelTimeOffset] & 0x00FF);
                                crankTimestamp = ((dataBytes[wheelTimeOffset + 3] & 0x00FF) << 8) + (dataBytes[wheelTimeOffset + 2] & 0x00FF);
                                if (crankDetected) {
                                    // Same wrap and reset rule as the wheel, for a 16-bit count: a
                                    // fall of more than 0xFFF shifts the baseline down by 0x10000.
                                    if (crankRevolutions < crankRevs) {
                                        if (crankRevs - crankRevolutions > 0xFFF) {
                                            crankRevs -= 0x10000;
                                        } else {
                                            crankRevs = crankRevolutions;
                                        }
                                    }
                                    if (crankTimestamp < crankTime) crankTime -= 0x10000;
                                    if (crankTimestamp > crankTime) {
                                        lastCrankUpdate = System.currentTimeMillis();
                                        // Revolutions per minute: for example, 2 revolutions over
                                        // 1536 ticks (1.5 s) give 2*60*1024/1536 = 80.
                                        cadence = (crankRevolutions - crankRevs) * 60L * 1024f / (crankTimestamp - crankTime);
                                        crankRevs = crankRevolutions;
                                        crankTime = crankTimestamp;
                                    } else if (System.currentTimeMillis() - lastCrankUpdate > 4000) {
                                        cadence = 0;
                                    }
                                } else {
                                    crankDetected = true;
                                    crankRevs = crankRevolutions;
                                    crankTime = crankTimestamp;
                                }
                            }
                            // Runs for every parsed packet, pushing the current values even when
                            // neither block changed them. A packet shorter than its flags require
                            // throws first and is swallowed by the empty catch.
                            updateSensors(speed, distance, cadence);
                        } catch (Exception e) {
                        }
                        break;
                    // connection state change
                    case 8881:
                        // Only the connected state is acted on: it resets the retry count and
                        // marks which device came up, and the user is told only while started.
                        if (msg.arg1 == 9993) {
                            connected = true;
                            reconnectAttempts = 0;
                            String address = (String) msg.obj;
                            boolean isPrimaryDevice = address.equals(app.settings.cscLe);
                            if (started) {
                                Context ctx = app;
                                String deviceLabel = ctx.getString(isPrimaryDevice ? R.string.pref_cscle_mac : R.string.pref_cscle_mac2);
                                String message = ctx.getString(R.string.connected_to_device, deviceLabel);
                                app.postErrorMessage(message, 1, 4);
                            }
                            if (isPrimaryDevice) {
                                mainDeviceConnected = true;
                            } else {
                                secondDeviceConnected = true;
                            }
                        }
                        break;
                    // connection lost or device not found
                    case 8885:
                    case 8886:
                        String disconnectedAddress = (String) msg.obj;
                        // Any address other than cscLe counts as the secondary device.
                        if (disconnectedAddress.equals(app.settings.cscLe)) {
                            mainDeviceConnected = false;
                        } else {
                            secondDeviceConnected = false;
                        }
                        connected = mainDeviceConnected || secondDeviceConnected;
                        if (started) {
                            // While paused with sensorsWhilePaused off, the links were closed by
                            // pause. Then, as when not started, only a toast is shown and no retry
                            // is scheduled.
                            boolean shouldReconnect = app.settings.sensorsWhilePaused || state != TrackerState.PAUSED;
                            if (shouldReconnect) {
                                // The alert is suppressed when arg1 is not 8886 and auto-stop is
                                // on; the reconnect logic in onConnectionLost still runs.
                                if (msg.arg1 != 8886 && app.settings.autoStopService) {
                                    errorMessage = false;
                                }
                                onConnectionLost(disconnectedAddress, errorMessage);
                            } else {
                                app.showToastResourceOnMain(R.string.bt_closed, 1, 4);
                            }
                        } else {
                            app.showToastResourceOnMain(R.string.bt_closed, 1, 4);
                        }
                        break;
                    // battery level
                    case 8887:
                        // Battery level is published only for non-negative values and only when
                        // someone listens.
                        if (msg.arg1 > -1 && dataStore.hasListeners(batteryField.field)) {
                            batteryField.value = String.valueOf(msg.arg1);
                            dataStore.publish(batteryField);
                        }
                        break;
                }
            }
        };
    }

    @Override
    public TrackerType getType () {
        return TrackerType.CADENCESPEED;
    }

    @Override
    public void start (Object... args) {
        // Each session is opened only if it is not already connected, so calling start on a live
        // tracker does not reconnect it. The secondary session is used only in dual mode, which
        // loadSettings must have set.
        super.start(args);
        if (handler == null) createHandler();
        started = true;
        app.settings.cscActive = true;
        reconnectAttempts = 0;
        if (primarySession == null) {
            primarySession = new BluetoothConnection(app, handler, new CyclingSpeedCadenceProfile());
        }
        if (primarySession.getState() != 9993) {
            primarySession.write(app.settings.cscLe);
        }
        if (dualSensor) {
            if (secondarySession == null) {
                secondarySession = new BluetoothConnection(app, handler, new CyclingSpeedCadenceProfile());
            }
            if (secondarySession.getState() != 9993) {
                secondarySession.write(app.settings.cscLe2);
            }
        }
        TrackLogger.getInstance().addLocationListener(this);
        saveStateAsync();
    }

    @Override
    public void stop () {
        // Zeroes every counter, baseline and detection flag, so the first packet after the next
        // start sets a new baseline instead of a delta against old counts. The averages are
        // emptied and the track listener is removed before the state is saved.
        super.stop();
        if (primarySession != null) primarySession.stop();
        if (secondarySession != null) secondarySession.stop();
        app.settings.cscActive = false;
        started = false;
        connected = false;
        crankDetected = false;
        wheelDetected = false;
        cadence = 0;
        speed = 0;
        distance = 0;
        crankRevs = 0;
        crankTime = 0;
        wheelRevs = 0;
        wheelTime = 0;
        reconnectAttempts = 0;
        lastSpeed = 0;
        lastDistance = 0;
        lastCadence = 0;
        lastSampleTime = 0;
        intervalAverage1.reset();
        intervalAverage2.reset();
        TrackLogger.getInstance().removeLocationListener(this);
        saveStateAsync();
    }

}
