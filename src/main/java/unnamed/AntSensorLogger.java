/*
 * Collects readings from ANT+ sensors through AntSensorHub, keeps the latest value and arrival
 * time of each, and publishes formatted values to InfoPanel fields, but only to fields that have
 * listeners. An anonymous SpeedListener checks each callback against a per-sensor flag in the app
 * settings and passes it to an update method, which then refreshes its group of display values.
 * Lost sensors go to handleSensorLost. It schedules a restart through a main-looper Handler and
 * disables a sensor after repeated failures, and disabling the last enabled sensor stops the
 * logger. start or startSensors set the flags and register with TrackLogger and TtsManager; pause
 * and resume stop and restart sensors unless antKeepRunning is set; stop clears everything.
 * Cumulative counters are saved to StateStore on the worker pool and fed back to the hub when
 * sensors restart.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.AntSensorHub.SensorStatus;
import unnamed.AntSensorHub.SensorType;
import unnamed.InfoPanel.DashboardField;
import unnamed.InfoPanel.DashboardValue;
import unnamed.TrackerService.TrackerState;
import unnamed.TrackerService.TrackerType;
import unnamed.TypedMessage.MessageType;

/**
 * One shared instance serves the whole app, so the settings flags it writes (antHrm, antSdm,
 * antEnabled and the rest) are also what other code reads to learn which ANT+ sensors are active.
 */
public class AntSensorLogger extends BaseLogger implements TrackPointListener, TtsManager.Listener {
    public static AntSensorLogger getInstance() {
        // The instance is built in SingletonHolder's static initializer the first time this is
        // called.
        return SingletonHolder.get();
    }

    /**
     * Restart attempts per sensor, keyed by SensorType ordinal. handleSensorLost reads and
     * increments it, onSensorFound clears one sensor's entry, and start clears all of them.
     */
    public final SparseIntArray failureCounts;
    /**
     * Handed to the hub at the end of startEnabledSensors, so callbacks only arrive after at least
     * one start pass.
     */
    public final AntSensorHub.SpeedListener antListener;
    /**
     * The app-wide messenger. Every update checks hasListeners before formatting, so fields nobody
     * watches cost nothing.
     */
    public final InfoPanel dataModel;
    public final DashboardValue bikeTicksDisplay;
    public final DashboardValue bikeCadenceDisplay;
    public final DashboardValue bikeBattery;
    public final DashboardValue torqueDisplay;
    public final DashboardValue powerDisplay;
    public final DashboardValue powerTotalDisplay;
    public final DashboardValue torqueTotalDisplay;
    public final DashboardValue tempBattery;
    public final DashboardValue temperatureDisplay;
    public final DashboardValue sdmBattery;
    public final DashboardValue velocityValue;
    public final DashboardValue distanceValue;
    public final DashboardValue cadenceDisplay;
    public final DashboardValue strideValue;
    /**
     * These show the sliding averages from cadenceAverage1 and cadenceAverage2. The bike and
     * pedometer groups both write them.
     */
    public final DashboardValue cscCadenceT1;
    public final DashboardValue cscCadenceT2;
    /**
     * These show the sliding averages from powerAverage1 and powerAverage2. Only the bike-power
     * group writes them.
     */
    public final DashboardValue cyclePowerT1;
    public final DashboardValue cyclePowerT2;
    public final long retryIntervalMs = 1_000L;
    /**
     * Shared HeartRateTracker. It receives each value accepted by updatePower and is zeroed and
     * reset by clearSensorValues.
     */
    public final HeartRateTracker stopwatch;
    /**
     * loadSettings sets each window length from the profile. Stored minutes become milliseconds.
     */
    public final SlidingAverage cadenceAverage1;
    public final SlidingAverage cadenceAverage2;
    public final SlidingAverage powerAverage1;
    public final SlidingAverage powerAverage2;
    public AntSensorHub antManager;
    /**
     * Latest readings. wheelCircumference starts at 2.0 until loadSettings reads "ant_rueda", and
     * it is passed to every wheel-based sensor when it starts.
     */
    public float speed, bikeDistance, cadenceValue, bikeSpeed, bikeCadenceValue,
            distancePower, acuTorque, temperature, cycleTorque, cyclePower, power, wheelCircumference = 2.0f;
    /**
     * Cumulative counters. persistState saves them, and startEnabledSensors passes them to the hub
     * as starting values, so a restarted sensor continues from them instead of from zero.
     */
    public long bikeStartTime, stridesPower, acuPower;
    /**
     * Created lazily by createMessageHandler from startSensors or start. While it is null,
     * handleSensorLost does nothing.
     */
    public Handler handler;
    public boolean useFahrenheit;
    /**
     * Time of the last accepted reading of each kind. onResult treats a value as fresh for 8 s (10
     * s for temperature). updatePower and updateTemperature use them to throttle to one update per
     * second.
     */
    public long lastSpeedMillis, lastCadenceMillis, lastPowerMillis, lastBikeCadenceMillis,
            lastTempMillis;

