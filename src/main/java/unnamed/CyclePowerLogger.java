/*
 * Receives messages from a Bluetooth LE cycling power connection on a main-looper Handler, decodes
 * each packet into power, torque, force, wheel speed, distance and cadence, and publishes them to
 * the shared InfoPanel at most once per second. start() or startLogging() must create the Handler
 * and BluetoothConnection before any packet can arrive. parsePacket keeps wheel and crank
 * baselines between packets so speed and cadence come from deltas, and stop() clears them.
 * onResult reads the same fields to add samples to track statistics, and saveStateAsync and
 * restoreState persist the distance and an active flag so logging can be restarted later.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class CyclePowerLogger extends BaseLogger implements TrackPointListener {

    /**
     * Shared panel taken from the application when the logger is built; every hasListeners check
     * and publish goes through it, so a field is only formatted when something listens for it.
     */
    public final InfoPanel metricSet = Aplicacion.instance.messenger;
    public final InfoPanel.DashboardValue cyclePower = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CYCLEPOWER);
    public final InfoPanel.DashboardValue cycleTorque = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CYCLETORQUE);
    public final InfoPanel.DashboardValue cycleMaxForce = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CYCLEMAX_FORCE);
    public final InfoPanel.DashboardValue cycleMinForce = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CYCLEMIN_FORCE);
    public final InfoPanel.DashboardValue cycleMaxTorque = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CYCLEMAX_TORQUE);
    public final InfoPanel.DashboardValue cycleMinTorque = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CYCLEMIN_TORQUE);
    public final InfoPanel.DashboardValue cycleAccumEnergy = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CYCLEACCUM_ENERGY);
    public final InfoPanel.DashboardValue cscSpeed = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CSCVELO);
    public final InfoPanel.DashboardValue cscDistance = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CSCDIST);
    public final InfoPanel.DashboardValue cscCadence = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CSCCADENCE);
    public final InfoPanel.DashboardValue cscBattery = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CSCBATTERY);
    public final InfoPanel.DashboardValue cscCadenceT1 = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CSCCADENCE_T1);
    public final InfoPanel.DashboardValue cscCadenceT2 = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CSCCADENCE_T2);
    public final InfoPanel.DashboardValue cyclePowerT1 = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CYCLEPOWER_T1);
    public final InfoPanel.DashboardValue cyclePowerT2 = new InfoPanel.DashboardValue(InfoPanel.DashboardField.CYCLEPOWER_T2);
    /**
     * Cadence samples keyed by packet time; the two windows differ only in the length loadSettings
     * gives them, and publishMetrics shows their averages as the T1 and T2 cadence fields.
     */
    public final SlidingAverage cadenceWindow1 = new SlidingAverage();
    public final SlidingAverage cadenceWindow2 = new SlidingAverage();
    /**
     * Fed with the bytes 2-3 value of every packet that reaches that point; their averages become
     * the T1 and T2 power fields.
     */
    public final SlidingAverage powerWindow1 = new SlidingAverage();
    public final SlidingAverage powerWindow2 = new SlidingAverage();
    /**
     * True between start() or startLogging() and stop(); the handler, retryConnect and
     * publishMetrics all branch on it.
     */
    public boolean running;
    /**
     * Counts reconnect writes made by retryConnect; start, stop and a handler message 8881 with
     * arg1 9993 reset it, and onConnectionLost compares it with 2.
     */
    public int retryCount;
    public Channel connector;
    public Handler handler;
    /**
     * Multiplies wheel revolutions in the speed and distance formulas; loadSettings replaces it
     * with the profile's ant_rueda value, default 2.0.
     */
    public float wheelSize = 2.0F;
    /**
     * Set once a wheel packet has stored its counters as baselines; that packet itself yields no
     * speed or distance.
     */
    public boolean hasBase;
    public boolean hasCrankBase;
    public boolean flagWheel;
    /**
     * Latest raw wheel revolution count (32-bit) and wheel event time (16-bit) from the last wheel
     * packet.
     */
    public long ticks32;
    public long ticks16;
    /**
     * Counters of the last packet that carried a new wheel event; a rollover adjustment can make
     * them negative.
     */
    public long baseTicks32;
    public long baseTicks16;
    /**
     * Latest raw crank revolution count and crank event time; the base pair below follows the same
     * rules as the wheel baselines.
     */
    public long crankEvents;
    public long crankEventsRaw;
    public long baseCrankEvents;
    public long baseCrankEventsRaw;
    public int revolutions;
    public float torque;
    public int maxForce;
    public int minForce;
    public float maxTorque;
    public float minTorque;
    public int powerValue;
    public int balanceValue;
    public float pedalBalance;
    public int pedalCount;
    public int stepCount;
    public int accumEnergy;
    public float wheelSpeed;
    public float distance;
    public float cadence;
    public int extraValueA;
    public int extraValueB;
    /**
     * Packet time of the last publish; it throttles publishing to once per second and makes
     * onResult ignore data older than 8 seconds.
     */
    public long lastPublish;
    /**
     * Wall-clock times of the last new wheel and crank events, used to force speed or cadence to 0
     * after 4 seconds without one.
     */
    public long lastSpeedTime;
    public long lastCadenceTime;

    public CyclePowerLogger() {
    }

    @Override
    public void pause() {
        // Only a started logger without an external GPS stops the connector; in every other state
        // the tracker is just marked paused, and both paths save state in the background.
        if (state == TrackerState.STARTED && !app.settings.externalGps) {
            this.state = TrackerState.PAUSED;
            if (this.connector != null) {
                this.connector.stop();
            }
        } else {
            this.state = TrackerState.PAUSED;
        }
        this.saveStateAsync();
    }

    @Override
    public void resume() {
        // A resume from PAUSED without an external GPS writes to the connector again, matching
        // pause(), which only stops the connector when there is no external GPS; any other case
        // only marks STARTED.
        if (this.state != TrackerState.PAUSED || app.settings.externalGps) {
            this.state = TrackerState.STARTED;
            return;
        }
        this.state = TrackerState.STARTED;
        if (this.connector != null) {
            // Writes the cycleLe setting, the same call start() and retryConnect make on the
            // connector.
            this.connector.write(app.settings.cycleLe);
        }
    }

    private void createHandler() {
        // Built on the main looper, so connection messages and the retry posted by
        // onConnectionLost run one at a time on the main thread.
        this.handler = new Handler(this.app.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                byte[] manufacturerData;
                switch (msg.what) {
                    case 8885:
                    case 8886:
                        // Codes 8885 and 8886 go to onConnectionLost only while running and not
                        // paused without an external GPS; otherwise only the bt_closed toast
                        // appears and no retry is scheduled.
                        if (!CyclePowerLogger.isRunning(CyclePowerLogger.this) || (!app.settings.externalGps && state == TrackerState.PAUSED)) {
                            CyclePowerLogger.this.app.showToastResourceOnMain(R.string.bt_closed, 1, 4);
                            return;
                        }
                        CyclePowerLogger.handleConnectionLost(CyclePowerLogger.this);
                        return;
                    case 8881:
                        // Only arg1 9993 while running counts; resetting retryCount here gives a
                        // later loss the full set of retries before stopOnLost applies.
                        if (msg.arg1 != 9993 || !CyclePowerLogger.isRunning(CyclePowerLogger.this)) {
                            return;
                        }
                        CyclePowerLogger.this.retryCount = 0;
                        CyclePowerLogger.this.app.showToastResourceOnMain(R.string.connected_to_bt, 1, 4);
                        return;
                    case 8882:
                        // msg.obj carries the raw packet bytes; parsing and publishing happen here
                        // on the main thread.
                        manufacturerData = (byte[]) msg.obj;
                        CyclePowerLogger.this.parsePacket(manufacturerData);
                        return;
                    case 8887:
                        // Battery level comes in arg1; negative values are skipped, and it is
                        // published at once, outside the one-second throttle in parsePacket.
                        if (msg.arg1 > -1 && CyclePowerLogger.getMetricSet(CyclePowerLogger.this).hasListeners(CyclePowerLogger.getCscBattery(CyclePowerLogger.this).field)) {
                            CyclePowerLogger.getCscBattery(CyclePowerLogger.this).value = String.valueOf(msg.arg1);
                            CyclePowerLogger.getMetricSet(CyclePowerLogger.this).publish(CyclePowerLogger.getCscBattery(CyclePowerLogger.this));
                        }
                    default:
                }
            }
        };
    }

    /**
     * Formats and publishes only fields that have listeners. When not running it clears the
     * fourteen packet-derived values instead; cscBattery keeps its last value.
     */
    private void publishMetrics() {
        if (this.running) {
            if (this.metricSet.hasListeners(this.cscSpeed.field)) {
                // Speed is scaled and written into cscSpeed through the configured speed
                // converter.
                double speedValue = app.settings.speedConverter.scale(wheelSpeed);
                app.settings.speedConverter.appendScaledLabel(cscSpeed, speedValue);
                this.metricSet.publish(this.cscSpeed);
            }

            if (this.metricSet.hasListeners(this.cscDistance.field)) {
                // distance accumulates revolutions times wheelSize and is multiplied by
                // distanceFactor before formatting.
                double distanceValue = this.distance * app.settings.distanceFactor;
                InstrumentFormatter.format(cscDistance, distanceValue, "%,.2f");
                this.metricSet.publish(this.cscDistance);
            }

            if (this.metricSet.hasListeners(this.cscCadence.field)) {
                this.cscCadence.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.cadence);
                this.metricSet.publish(this.cscCadence);
            }

            if (this.metricSet.hasListeners(this.cyclePower.field)) {
                // Shows the bytes 2-3 value that parsePacket stores in revolutions.
                this.cyclePower.value = String.valueOf(this.revolutions);
                this.metricSet.publish(this.cyclePower);
            }

            if (this.metricSet.hasListeners(this.cycleAccumEnergy.field)) {
                this.cycleAccumEnergy.value = String.valueOf(this.accumEnergy);
                this.metricSet.publish(this.cycleAccumEnergy);
            }

            if (this.metricSet.hasListeners(this.cycleTorque.field)) {
                InstrumentFormatter.format(cycleTorque, torque, "%,.2f");
                this.metricSet.publish(this.cycleTorque);
            }

            if (this.metricSet.hasListeners(this.cycleMaxForce.field)) {
                this.cycleMaxForce.value = String.valueOf(this.maxForce);
                this.metricSet.publish(this.cycleMaxForce);
            }

            if (this.metricSet.hasListeners(this.cycleMinForce.field)) {
                this.cycleMinForce.value = String.valueOf(this.minForce);
                this.metricSet.publish(this.cycleMinForce);
            }

            if (this.metricSet.hasListeners(this.cycleMaxTorque.field)) {
                InstrumentFormatter.format(cycleMaxTorque, maxTorque, "%,.2f");
                this.metricSet.publish(this.cycleMaxTorque);
            }

            if (this.metricSet.hasListeners(this.cycleMinTorque.field)) {
                InstrumentFormatter.format(cycleMinTorque, minTorque, "%,.2f");
                this.metricSet.publish(this.cycleMinTorque);
            }

            if (this.metricSet.hasListeners(this.cscCadenceT1.field)) {
                // The T1 and T2 fields show sliding-window averages, not the latest sample.
                this.cscCadenceT1.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.cadenceWindow1.getAverage());
                this.metricSet.publish(this.cscCadenceT1);
            }

            if (this.metricSet.hasListeners(this.cscCadenceT2.field)) {
                this.cscCadenceT2.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.cadenceWindow2.getAverage());
                this.metricSet.publish(this.cscCadenceT2);
            }

            if (this.metricSet.hasListeners(this.cyclePowerT1.field)) {
                this.cyclePowerT1.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.powerWindow1.getAverage());
                this.metricSet.publish(this.cyclePowerT1);
            }

            if (this.metricSet.hasListeners(this.cyclePowerT2.field)) {
                this.cyclePowerT2.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.powerWindow2.getAverage());
                this.metricSet.publish(this.cyclePowerT2);
            }
        } else {
            this.cyclePower.clear();
            this.cycleTorque.clear();
            this.cycleMaxForce.clear();
            this.cycleMinForce.clear();
            this.cycleMaxTorque.clear();
            this.cycleMinTorque.clear();
            this.cycleAccumEnergy.clear();
            this.cscSpeed.clear();
            this.cscDistance.clear();
            this.cscCadence.clear();
            this.cscCadenceT1.clear();
            this.cscCadenceT2.clear();
            this.cyclePowerT1.clear();
            this.cyclePowerT2.clear();
        }

    }

    @Override
    public void loadSettings() {
        SharedPreferences p = ProfileUtils.getProfilePrefs(app.settings.profileName);
        this.wheelSize = PreferenceUtils.getFloat(p, "ant_rueda", 2.0F);
        // Each window length is read as a number and multiplied by 60 000 before setWindowMillis,
        // so the defaults 0.5 and 1.0 become 30 000 and 60 000. The first value of each pair is
        // parsed from a string preference, the second through PreferenceUtils.getDouble.
        long c1NanoSeconds = (long) (Double.parseDouble(p.getString("cad_i1", "0.5")) * 60_000.0);
        long c2NanoSeconds = (long) (PreferenceUtils.getDouble(p, "cad_i2", 1.0) * 60_000.0);
        this.cadenceWindow1.setWindowMillis(c1NanoSeconds);
        this.cadenceWindow2.setWindowMillis(c2NanoSeconds);
        long p1NanoSeconds = (long) (Double.parseDouble(p.getString("pow_i1", "0.5")) * 60_000.0);
        long p2NanoSeconds = (long) (PreferenceUtils.getDouble(p, "pow_i2", 1.0) * 60_000.0);
        this.powerWindow1.setWindowMillis(p1NanoSeconds);
        this.powerWindow2.setWindowMillis(p2NanoSeconds);
        // Unit labels are set only here; speed and distance follow the app's unit settings, the
        // rest are fixed.
        this.cscSpeed.label = app.settings.speedUnit;
        this.cscDistance.label = app.settings.distanceUnit;
        this.cscBattery.label = "%";
        this.cycleAccumEnergy.label = "kJ";
        this.cycleTorque.label = "Nm";
        this.cycleMaxForce.label = "N";
        this.cycleMinForce.label = "N";
        this.cycleMinTorque.label = "Nm";
        this.cycleMaxTorque.label = "Nm";
        this.cyclePower.label = "W";
        this.cyclePowerT1.label = "W";
        this.cyclePowerT2.label = "W";
    }

    @Override
    public void saveStateAsync() {
        // Runs on the worker pool and locks this instance so saves do not interleave; state and
        // distance are read when the task runs, not when it is submitted.
        app.getWorkerPool().submit( () -> {
            synchronized(CyclePowerLogger.this) {
                if (state != TrackerState.CREATED) {
                    Bundle bundle = new Bundle();
                    // Inside this branch the flag is always true; restoreState restarts logging
                    // only when it finds it true.
                    bundle.putBoolean("activo", state != TrackerState.CREATED);
                    bundle.putFloat("contador", distance);
                    StateStore.save(bundle, "ESTADO_CyclePowerLogger");
                } else {
                    // A logger still in CREATED leaves no saved state, so restoreState will not
                    // restart it.
                    StateStore.remove("ESTADO_CyclePowerLogger");
                }

            }
        });
    }

    @Override
    public void onResult(HeartRateZones collector, ThresholdPoint out) {
        // Adds samples only if parsePacket published within the last 8 seconds, so a silent sensor
        // adds nothing. Slots 1, 3 and 4 get cadence, wheel speed and the bytes 2-3 value, each
        // skipped when negative.
        if (System.currentTimeMillis() - this.lastPublish < 8000L) {
            if (this.cadence >= 0.0F) {
                out.addThreshold(1, this.cadence);
                collector.getOrCreateStats(1).addValue(this.cadence);
            }

            if (this.wheelSpeed >= 0.0F) {
                out.addThreshold(3, this.wheelSpeed);
                collector.getOrCreateStats(3).addValue(this.wheelSpeed);
            }

            if ((float) this.revolutions >= 0.0F) {
                out.addThreshold(4, this.revolutions);
                collector.getOrCreateStats(4).addValue(this.revolutions);
            }
        }

    }

    @Override
    public void restoreState(boolean discard) {
        if (discard) {
            StateStore.remove("ESTADO_CyclePowerLogger");
        } else {
            Bundle bundle = (Bundle) StateStore.load("ESTADO_CyclePowerLogger", null);
            if (bundle != null && bundle.getBoolean("activo", false)) {
                // The saved distance is restored before restarting, so it keeps accumulating from
                // the saved total.
                this.distance = bundle.getFloat("contador");
                this.loadSettings();
                // startLogging creates a main-looper Handler and the connection, so it is posted
                // to the main thread.
                this.app.runOnMainThread( () -> {
                    this.startLogging();
                });
            }

        }
    }

    @Override
    public TrackerType getType() {
        return TrackerType.CYCLE_POWER;
    }

    @Override
    public void start(Object... objs) {
        super.start(objs);
        // The handler must exist before the connection, which is given it to deliver messages.
        if (this.handler == null) {
            this.createHandler();
        }

        this.retryCount = 0;
        this.running = true;
        this.app.settings.cyclePowerOn = true;
        // The connector is created once and reused across stop and start; stop() only calls its
        // stop().
        if (this.connector == null) {
            this.connector = new BluetoothConnection(this.app, this.handler, new BleProfiles.CyclingPowerProfile());
        }

        // Skips the write when the connector already reports 9993, the value the handler's 8881
        // case checks in arg1.
        if (this.connector.getState() != 9993) {
            this.connector.write(this.app.settings.cycleLe);
        }

        // Registers with TrackLogger; stop() removes the registration.
        TrackLogger.getInstance().addLocationListener(this);
        this.saveStateAsync();
    }

    /**
     * Restart path used by restoreState: unlike start() it skips super.start, adds itself to
     * app.tracker, writes to the connector only with an external GPS, ends in PAUSED and announces
     * itself with a VisitableNode event.
     */
    private void startLogging() {
        if (this.handler == null) {
            this.createHandler();
        }

        app.tracker.addService(this);
        this.running = true;
        this.app.settings.cyclePowerOn = true;
        if (this.connector == null) {
            this.connector = new BluetoothConnection(this.app, this.handler, new BleProfiles.CyclingPowerProfile());
        }

        if (this.app.settings.externalGps) {
            this.connector.write(this.app.settings.cycleLe);
        }

        TrackLogger.getInstance().addLocationListener(this);
        // Left PAUSED, so without an external GPS the connector is written to by resume(), whose
        // PAUSED branch sends cycleLe.
        this.state = TrackerState.PAUSED;
        this.saveStateAsync();
        this.app.eventBus.post(new VisitableNode(this));
    }

    @Override
    public void stop() {
        super.stop();
        if (this.connector != null) {
            this.connector.stop();
        }

        // Clearing every baseline along with hasBase and hasCrankBase makes the first packets
        // after a restart set new baselines instead of producing deltas against counters from the
        // previous session.
        this.retryCount = 0;
        this.app.settings.cyclePowerOn = false;
        this.running = false;
        TrackLogger.getInstance().removeLocationListener(this);
        this.revolutions = 0;
        this.torque = 0.0F;
        this.ticks32 = 0L;
        this.ticks16 = 0L;
        this.baseTicks32 = 0L;
        this.baseTicks16 = 0L;
        this.hasBase = false;
        this.crankEvents = 0L;
        this.crankEventsRaw = 0L;
        this.baseCrankEvents = 0L;
        this.baseCrankEventsRaw = 0L;
        this.hasCrankBase = false;
        this.maxForce = this.minForce = 0;
        this.maxTorque = this.minTorque = 0.0F;
        this.pedalCount = this.powerValue = this.balanceValue = this.stepCount = 0;
        this.pedalBalance = 0.0F;
        this.extraValueA = this.extraValueB = 0;
        this.accumEnergy = 0;
        // distance is zeroed before saveStateAsync, so any state saved by that call holds 0.
        this.wheelSpeed = this.distance = this.cadence = 0.0F;
        // With lastPublish at 0 the first packet after a restart publishes at once, and onResult
        // adds nothing until then.
        this.lastPublish = 0L;
        this.saveStateAsync();
    }

    /**
     * Byte 0-1: Flags bitmap
     * Bit 0: Pedal Power Balance Present
     * Bit 1: stored in flagWheel
     * Bit 2: Torque Present
     * Bit 4: Wheel Revolution Data Present
     * Bit 5: Crank Revolution Data Present
     * Bit 6: Extreme Force Magnitudes Present
     * Bit 7: Extreme Torque Magnitudes Present
     * Bit 8: Two packed 12-bit values Present
     * Bit 9: Extra value A Present
     * Bit 10: Extra value B Present
     * Bit 11: Accumulated Energy Present
     * Byte 2-3: Instantaneous Power (16 bits, 1W resolution)
     *
     * Optional fields (orden según flags):
     * - Pedal Power Balance (uint8, 0.5 resolution)
     * - Torque (uint16, 1/32 resolution)
     * - Wheel Revolution Data (uint32 cumulative + uint16 time)
     * - Crank Revolution Data (uint16 cumulative + uint16 time)
     * - Extreme Force Magnitudes (2x uint16)
     * - Extreme Torque Magnitudes (2x uint16, 1/32 resolution)
     * - Two values packed into 3 bytes (low 12 bits + high bits)
     * - Extra value A (uint16)
     * - Extra value B (uint16)
     * - Accumulated Energy (uint16)
     *
     * Wheel Revolution Data:
     * - uint32: Cumulative Wheel Revolutions
     * - uint16: Last Wheel Event Time (1/2048s)
     *
     * Crank Revolution Data:
     * - uint16: Cumulative Crank Revolutions
     * - uint16: Last Crank Event Time (1/1024s)
     */
    public void parsePacket(byte[] data) {
        // Verificación inicial de tamaño
        if (data.length < 4) {
            // Packets too short for the flags and bytes 2-3 are ignored; no field changes.
            return;
        }

        // Obtener instante actual del paquete
        long pktNowMs = System.currentTimeMillis();

        // Leer header de 16 bits (little-endian)
        int i = (data[1] << 8) | (data[0] & 0xFF);

        // Extraer flags
        boolean hasPedalBalance = (i & 1) == 1;        // Bit 0: Pedal Power Balance Present
        this.flagWheel = (i & 2) == 2;                 // Bit 1
        boolean hasTorque = (i & 4) == 4;              // Bit 2: Torque Present
        boolean hasWheelData = (i & 16) == 16;         // Bit 4: Wheel Revolution Data Present
        boolean hasCrankData = (i & 32) == 32;         // Bit 5: Crank Revolution Data Present
        boolean hasExtremeForce = (i & 64) == 64;      // Bit 6: Extreme Force Magnitudes Present
        boolean hasExtremeTorque = (i & 128) == 128;   // Bit 7: Extreme Torque Magnitudes Present
        boolean hasPackedValues = (i & 256) == 256;    // Bit 8: Packed 12-bit values Present
        boolean hasExtraA = (i & 512) == 512;          // Bit 9: Extra value A Present
        boolean hasExtraB = (i & 1024) == 1024;        // Bit 10: Extra value B Present
        boolean hasAccumEnergy = (i & 2048) == 2048;   // Bit 11: Accumulated Energy Present

        // Bytes 2-3 are read from every packet before any optional field, stored in revolutions
        // and fed to both power windows with the packet time.
        int rev = (data[3] << 8) | (data[2] & 255);
        this.revolutions = rev;
        this.powerWindow1.add(pktNowMs, (float) rev);
        this.powerWindow2.add(pktNowMs, (float) rev);

        // Índice para iterar sobre los bytes opcionales
        int offset = 4; // Posición después del power

        // Bit 0: Pedal Power Balance (uint8, 0.5 resolution)
        if (hasPedalBalance) {
            // Each optional field checks its length first; a truncated packet returns here,
            // keeping values already parsed from it but skipping the publish at the end.
            if (!hasBytes(data, offset, 1)) {
                return;
            }
            // Half units: a raw 101 gives 50.5.
            this.pedalBalance = (float) (data[offset] & 255) * 0.5F;
            ++offset;
        }

        // Bit 2: Torque (uint16, 1/32 resolution)
        if (hasTorque) {
            if (!hasBytes(data, offset, 2)) {
                return;
            }
            // 1/32 units: a raw 320 gives 10.0.
            this.torque = (float) ((data[offset + 1] & 255) << 8 | data[offset] & 255) / 32.0F;
            offset += 2;
        }

        // Bit 4: Wheel Revolution Data Present
        if (hasWheelData) {
            // Wheel data takes 6 bytes: 4 for cumulative revolutions, then 2 for the event time.
            if (!hasBytes(data, offset, 6)) {
                return;
            }
            // Leer 32 bits del tick
            long ticks32 = ((long) (data[offset + 3] & 0xFF) << 24) | ((long) (data[offset + 2] & 0xFF) << 16) | ((long) (data[offset + 1] & 0xFF) << 8) | ((long) (data[offset] & 0xFF));

            // Leer 16 bits del tick
            long ticks16 = ((long) (data[offset + 5] & 0xFF) << 8) | ((long) (data[offset + 4] & 0xFF));

            // The raw counters are kept even when no baseline moves.
            this.ticks32 = ticks32;
            this.ticks16 = ticks16;

            if (this.hasBase) {
                // Delta wrap-safe for 32-bit ticks
                if (ticks32 < this.baseTicks32) {
                    // A drop larger than this threshold is taken as a rollover and the baseline
                    // moves down by 2^32 so the delta stays positive; a smaller drop re-bases on
                    // the new count, giving 0 revolutions for this packet.
                    if (this.baseTicks32 - ticks32 > 268_435_455L) {
                        this.baseTicks32 -= 0x100000000L;
                    } else {
                        this.baseTicks32 = ticks32;
                    }
                }

                // Delta wrap-safe for 16-bit events
                if (ticks16 < this.baseTicks16) {
                    // The event time rolled over. For example, baseline 65000 and new value 500
                    // make the baseline -536 and the elapsed time 1036 ticks.
                    this.baseTicks16 -= 0x10000L;
                }

                // Process wheel speed only when a new event arrived
                if (ticks16 > this.baseTicks16) {
                    // Speed is revolutions since the baseline times wheelSize times 2048, divided
                    // by event-time ticks since the baseline. Example: 3 revolutions, wheelSize
                    // 2.0 and 1024 ticks give 3 x 2.0 x 2048 / 1024 = 12.0.
                    this.wheelSpeed = ((ticks32 - this.baseTicks32) * this.wheelSize * 2048F) / (float) (ticks16 - this.baseTicks16);
                    // In the same example distance grows by 3 x 2.0 = 6.0.
                    this.distance += (float) (ticks32 - this.baseTicks32) * this.wheelSize;

                    // Advance baselines only with new values
                    this.baseTicks32 = ticks32;
                    // Baselines move only here, so packets repeating the last event time leave
                    // them in place and the next new event measures from the last one.
                    this.baseTicks16 = ticks16;
                    this.lastSpeedTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - this.lastSpeedTime > 4000L) {
                    // A repeated event time keeps the last speed until more than 4 seconds pass
                    // without a new event.
                    this.wheelSpeed = 0;
                }
            } else {
                // Initialize baselines on the first packet
                this.baseTicks32 = ticks32;
                // The first wheel packet after start or stop only sets baselines; speed and
                // distance start with the second.
                this.baseTicks16 = ticks16;
                this.hasBase = true;
            }

            // The offset advances on every path, including those that set no speed, so later
            // fields stay aligned.
            offset += 6;
        }

        // Bit 5: Crank Revolution Data Present
        if (hasCrankData) {
            if (!hasBytes(data, offset, 4)) {
                return;
            }
            long evts16 = (long) (data[offset + 1] & 255) << 8 | (long) (data[offset] & 255);
            long evtsRaw = (long) (data[offset + 3] & 255) << 8 | (long) (data[offset + 2] & 255);
            this.crankEvents = evts16;
            this.crankEventsRaw = evtsRaw;

            if (this.hasCrankBase) {
                // Delta wrap-safe for 16-bit
                if (evts16 < this.baseCrankEvents) {
                    // A drop of more than 0x0FFF is a rollover: base 65530 and new count 4 give
                    // base -6 and a delta of 10. A smaller drop re-bases on the new count.
                    if (this.baseCrankEvents - evts16 > 0x0FFFL) {
                        this.baseCrankEvents -= 0x10000L;
                    } else {
                        this.baseCrankEvents = evts16;
                    }
                }
                if (evtsRaw < this.baseCrankEventsRaw) {
                    // Any drop in event time is treated as a rollover.
                    this.baseCrankEventsRaw -= 0x10000L;
                }

                // Process cadence on new event
                if (evtsRaw > this.baseCrankEventsRaw) {
                    // Cadence is revolutions times 60 times 1024, divided by event-time ticks.
                    // Example: 2 revolutions in 2048 ticks give 60 x 2 x 1024 / 2048 = 60.
                    this.cadence = 60L * (evts16 - this.baseCrankEvents) * 1024.0F
                            / (float) (evtsRaw - this.baseCrankEventsRaw);
                    // Windows get a sample only on new crank events, not when cadence is forced to
                    // 0 below.
                    this.cadenceWindow1.add(pktNowMs, this.cadence);
                    this.cadenceWindow2.add(pktNowMs, this.cadence);
                    this.lastCadenceTime = System.currentTimeMillis();
                    // Advance baselines only with new values
                    this.baseCrankEventsRaw = this.crankEventsRaw;
                    this.baseCrankEvents = this.crankEvents;
                } else if (System.currentTimeMillis() - this.lastCadenceTime > 4000L) {
                    // Same 4-second rule as wheel speed.
                    this.cadence = 0;
                }
            } else {
                // Initialize bases
                this.hasCrankBase = true;
                // The first crank packet only sets baselines.
                this.baseCrankEventsRaw = evtsRaw;
                this.baseCrankEvents = evts16;
            }

            offset += 4;
        }

        // Bit 6: Extreme Force Magnitudes Present
        if (hasExtremeForce) {
            if (!hasBytes(data, offset, 4)) {
                return;
            }
            // Max force (uint16)
            this.maxForce = (data[offset + 1] & 255) << 8 | data[offset] & 255;
            // Min force (uint16)
            this.minForce = (data[offset + 3] & 255) << 8 | data[offset + 2] & 255;
            offset += 4;
        }

        // Bit 7: Extreme Torque Magnitudes Present
        if (hasExtremeTorque) {
            if (!hasBytes(data, offset, 4)) {
                return;
            }
            // Max torque (uint16, 1/32 N·m resolution)
            this.maxTorque = (float) ((data[offset + 1] & 255) << 8 | data[offset] & 255) / 32.0F;
            // Min torque (uint16, 1/32 N·m resolution)
            this.minTorque = (float) ((data[offset + 3] & 255) << 8 | data[offset + 2] & 255) / 32.0F;
            offset += 4;
        }

        // Bit 8: two values packed into 3 bytes
        if (hasPackedValues) {
            if (!hasBytes(data, offset, 3)) {
                return;
            }
            // Three little-endian bytes form a 24-bit value split into low and high 12 bits;
            // 0x123456 gives 0x456 (1110) and 0x123 (291).
            int i_angles = (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset] & 255;
            this.powerValue = i_angles & 4095;        // low 12 bits
            this.balanceValue = i_angles >> 12;       // high bits
            offset += 3;
        }

        // Bit 9: Extra value A Present
        if (hasExtraA) {
            if (!hasBytes(data, offset, 2)) {
                return;
            }
            this.extraValueA = (data[offset + 1] & 255) << 8 | data[offset] & 255;
            offset += 2;
        }

        // Bit 10: Extra value B Present
        if (hasExtraB) {
            if (!hasBytes(data, offset, 2)) {
                return;
            }
            this.extraValueB = (data[offset + 1] & 255) << 8 | data[offset] & 255;
            offset += 2;
        }

        // Bit 11: Accumulated Energy Present
        if (hasAccumEnergy) {
            if (!hasBytes(data, offset, 2)) {
                return;
            }
            // Last field, so the offset is not advanced.
            this.accumEnergy = (data[offset + 1] & 255) << 8 | data[offset] & 255;
        }
        // Publishing is limited to once per 1000 ms of packet time; packets in between still
        // update every field and the windows.
        if (pktNowMs - this.lastPublish < 1000L) {
            return;
        }
        // Only published packets move lastPublish, which onResult also reads.
        this.lastPublish = pktNowMs;
        this.publishMetrics();
    }

    /**
     * True when count bytes from offset fit in the array; offset 4 with count 2 needs a length of
     * at least 6.
     */
    private static boolean hasBytes(byte[] data, int offset, int count) {
        return offset + count <= data.length;
    }

    /**
     * Static accessors used by the anonymous Handler subclass in createHandler.
     */
    public static boolean isRunning(CyclePowerLogger er) {
        return er.running;
    }

    public static InfoPanel.DashboardValue getCscBattery(CyclePowerLogger er) {
        return er.cscBattery;
    }

    public static InfoPanel getMetricSet(CyclePowerLogger er) {
        return er.metricSet;
    }

    public static void handleConnectionLost(CyclePowerLogger er) {
        er.onConnectionLost();
    }

    private void onConnectionLost() {
        AlertSoundManager.playSound(this.app.settings.appRingtone);
        this.app.showToastResourceOnMain(R.string.bt_con_lost_plus, 1, 2);
        // Without a handler no retry can be scheduled, so only the sound and toast happen.
        if (this.handler != null) {
            // retryConnect increments retryCount and only message 8881 with arg1 9993 resets it,
            // so with stopOnLost the fourth loss in a row, after three retry writes, stops logging
            // and posts a SERVICIO message.
            if (this.app.settings.stopOnLost && this.retryCount > 2) {
                this.stop();
                this.app.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));
            } else {
                Handler retryHandler = this.handler;
                CyclePowerLogger er = this;

                // Without stopOnLost, every loss schedules another retry 20 seconds later on the
                // main looper.
                retryHandler.postDelayed( () -> {
                    er.retryConnect();
                }, 20000L);
            }
        }
    }

    private void retryConnect() {
        // Skips the retry if logging stopped meanwhile or the connector already reports 9993; only
        // an actual write increments retryCount.
        if (this.running && this.connector.getState() != 9993) {
            ++this.retryCount;
            this.connector.write(this.app.settings.cycleLe);
        }

    }

    /**
     * Returns the instance InstanceHolder creates when that class is first loaded; the public
     * constructor can still create others.
     */
    public static CyclePowerLogger getInstance() {
        return InstanceHolder.get();
    }

    public abstract static class InstanceHolder {
        public static final CyclePowerLogger instance = new CyclePowerLogger();

        public static CyclePowerLogger get() {
            return instance;
        }
    }
}