    public AntSensorLogger() {
        super();
        // Read from Aplicacion.instance, so the application object must exist before
        // SingletonHolder is first touched.
        this.dataModel = Aplicacion.instance.messenger;
        this.velocityValue = new DashboardValue(DashboardField.ANTVELO);
        this.distanceValue = new DashboardValue(DashboardField.ANTDIST);
        this.strideValue = new DashboardValue(DashboardField.ANTSTRIDES);
        this.cadenceDisplay = new DashboardValue(DashboardField.ANTCADENCE);
        this.temperatureDisplay = new DashboardValue(DashboardField.TEMPERATURA_ANT);
        this.bikeCadenceDisplay = new DashboardValue(DashboardField.ANT_BIKE_CADENCE);
        this.bikeTicksDisplay = new DashboardValue(DashboardField.ANT_BIKE_TICKS);
        this.powerDisplay = new DashboardValue(DashboardField.ANT_POWER);
        this.torqueDisplay = new DashboardValue(DashboardField.ANT_TORQUE);
        this.powerTotalDisplay = new DashboardValue(DashboardField.ANT_POWER_TOT);
        this.torqueTotalDisplay = new DashboardValue(DashboardField.ANT_TORQUE_TOT);
        this.sdmBattery = new DashboardValue(DashboardField.ANT_SDM_BATERIA);
        this.bikeBattery = new DashboardValue(DashboardField.ANT_BIKE_BATERIA);
        this.tempBattery = new DashboardValue(DashboardField.ANT_TEMP_BATERIA);
        this.cscCadenceT1 = new DashboardValue(DashboardField.CSCCADENCE_T1);
        this.cscCadenceT2 = new DashboardValue(DashboardField.CSCCADENCE_T2);
        this.cyclePowerT1 = new DashboardValue(DashboardField.CYCLEPOWER_T1);
        this.cyclePowerT2 = new DashboardValue(DashboardField.CYCLEPOWER_T2);
        this.stopwatch = HeartRateTracker.getInstance();
        this.cadenceAverage1 = new SlidingAverage();
        this.cadenceAverage2 = new SlidingAverage();
        this.powerAverage1 = new SlidingAverage();
        this.powerAverage2 = new SlidingAverage();
        this.failureCounts = new SparseIntArray();
        this.antListener = new AntSensorHub.SpeedListener() {
            // Status callbacks per sensor ordinal, kept apart from failureCounts. Only
            // onSensorFound clears an entry, so the count builds up across repeated losses of the
            // same sensor.
            private final SparseIntArray counts = new SparseIntArray();

            @Override
            public void onBikeData(final float cyclePower, final float cycleTorque, final float bikeCadence, final float bikeSpeed, final float distance, final float acuTorque, final long strides, final long acuPower, final int rl, final float rr, final float w2, final float crankCadence, final float cycleCalibrationErr) {
                // Each data callback is dropped when its sensor's flag is off, so packets that
                // arrive after a sensor is disabled cannot overwrite state.
                if (AntSensorLogger.this.app.settings.antBikePower) {
                    // The arguments are passed in the order of updateBikePowerSensors' parameter
                    // list, so rl, rr and w2 land in wheelRevs, lastWheelRevsTime and
                    // wheelCircumference.
                    updateBikePowerSensors(cyclePower, cycleTorque, bikeCadence, bikeSpeed, distance, acuTorque, strides, acuPower, rl, rr, w2, crankCadence, cycleCalibrationErr);
                }
            }

            @Override
            public void onTemperature(final float temperature) {
                if (AntSensorLogger.this.app.settings.antTemp) {
                    updateTemperature(temperature);
                }
            }

            @Override
            public void onPageData(final SensorType sensor, final DataPage page) {
                // The page's toString text goes into the battery field for that sensor's group.
                // All four bike sensor types share bikeBattery, and types not listed, such as
                // PULSOMETRO, change nothing.
                switch (sensor) {
                    case BIKE_VELOCIDAD:
                    case BIKE_POWER:
                    case BIKE_CAD_VELO:
                    case BIKE_CADENCIA:
                        bikeBattery.value = page.toString();
                        if (dataModel.hasListeners(bikeBattery.field)) {
                            dataModel.publish(bikeBattery);
                        }
                        break;
                    case TEMPERATURA:
                        tempBattery.value = page.toString();
                        if (dataModel.hasListeners(tempBattery.field)) {
                            dataModel.publish(tempBattery);
                        }
                        break;
                    case PODOMETRO:
                        sdmBattery.value = page.toString();
                        if (dataModel.hasListeners(sdmBattery.field)) {
                            dataModel.publish(sdmBattery);
                        }
                        break;
                }
            }

            @Override
            public void onPodometerData(final float podometerSpeed, final float bikeDistance, final long bikeStartTime, final float cadence) {
                if (AntSensorLogger.this.app.settings.antSdm) {
                    updateCyclingSensors(podometerSpeed, bikeDistance, bikeStartTime, cadence);
                }
            }

            @Override
            public void onSensorFound(final SensorType sensor) {
                // Both counters are cleared, so the next loss of this sensor starts again as
                // attempt one and is not announced.
                failureCounts.delete(sensor.ordinal());
                this.counts.delete(sensor.ordinal());
            }

            @Override
            public void onSpeedData(final float bikeCadenceSpeed, final float bikeSpeed, final float bikeDistance, final long bikeStartTime) {
                final AppSettings settings = AntSensorLogger.this.app.settings;
                // Any of the three bike speed or cadence flags lets the reading through to
                // updateBikeSensors.
                if ((settings.antBikeCadence || AntSensorLogger.this.app.settings.antBikeSpeed || settings.antBikeCadSpeed)) {
                    updateBikeSensors(bikeSpeed, bikeDistance, bikeStartTime, bikeCadenceSpeed);
                }
            }

            @Override
            public void onHeartRate(final int heartRate) {
                // Only values from 1 to 249 pass. An accepted value goes to updatePower and is
                // stored in power.
                if (AntSensorLogger.this.app.settings.antHrm && heartRate > 0 && heartRate < 250) {
                    updatePower(heartRate);
                }
            }

            @Override
            public void onSensorStatus(final SensorStatus status, final SensorType sensor) {
                // No status is handled once ANT has been disabled, for example after stop.
                if(!AntSensorLogger.this.app.settings.antEnabled) return;
                // While paused without antKeepRunning, status changes are ignored. Sensors stopped
                // by pause are therefore not counted as lost.
                if (AntSensorLogger.this.app.settings.antKeepRunning || AntSensorLogger.this.state != TrackerState.PAUSED) {
                    this.counts.put(sensor.ordinal(), this.counts.get(sensor.ordinal(), 0) + 1);
                    // The sensor is stopped first, so a later retry through startEnabledSensors
                    // sees it inactive and starts it again.
                    antManager.stopSensor(sensor);
                    // A missing adapter or dependency cannot be fixed by retrying. The whole
                    // logger is stopped, and the two posts tell listeners that the logger and the
                    // service state changed.
                    if ((status == SensorStatus.ADAPTER_NOT_DETECTED || status == SensorStatus.DEPENDENCY_NOT_INSTALLED)) {
                        AntSensorLogger.this.app.showToastResourceOnMain(R.string.cant_use_ant, 1, 3);
                        AlertSoundManager.playSound(AntSensorLogger.this.app.settings.appRingtone);
                        AntSensorLogger.this.stop();
                        AntSensorLogger.this.app.eventBus.post(new VisitableNode(AntSensorLogger.this));
                        AntSensorLogger.this.app.eventBus.post(new TypedMessage(MessageType.SERVICIO));
                    } else {
                        // The third and later status for a sensor sets notifyUser. Trace: counts 1
                        // and 2 pass false, and count 3 passes true.
                        handleSensorLost(this.counts.get(sensor.ordinal()) > 2, sensor);
                    }
                }
            }
        };
    }

    /**
     * Each has* check treats a positive stored device id as a configured sensor. hasDisabledSensor
     * treats id 0 as none.
     */
    public boolean hasBikeCadVelo() {
        return this.app.settings.antBik3Id > 0;
    }

    public boolean hasBikeCadence() {
        return this.app.settings.antBikId > 0;
    }

    public boolean hasBikePower() {
        return this.app.settings.antBikPowerId > 0;
    }

    public boolean hasBikeVelocity() {
        return this.app.settings.antBik2Id > 0;
    }

    public int getPower() {
        // The cast truncates toward zero, so 72.9 gives 72.
        return (int) power;
    }

    public boolean hasHeartRate() {
        return this.app.settings.antHrmId > 0;
    }

    public final void persistState() {
        // Runs on the worker pool through saveStateAsync. Synchronizing on this keeps two queued
        // saves from interleaving.
        synchronized (this) {
            // In CREATED state the saved bundle is removed, so restoreState finds nothing to
            // resume.
            if (this.state != TrackerState.CREATED) {
                final Bundle bundle = new Bundle();
                // Always true inside this branch. restoreState needs this key to be true before it
                // restores anything.
                bundle.putBoolean("activo", this.state != TrackerState.CREATED);
                bundle.putBoolean("hrm", this.app.settings.antHrm);
                bundle.putBoolean("sdm", this.app.settings.antSdm);
                bundle.putBoolean("bik", this.app.settings.antBikeCadence);
                bundle.putBoolean("bik2", this.app.settings.antBikeSpeed);
                bundle.putBoolean("bik3", this.app.settings.antBikeCadSpeed);
                bundle.putBoolean("temp", this.app.settings.antTemp);
                bundle.putBoolean("bik4", this.app.settings.antBikePower);
                // The counters are saved so that restoreState can set them before startSensors
                // hands them to the hub.
                bundle.putLong("bik_st", this.bikeStartTime);
                bundle.putFloat("bik_dist", this.bikeDistance);
                bundle.putLong("acuPowerId", this.acuPower);
                bundle.putFloat("distPowerId", this.distancePower);
                bundle.putLong("stridesPowerId", this.stridesPower);
                bundle.putFloat("acuTorqueId", this.acuTorque);
                StateStore.save(bundle, "ESTADO_AntLogger");
            } else {
                StateStore.remove("ESTADO_AntLogger");
            }
        }
    }

    /**
     * Sets the flags and marks ANT enabled, then leaves the logger PAUSED. Sensors start here only
     * with antKeepRunning; otherwise the next resume starts them. restoreState calls this on the
     * main thread.
     */
    public final void startSensors(final boolean hrm, final boolean sdm, final boolean bc, final boolean bv, final boolean bcv, final boolean temp, final boolean power) {

        TtsManager.getInstance().addListener(AntSensorLogger.this);
        // The handler and hub are created on demand, so this can run before start has ever been
        // called.
        if (this.handler == null) {
            createMessageHandler();
        }
        if (this.antManager == null) {
            this.antManager = AntSensorHub.getInstance(Aplicacion.instance);
        }
        this.app.settings.antHrm = hrm;
        this.app.settings.antSdm = sdm;
        this.app.settings.antBikeCadence = bc;
        this.app.settings.antBikeSpeed = bv;
        this.app.settings.antBikeCadSpeed = bcv;
        this.app.settings.antTemp = temp;

        this.app.settings.antBikePower = power;
        this.app.settings.antEnabled = true;


        if(this.app.settings.antKeepRunning){
            startEnabledSensors();
        }
        TrackLogger.getInstance().addLocationListener(this);
        // PAUSED is required for resume to call startEnabledSensors later.
        this.state = TrackerState.PAUSED;
        this.saveStateAsync();
        Aplicacion.instance.eventBus.post(new VisitableNode(this));
    }

    /**
     * For each enabled sensor that is not already active, asks the hub to start it with string
     * arguments: the device id first, then saved counters. A false return goes to handleSensorLost
     * with a user notice. Skipping active sensors lets the handler's retry call this again to
     * restart only the missing ones.
     */
    public final void startEnabledSensors() {

        if (this.app.settings.antHrm && !this.antManager.isSensorActive(SensorType.PULSOMETRO) && !this.antManager.startSensor(SensorType.PULSOMETRO, new String[]{String.valueOf(this.app.settings.antHrmId)})) {
            handleSensorLost(true, SensorType.PULSOMETRO);
        }
        // Pedometer arguments in order: device id, bikeDistance, bikeStartTime.
        if (this.app.settings.antSdm && !this.antManager.isSensorActive(SensorType.PODOMETRO) && !this.antManager.startSensor(SensorType.PODOMETRO, new String[]{String.valueOf(this.app.settings.antSdmId), String.valueOf(this.bikeDistance), String.valueOf(this.bikeStartTime)})) {
            handleSensorLost(true, SensorType.PODOMETRO);
        }
        // Power meter arguments in order: device id, stridesPower, distancePower, acuTorque,
        // acuPower, wheelCircumference. The hub reads them by position.
        if (this.app.settings.antBikePower && !this.antManager.isSensorActive(SensorType.BIKE_POWER) && !this.antManager.startSensor(SensorType.BIKE_POWER, new String[]{String.valueOf(this.app.settings.antBikPowerId), String.valueOf(this.stridesPower), String.valueOf(this.distancePower), String.valueOf(this.acuTorque), String.valueOf(this.acuPower), String.valueOf(this.wheelCircumference)})) {
            handleSensorLost(true, SensorType.BIKE_POWER);
        }
        if (this.app.settings.antTemp && !this.antManager.isSensorActive(SensorType.TEMPERATURA) && !this.antManager.startSensor(SensorType.TEMPERATURA, new String[]{String.valueOf(this.app.settings.antTempId)})) {
            handleSensorLost(true, SensorType.TEMPERATURA);
        }
        // The three wheel sensors share the same trailing arguments: bikeDistance, bikeStartTime
        // and wheelCircumference.
        if (this.app.settings.antBikeCadence && !this.antManager.isSensorActive(SensorType.BIKE_CADENCIA) && !this.antManager.startSensor(SensorType.BIKE_CADENCIA, new String[]{String.valueOf(this.app.settings.antBikId), String.valueOf(this.bikeDistance), String.valueOf(this.bikeStartTime), String.valueOf(this.wheelCircumference)})) {
            handleSensorLost(true, SensorType.BIKE_CADENCIA);
        }
        if (this.app.settings.antBikeCadSpeed && !this.antManager.isSensorActive(SensorType.BIKE_CAD_VELO) && !this.antManager.startSensor(SensorType.BIKE_CAD_VELO, new String[]{String.valueOf(this.app.settings.antBik3Id), String.valueOf(this.bikeDistance), String.valueOf(this.bikeStartTime), String.valueOf(this.wheelCircumference)})) {
            handleSensorLost(true, SensorType.BIKE_CAD_VELO);
        }
        if (this.app.settings.antBikeSpeed && !this.antManager.isSensorActive(SensorType.BIKE_VELOCIDAD) && !this.antManager.startSensor(SensorType.BIKE_VELOCIDAD, new String[]{String.valueOf(this.app.settings.antBik2Id), String.valueOf(this.bikeDistance), String.valueOf(this.bikeStartTime), String.valueOf(this.wheelCircumference)})) {
            handleSensorLost(true, SensorType.BIKE_VELOCIDAD);
        }
        // Set after every start attempt, including when all attempts failed.
        antManager.setListener(this.antListener);
    }

    public boolean hasDisabledSensor(final boolean hrm, final boolean sdm, final boolean bc, final boolean bv, final boolean bcv, final boolean temp, final boolean power) {
        // True when any requested sensor has no stored device id. Example: hrm true with antHrmId
        // 0 returns true regardless of the other arguments.
        return (this.app.settings.antBikPowerId == 0 && power) || (this.app.settings.antTempId == 0 && temp) || (this.app.settings.antBik3Id == 0 && bcv) || (this.app.settings.antBik2Id == 0 && bv) || (this.app.settings.antBikId == 0 && bc) || (this.app.settings.antSdmId == 0 && sdm) || (this.app.settings.antHrmId == 0 && hrm);
    }

    public boolean hasPodometer() {
        return this.app.settings.antSdmId > 0;
    }

    public final void updatePower(int newPower) {
        final long currentTimeMillis = System.currentTimeMillis();
        // Accepts at most one reading per second
        if(currentTimeMillis -this.lastPowerMillis <1000 ) return;
        // Non-positive input is stored as 0.
        this.power = newPower > 0f ? newPower : 0;
        this.lastPowerMillis = currentTimeMillis;
        this.stopwatch.update(this.power);

    }

    /**
     * A negative argument means "no new value", and the previous value is kept. The speed and
     * cadence timestamps move only when their value is accepted. onSpeedData passes its
     * bikeStartTime as the third argument, so it is stored in stridesPower.
     */
    public final void updateBikeSensors(final float newBikeVelocidad, final float newBikeDistance, final long newStrides, final float newBikeCadencia) {
        final long currentTimeMillis = System.currentTimeMillis();
        if (newBikeVelocidad >= 0.0f) {
            this.bikeSpeed = newBikeVelocidad;
            this.lastSpeedMillis = currentTimeMillis;
        }
        if (newBikeDistance >= 0.0f) {
            this.distancePower = newBikeDistance;
        }
        if (newBikeCadencia >= 0.0f) {
            this.lastCadenceMillis = currentTimeMillis;
            this.bikeCadenceValue = newBikeCadencia;
        }
        if (newStrides >= 0L) {
            this.stridesPower = newStrides;
        }
        // Both averages get the same sample. They differ only in the window length set by
        // loadSettings.
        this.cadenceAverage1.add(currentTimeMillis, newBikeCadencia);
        this.cadenceAverage2.add(currentTimeMillis, newBikeCadencia);
        updateBikeDisplays();
    }

    /**
     * Follows the same rule as updateBikeSensors, where a negative argument leaves the field
     * unchanged. An accepted cyclePower also sets lastBikeCadenceMillis, which onResult uses as
     * the freshness time for power, and it feeds both power averages.
     */
    public final void updateBikePowerSensors(float newCyclePower, float newCycleTorque, float newBikeCadencia, float newBikeVelocidad,
                                        float newBikeDistance, float newAcuTorque, long newStrides, long newAcuPower, int wheelRevs,
                                        float lastWheelRevsTime, float wheelCircumference, float pedalTorque, float mDebugPrintInterval) {
        final long currentTimeMillis = System.currentTimeMillis();
        if (newBikeVelocidad >= 0.0f) {
            this.lastSpeedMillis = currentTimeMillis;
            this.bikeSpeed = newBikeVelocidad;
        }
        if (newBikeDistance >= 0.0f) {
            this.distancePower = newBikeDistance;
        }
        if (newBikeCadencia >= 0.0f) {
            this.lastCadenceMillis = currentTimeMillis;
            this.bikeCadenceValue = newBikeCadencia;
        }
        if (newStrides >= 0L) {
            this.stridesPower = newStrides;
        }
        if (newAcuPower >= 0L) {
            this.acuPower = newAcuPower;
        }
        if (newAcuTorque >= 0.0f) {
            this.acuTorque = newAcuTorque;
        }
        if (newCyclePower >= 0.0f) {
            this.lastBikeCadenceMillis = currentTimeMillis;
            this.cyclePower = newCyclePower;
            this.powerAverage1.add(currentTimeMillis, newCyclePower);
            this.powerAverage2.add(currentTimeMillis, newCyclePower);
        }
        if (newCycleTorque >= 0.0f) {
            this.cycleTorque = newCycleTorque;
        }
        this.cadenceAverage1.add(currentTimeMillis, newBikeCadencia);
        this.cadenceAverage2.add(currentTimeMillis, newBikeCadencia);
        updateBikeDisplays();
    }

    /**
     * Pedometer path. It fills speed, bikeDistance, cadenceValue and bikeStartTime, but shares
     * lastSpeedMillis and lastCadenceMillis with the bike paths. onResult picks which values to
     * use from the flags.
     */
    public final void updateCyclingSensors(float podometerSpeed, float bikeDistance, long bikeStartTime, float cadence) {
        final long currentTimeMillis = System.currentTimeMillis();
        if (podometerSpeed >= 0.0f) {
            this.lastSpeedMillis = currentTimeMillis;
            this.speed = podometerSpeed;
        }
        if (bikeDistance >= 0.0f) {
            this.bikeDistance = bikeDistance;
        }
        if (cadence >= 0.0f) {
            this.lastCadenceMillis = currentTimeMillis;
            this.cadenceValue = cadence;
        }
        if (bikeStartTime >= 0L) {
            this.bikeStartTime = bikeStartTime;
        }
        this.cadenceAverage1.add(currentTimeMillis, cadence);
        this.cadenceAverage2.add(currentTimeMillis, cadence);
        updateCyclingDisplays();
    }

    public final void updateTemperature(final float newTemperature) {
        // The value is stored on every call, but the display refreshes at most once a second.
        // Example: readings at 0, 400 and 1100 ms refresh at 0 and 1100, and the 400 ms value is
        // overwritten unseen.
        this.temperature = newTemperature;
        final long currentTimeMillis = System.currentTimeMillis();
        if(currentTimeMillis - this.lastTempMillis <1000) return;
        // The timestamp moves only on a refresh, so onResult's 10 s freshness test counts from the
        // last displayed reading.
        this.lastTempMillis = currentTimeMillis;
        updateTemperatureDisplay();
    }

    /**
     * stop calls this after clearing every flag, so each display method takes its clear branch
     * instead of publishing.
     */
    public final void clearSensorValues() {
        this.stopwatch.update(0.0f);
        this.stopwatch.reset();
        updateBikeDisplays();
        updateCyclingDisplays();
        updateTemperatureDisplay();
    }

    // Schedules a sensor restart in 15 s; after five failures the sensor is disabled
    public final void handleSensorLost(final boolean notifyUser, final SensorType value) {
        // One pending retry covers every sensor, since startEnabledSensors restarts all inactive
        // enabled ones. A loss reported while a retry is queued is neither counted nor announced.
        if (this.handler == null || this.handler.hasMessages(1)) {
            return;
        }
        final int failures = this.failureCounts.get(value.ordinal(), 0);
        // Trace: stored counts 0 through 4 each schedule a retry and increment, giving five
        // retries. The next loss reads 5 and disables the sensor.
        if (failures < 5) {
            if (notifyUser) {
                AlertSoundManager.playSound(this.app.settings.appRingtone);
                // The number shown is the attempt about to be made, failures + 1.
                final String format = String.format(Aplicacion.fallbackLocale, "%s (%d): %s", value, failures + 1, Aplicacion.instance.getString(R.string.bt_con_lost_antplus));
                Aplicacion.instance.postErrorMessage(format, 1, 2);
            }
            this.handler.sendEmptyMessageDelayed(1, 15_000L);
            this.failureCounts.put(value.ordinal(), this.failureCounts.get(value.ordinal(), 0) + 1);
            return;
        }
        final String s2 = value + ": " + Aplicacion.instance.getString(R.string.bt_stoped);
        Aplicacion.instance.postErrorMessage(s2, 1, 4);
        // Disabling may stop the whole logger if this was the last enabled sensor.
        disableSensor(value);
        this.app.eventBus.post(new TypedMessage(MessageType.SERVICIO));
    }

    /**
     * Refreshes three groups, each gated by its own flags: speed and distance, cadence and wheel
     * ticks, and power. A disabled group has its values cleared, not published.
     */
    public final void updateBikeDisplays() {
        if (this.app.settings.antBikeSpeed || this.app.settings.antBikeCadSpeed || this.app.settings.antBikePower) {
            if (this.dataModel.hasListeners(this.velocityValue.field)) {
                // speedConverter scales the raw speed and writes the value with its unit label
                // into velocityValue.
                final double speedValue = this.app.settings.speedConverter.scale(this.bikeSpeed);
                this.app.settings.speedConverter.appendScaledLabel(this.velocityValue, speedValue);
                this.dataModel.publish(this.velocityValue);
            }
            if (this.dataModel.hasListeners(this.distanceValue.field)) {
                // The raw distance is multiplied by the user's distance factor before formatting
                // with two decimals.
                final double distM = this.distancePower * this.app.settings.distanceFactor;
                InstrumentFormatter.format(this.distanceValue, distM, "%,.2f");
                this.dataModel.publish(this.distanceValue);
            }
        } else {
            this.velocityValue.clear();
            this.distanceValue.clear();
        }
        if (this.app.settings.antBikeCadence || this.app.settings.antBikeCadSpeed || this.app.settings.antBikePower) {
            if (this.dataModel.hasListeners(this.bikeTicksDisplay.field)) {
                this.bikeTicksDisplay.value = String.valueOf(this.stridesPower);
                this.dataModel.publish(this.bikeTicksDisplay);
            }
            if (this.dataModel.hasListeners(this.bikeCadenceDisplay.field)) {
                this.bikeCadenceDisplay.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.bikeCadenceValue);
                this.dataModel.publish(this.bikeCadenceDisplay);
            }
            if (this.dataModel.hasListeners(this.cscCadenceT1.field)) {
                this.cscCadenceT1.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.cadenceAverage1.getAverage());
                this.dataModel.publish(this.cscCadenceT1);
            }
            if (this.dataModel.hasListeners(this.cscCadenceT2.field)) {
                this.cscCadenceT2.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.cadenceAverage2.getAverage());
                this.dataModel.publish(this.cscCadenceT2);
            }
        } else {
            this.bikeCadenceDisplay.clear();
            this.bikeTicksDisplay.clear();
            this.cscCadenceT1.clear();
            this.cscCadenceT2.clear();
        }
        if (this.app.settings.antBikePower) {
            // All four power fields are filled and published together if any one of them has a
            // listener.
            if (this.dataModel.hasListeners(this.powerDisplay.field) || this.dataModel.hasListeners(this.powerTotalDisplay.field) || this.dataModel.hasListeners(this.torqueDisplay.field) || this.dataModel.hasListeners(this.torqueTotalDisplay.field)) {
                this.powerDisplay.value = String.valueOf((int) this.cyclePower);
                this.powerTotalDisplay.value = String.valueOf(this.acuPower);
                this.torqueDisplay.value = String.valueOf((int) this.cycleTorque);
                // acuTorque is a float, so it prints with a decimal part. torqueDisplay is cast to
                // int.
                this.torqueTotalDisplay.value = String.valueOf(this.acuTorque);
                this.dataModel.publishAll(this.powerDisplay, this.powerTotalDisplay, this.torqueDisplay, this.torqueTotalDisplay);
            }
            if (this.dataModel.hasListeners(this.cyclePowerT1.field)) {
                this.cyclePowerT1.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.powerAverage1.getAverage());
                this.dataModel.publish(this.cyclePowerT1);
            }
            if (this.dataModel.hasListeners(this.cyclePowerT2.field)) {
                this.cyclePowerT2.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.powerAverage2.getAverage());
                this.dataModel.publish(this.cyclePowerT2);
            }
        } else {
            this.powerDisplay.clear();
            this.powerTotalDisplay.clear();
            this.torqueDisplay.clear();
            this.torqueTotalDisplay.clear();
            this.cyclePowerT1.clear();
            this.cyclePowerT2.clear();
        }
    }

    /**
     * The pedometer group shares velocityValue, distanceValue and both cadence averages with
     * updateBikeDisplays, so whichever of the two ran last decides what those fields hold.
     */
    public final void updateCyclingDisplays() {
        if (this.app.settings.antSdm) {
            if (this.dataModel.hasListeners(this.velocityValue.field)) {
                final double speedValue = this.app.settings.speedConverter.scale(this.speed);
                this.app.settings.speedConverter.appendScaledLabel(this.velocityValue, speedValue);
                this.dataModel.publish(this.velocityValue);
            }
            if (this.dataModel.hasListeners(this.distanceValue.field)) {
                final double distance = this.bikeDistance * this.app.settings.distanceFactor;
                InstrumentFormatter.format(this.distanceValue, distance, "%,.2f");
                this.dataModel.publish(this.distanceValue);
            }
            if (this.dataModel.hasListeners(this.strideValue.field)) {
                // The strides field shows bikeStartTime as a plain number.
                this.strideValue.value = String.valueOf(this.bikeStartTime);
                this.dataModel.publish(this.strideValue);
            }
            if (this.dataModel.hasListeners(this.cadenceDisplay.field)) {
                this.cadenceDisplay.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.cadenceValue);
                this.dataModel.publish(this.cadenceDisplay);
            }
            if (this.dataModel.hasListeners(this.cscCadenceT1.field)) {
                this.cscCadenceT1.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.cadenceAverage1.getAverage());
                this.dataModel.publish(this.cscCadenceT1);
            }
            if (this.dataModel.hasListeners(this.cscCadenceT2.field)) {
                this.cscCadenceT2.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.cadenceAverage2.getAverage());
                this.dataModel.publish(this.cscCadenceT2);
            }
        } else {
            this.velocityValue.clear();
            this.distanceValue.clear();
            this.cadenceDisplay.clear();
            this.strideValue.clear();
            this.cscCadenceT1.clear();
            this.cscCadenceT2.clear();
        }
    }

    public final void updateTemperatureDisplay() {
        if (this.app.settings.antTemp && this.dataModel.hasListeners(this.temperatureDisplay.field)) {
            // Converts when the unit is Fahrenheit. Example: 20 gives 20 × 1.8 + 32 = 68.
            final float temperature = this.useFahrenheit ? this.temperature * 1.8f + 32.0f : this.temperature;
            InstrumentFormatter.format(this.temperatureDisplay, temperature, "%,.2f");
            this.dataModel.publish(this.temperatureDisplay);
        } else {
            this.temperatureDisplay.clear();
        }
    }

    public final void createMessageHandler() {
        // Bound to the main looper, so delayed retries run startEnabledSensors on the main thread.
        this.handler = new Handler(Aplicacion.instance.getMainLooper()) {
            @Override
            public void handleMessage(final Message message) {
                // What value 1 is the retry that handleSensorLost posts with a 15 s delay. Its
                // hasMessages(1) check looks for the same value.
                if (message.what == 1) {
                    AntSensorLogger.this.startEnabledSensors();
                }
            }
        };
    }

    @Override
    public void pause() {
        // The state becomes PAUSED before stopAll, so status callbacks from the stopped sensors
        // are ignored by onSensorStatus unless antKeepRunning is set.
        final TrackerState previousState = this.state;
        this.state = TrackerState.PAUSED;
        // Sensors stop only on a move from STARTED. With antKeepRunning they keep running through
        // the pause.
        if (previousState == TrackerState.STARTED && !this.app.settings.antKeepRunning) {
            this.antManager.stopAll();
        }
        saveStateAsync();
    }

    /**
     * Clears the flag for one sensor type. When no sensor flag remains set, the whole logger
     * stops.
     */
    public final void disableSensor(final SensorType value) {
        switch (value) {
            case PODOMETRO:
                this.app.settings.antSdm = false;
                break;
            case PULSOMETRO:
                this.app.settings.antHrm = false;
                break;
            case BIKE_CADENCIA:
                this.app.settings.antBikeCadence = false;
                break;
            case BIKE_CAD_VELO:
                this.app.settings.antBikeCadSpeed = false;
                break;
            case BIKE_VELOCIDAD:
                this.app.settings.antBikeSpeed = false;
                break;
            case BIKE_POWER:
                this.app.settings.antBikePower = false;
                break;
            case TEMPERATURA:
                this.app.settings.antTemp = false;
                break;
        }
        if (!this.app.settings.antSdm && !this.app.settings.antBikeCadSpeed && !this.app.settings.antBikePower && !this.app.settings.antHrm && !this.app.settings.antBikeCadence && !this.app.settings.antBikeSpeed && !this.app.settings.antTemp) {
            this.stop();
        }
    }

    @Override
    public void resume() {
        // Sensors are restarted only if pause could have stopped them, that is PAUSED without
        // antKeepRunning.
        if (this.state == TrackerState.PAUSED && !this.app.settings.antKeepRunning) {
            startEnabledSensors();
        }
        this.state = TrackerState.STARTED;
    }


    public boolean hasTemperature() {
        return this.app.settings.antTempId > 0;
    }

    @Override
    public void loadSettings() {
        // Everything is read from the active profile's preferences, so switching profiles needs
        // another call.
        final SharedPreferences profilePrefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        this.wheelCircumference = PreferenceUtils.getFloat(profilePrefs, "ant_rueda", 2.0f);
        this.stopwatch.loadPreferences(profilePrefs);
        // Windows are stored in minutes. Example: the default 0.5 × 60000 gives a 30000 ms window,
        // and 1.0 gives 60000 ms.
        this.cadenceAverage1.setWindowMillis((long) (PreferenceUtils.getDouble(profilePrefs, "cad_i1", 0.5) * 60000.0));
        this.cadenceAverage2.setWindowMillis((long) (PreferenceUtils.getDouble(profilePrefs, "cad_i2", 1.0) * 60000.0));
        this.powerAverage1.setWindowMillis((long) (PreferenceUtils.getDouble(profilePrefs, "pow_i1", 0.5) * 60000.0));
        this.powerAverage2.setWindowMillis((long) (PreferenceUtils.getDouble(profilePrefs, "pow_i2", 1.0) * 60000.0));
        final String string = this.app.getString(R.string.units_revolutionspm);
        final String string2 = this.app.getString(R.string.units_revolutions);
        final String string3 = this.app.getString(R.string.units_stepspm);
        final String string4 = this.app.getString(R.string.units_steps);
        this.velocityValue.label = this.app.settings.speedUnit;
        this.distanceValue.label = this.app.settings.distanceUnit;
        // Fahrenheit is chosen only by an exact match of the unit string.
        this.useFahrenheit = this.app.settings.temperatureUnit.equals("°F");
        this.temperatureDisplay.label = this.app.settings.temperatureUnit;
        this.powerTotalDisplay.label = " W";
        this.torqueTotalDisplay.label = " Nm";
        this.bikeCadenceDisplay.label = string;
        this.powerDisplay.label = " W";
        this.bikeTicksDisplay.label = string2;
        this.torqueDisplay.label = " Nm";
        this.cadenceDisplay.label = string3;
        this.strideValue.label = string4;
    }

    @Override
    public void saveStateAsync() {
        // persistState runs on the worker pool, so callers on the main thread do not wait for
        // StateStore.
        this.app.getWorkerPool().submit(this::persistState);
    }

    @Override
    public void onResult(final HeartRateZones statsCollector, final ThresholdPoint extravar) {
        final long currentTimeMillis = System.currentTimeMillis();
        // Power needs a positive value within 8 s. The 0 stored by updatePower is therefore never
        // recorded.
        if (this.power > 0f && currentTimeMillis - this.lastPowerMillis < 8_000L) {
            statsCollector.getOrCreateStats(0).addValue(this.power);
            extravar.addThreshold(0, this.power);
        }
        // Any temperature above -273.16 passes, so in practice only the 10 s freshness decides.
        if (this.temperature > -273.16f && currentTimeMillis - this.lastTempMillis < 10_000L) {
            extravar.addThreshold(2, this.temperature);
            statsCollector.getOrCreateStats(2).addValue(this.temperature);
        }
        // Unlike power, a cyclePower of 0 is recorded.
        if (this.cyclePower > -1.0f && currentTimeMillis - this.lastBikeCadenceMillis < 8_000L) {
            extravar.addThreshold(4, this.cyclePower);
            statsCollector.getOrCreateStats(4).addValue(this.cyclePower);
        }
        if (currentTimeMillis - this.lastCadenceMillis < 8_000L) {
            // When bike and pedometer sensors are both enabled, the bike cadence wins. The
            // pedometer value is used only when no bike cadence source is on.
            if (this.app.settings.antBikeCadence || this.app.settings.antBikeCadSpeed || this.app.settings.antBikePower) {
                extravar.addThreshold(1, this.bikeCadenceValue);
                statsCollector.getOrCreateStats(1).addValue(this.bikeCadenceValue);
            } else if (this.app.settings.antSdm) {
                extravar.addThreshold(1, this.cadenceValue);
                statsCollector.getOrCreateStats(1).addValue(this.cadenceValue);
            }
        }
        if (currentTimeMillis - this.lastSpeedMillis < 8_000L) {
            // Speed follows the same rule: any bike speed source takes precedence over the
            // pedometer.
            if (this.app.settings.antBikeSpeed || this.app.settings.antBikeCadSpeed || this.app.settings.antBikePower) {
                extravar.addThreshold(3, this.bikeSpeed);
                statsCollector.getOrCreateStats(3).addValue(this.bikeSpeed);
            } else if (this.app.settings.antSdm) {
                extravar.addThreshold(3, this.speed);
                statsCollector.getOrCreateStats(3).addValue(this.speed);
            }
        }
    }

    @Override
    public void restoreState(final boolean discard) {
        // With discard the saved state is deleted and nothing restarts. Otherwise the bundle is
        // used only if "activo" is true.
        if (discard) {
            StateStore.remove("ESTADO_AntLogger");
        } else {
            final Bundle saved = (Bundle) StateStore.load("ESTADO_AntLogger", null);
            if (saved != null && saved.getBoolean("activo", false)) {
                final boolean hrm = saved.getBoolean("hrm");
                final boolean sdm = saved.getBoolean("sdm");
                final boolean bc = saved.getBoolean("bik");
                final boolean bv = saved.getBoolean("bik2");
                final boolean bcv = saved.getBoolean("bik3");
                final boolean temp = saved.getBoolean("temp");
                final boolean power = saved.getBoolean("bik4");
                // Counters are restored before startSensors, so the hub receives them as starting
                // values when sensors start.
                this.bikeStartTime = saved.getLong("bik_st");
                this.bikeDistance = saved.getFloat("bik_dist");
                this.stridesPower = saved.getLong("stridesPowerId");
                this.distancePower = saved.getFloat("distPowerId");
                this.acuTorque = saved.getFloat("acuTorqueId");
                this.acuPower = saved.getLong("acuPowerId");
                if (hrm || sdm || temp || bc || bv || bcv || power) {
                    // loadSettings runs first so that wheelCircumference and the labels are set
                    // before any sensor starts.
                    this.loadSettings();
                    app.runOnMainThread(() ->  this.startSensors(hrm, sdm, bc, bv, bcv, temp, power));

                }
            }
        }
    }

    @Override
    public TrackerType getType() {
        return TrackerType.ANTLOGGER;
    }

    @Override
    public void start(final Object... args) {
        super.start(args);
        if (this.handler == null) {
            this.createMessageHandler();
        }
        if (this.antManager == null) {
            this.antManager = AntSensorHub.getInstance(Aplicacion.instance);
        }
        // Each flag ends up true only if its argument is true and the flag was false before.
        // Trace: true with false gives true, true with true gives false, and a false argument
        // gives false.
        this.app.settings.antHrm = ((boolean) args[0] && !this.app.settings.antHrm);
        this.app.settings.antSdm = ((boolean) args[1] && !this.app.settings.antSdm);
        this.app.settings.antBikeCadence = ((boolean) args[2] && !this.app.settings.antBikeCadence);
        this.app.settings.antBikeSpeed = ((boolean) args[3] && !this.app.settings.antBikeSpeed);
        this.app.settings.antBikeCadSpeed = ((boolean) args[4] && !this.app.settings.antBikeCadSpeed);
        this.app.settings.antTemp = ((boolean) args[5] && !this.app.settings.antTemp);
        this.app.settings.antBikePower = ((boolean) args[6] && !this.app.settings.antBikePower);
        // ANT counts as enabled when at least one flag ended up true.
        this.app.settings.antEnabled = (this.app.settings.antSdm || this.app.settings.antBikeCadSpeed || this.app.settings.antBikePower || this.app.settings.antHrm || this.app.settings.antBikeCadence || this.app.settings.antBikeSpeed || this.app.settings.antTemp);
        this.failureCounts.clear();
        // Unlike startSensors, this starts sensors at once without checking antKeepRunning, after
        // clearing all failure counts.
        startEnabledSensors();
        TrackLogger.getInstance().addLocationListener(this);
        saveStateAsync();
        TtsManager.getInstance().addListener(this);
    }

    @Override
    public void stop() {
        // The flags are cleared before clearSensorValues, so every display group is cleared
        // instead of republished. The counters are zeroed before the save, so persistState stores
        // zeros or removes the entry.
        super.stop();
        TtsManager.getInstance().removeListener(this);
        TrackLogger.getInstance().removeLocationListener(this);
        this.app.settings.antEnabled = false;
        this.app.settings.antHrm = false;
        this.app.settings.antSdm = false;
        this.app.settings.antBikeCadence = false;
        this.app.settings.antBikeSpeed = false;
        this.app.settings.antBikeCadSpeed = false;
        this.app.settings.antBikePower = false;
        this.app.settings.antTemp = false;
        if(this.antManager != null) this.antManager.stopAll();
        clearSensorValues();
        this.speed = 0.0f;
        this.bikeDistance = 0.0f;
        this.cadenceValue = 0.0f;
        this.bikeStartTime = 0L;
        this.temperature = 0.0f;
        this.stridesPower = 0L;
        this.distancePower = 0.0f;
        this.acuTorque = 0.0f;
        this.acuPower = 0L;
        this.bikeSpeed = 0.0f;
        this.bikeCadenceValue = 0.0f;
        this.cyclePower = 0.0f;
        this.cycleTorque = 0.0f;
        this.power = 0f;
        this.cadenceAverage1.reset();
        this.cadenceAverage2.reset();
        saveStateAsync();
    }

    public abstract static class SingletonHolder {
        /**
         * Class initialization runs the static block once, on the first call to get, which gives
         * exactly one instance.
         */
        public static final AntSensorLogger instance;

        static {
            instance = new AntSensorLogger();
        }

        public static AntSensorLogger get() {
            return instance;
        }
    }
}
