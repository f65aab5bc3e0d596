/*
 * Turns barometric altitude into a variometer: vertical speed, average climb rate, height gained
 * in the current climb, optional beeps, and sweep tones when a climb starts or ends. start loads
 * profile settings and then starts a Timer that polls the barometer altitude every
 * sampleIntervalMs. Each batch of filterSamples readings is averaged, differenced into a smoothed
 * speed and passed to detectThermal. detectThermal updates the climb state and, at most once per
 * second, formats the dashboard values and posts the panel refresh to the main thread. Pause,
 * resume, stop and restore change the tracker state and decide whether sensor and timer run, while
 * a running flag is persisted asynchronously through StateStore so a later restore can bring the
 * service back paused.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.BaseBundle;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class VarioService extends BaseLogger implements BarometerManager.BarometerSubscriber {
    /**
     * Tone players currently alive, shared by every instance and guarded by synchronizing on the
     * set itself. A player leaves the set when it completes or when releaseAllPlayers clears it.
     */
    public static final HashSet players = new HashSet();
    public Timer sampleTimer;
    public BarometerManager sensorHub;
    /**
     * Running sum and count of readings in the current batch; both return to 0 once filterSamples
     * readings are in.
     */
    public double altitudeSum;
    public int sampleCount;
    public long lastSampleTime;
    /**
     * Time of the previous batch. 0 means no batch has been taken yet, so the first batch only
     * sets a baseline.
     */
    public long windowStartTime;
    /**
     * Nominal milliseconds, counted in sampleIntervalMs steps per tick toward averagingWindowMs
     * rather than measured wall time.
     */
    public long windowElapsed;
    public double windowAltitude;
    public double meanAltitude;
    public double previousMeanAltitude;
    /**
     * Start time of the current mean-speed window, paired with previousMeanAltitude; 0 means no
     * window has closed yet.
     */
    public long thermalStartTime;
    public double velocity;
    public double meanVelocity;
    /**
     * Seconds since the last beep, growing by one sample interval per tick.
     */
    public double beepElapsed;
    public double gainAccumulator;
    public long sweepStartTime;
    public long sweepEndTime;
    public boolean ascending;
    public long lastDisplayTime;
    /**
     * Speed threshold for the climb state; detectThermal puts a 0.2 band on each side of it.
     */
    public double sinkRateLimit;
    public int filterSamples = 4;
    /**
     * Weight of the old speed in the exponential smoothing; 0 takes each new speed unfiltered.
     */
    public double velocityFilter = 2.0;
    /**
     * At or above this speed, beeps reach their shortest interval of 0.5 s.
     */
    public double maxVelocity = 6.0;
    public boolean soundEnabled;
    public boolean thermalEnabled;
    public long sampleIntervalMs = 250L;
    public long averagingWindowMs = 5000L;

    public final InfoPanel display = Aplicacion.instance.messenger;
    /**
     * Dashboard slots whose labels come from unit settings in loadSettings, and whose value and
     * suffix come from the format methods.
     */
    public final InfoPanel.DashboardValue fieldVerticalSpeed = new InfoPanel.DashboardValue(InfoPanel.DashboardField.VELOCIDAD_VERTICAL);
    public final InfoPanel.DashboardValue fieldMeanVerticalSpeed = new InfoPanel.DashboardValue(InfoPanel.DashboardField.VELOCIDAD_MEDIA_VERTICAL);
    public final InfoPanel.DashboardValue fieldGain = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ALTURA_TERMICA);
    /// //////////////////////////////////////
    //		Static
    /// //////////////////////////////////////
    public static BaseLogger getInstance() {
        // Holder's static field is created the first time Holder is used, and every call returns
        // that same instance.
        return Holder.get();
    }

    /// //////////////////////////////////////
    //		State
    /// //////////////////////////////////////

    @Override
    public TrackerService.TrackerType getType() {
        return TrackerService.TrackerType.VARIO;
    }

    @Override
    public void start(Object... params) {
        super.start(params);
        // Settings must load before startSensor, because the timer is scheduled with the
        // sampleIntervalMs they set.
        loadSettings();
        startSensor();

        app.settings.varioRunning = true;
        saveStateAsync();
    }

    @Override
    public void pause() {
        // Acts only from STARTED. With keepSensorsWhenPaused, the timer keeps sampling while
        // paused, because its task stops itself only in state CREATED.
        if (state == TrackerService.TrackerState.STARTED) {
            saveStateAsync();
            if (!app.settings.keepSensorsWhenPaused)
                stopSensor();
            state = TrackerService.TrackerState.PAUSED;
        }
    }

    @Override
    public void resume() {
        if (state == TrackerService.TrackerState.PAUSED) {
            if (!app.settings.keepSensorsWhenPaused)
                startSensor();
            state = TrackerService.TrackerState.STARTED;
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Clearing windowStartTime and thermalStartTime makes the next start begin with fresh
        // baselines instead of differencing against old altitudes.
        altitudeSum = 0;
        sampleCount = 0;
        thermalStartTime = 0;
        windowStartTime = 0;
        meanVelocity = 0;
        velocity = 0;
        gainAccumulator = 0;
        sweepStartTime = 0;
        sweepEndTime = 0;
        ascending = false;
        stopSensor();
        app.settings.varioRunning = false;
        saveStateAsync();
    }

    @Override
    public void saveStateAsync() {
        final VarioService service = this;
        // Runs saveState on the app's worker pool, off the caller's thread.
        app.getWorkerPool().submit(() -> service.saveState());
    }

    @Override
    public void restoreState(boolean mounted) {
        // With mounted true, the stored state is discarded. Otherwise a stored "activo" flag loads
        // settings and brings the service back through restoreRunning on the main thread.
        if (mounted) {
            StateStore.remove("ESTADO_VarioService");
        } else {
            final BaseBundle bundle = StateStore.load("ESTADO_VarioService", null);
            if (bundle != null && bundle.getBoolean("activo", false)) {
                loadSettings();
                final VarioService svc = this;
                app.runOnMainThread(() -> svc.restoreRunning());
            }
        }
    }

    @Override
    public void loadSettings() {
        final SharedPreferences pri = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        sinkRateLimit = PreferenceUtils.getDouble(pri, "vario_tasacaida", -1);
        filterSamples = PreferenceUtils.getInt(pri, "vario_filtroalt", 4);
        velocityFilter = PreferenceUtils.getDouble(pri, "vario_filtrovel", 2.0);
        maxVelocity = PreferenceUtils.getDouble(pri, "vario_maxvel", 6.0);
        soundEnabled = pri.getBoolean("vario_sonido", false);
        thermalEnabled = pri.getBoolean("vario_thermal", true);
        final int rate = PreferenceUtils.getInt(pri, "vario_uptime", 4);
        // Whole milliseconds from a rate per second: a rate of 4 gives 250 and 3 gives 333. The
        // integer division needs a nonzero rate.
        sampleIntervalMs = 1000 / rate;
        // The window is stored in seconds, so the default 5 becomes 5000 ms.
        averagingWindowMs = PreferenceUtils.getLong(pri, "vario_velmedval", 5L) * 1000L;
        fieldVerticalSpeed.label = app.settings.verticalSpeedUnit;
        fieldMeanVerticalSpeed.label = fieldVerticalSpeed.label;
        fieldGain.label = app.settings.altitudeUnit;
    }

    /// //////////////////////////////////////
    //		Sensor
    /// //////////////////////////////////////

    public final void startSensor() {
        // The timer is scheduled before subscribing; its first tick runs 2000 ms later, and any
        // tick that finds sensorHub null cancels the timer.
        startSampling();
        sensorHub = BarometerManager.getInstance();
        sensorHub.subscribe(this, app.settings.barometerFromSensor);
    }

    public final void stopSensor() {
        if (sensorHub != null) {
            sensorHub.unsubscribe(this, app.settings.barometerFromSensor);
            sensorHub = null;
        }
        // Stopping the sensor also cancels the timer and stops every playing tone, so pause and
        // stop silence the vario at once.
        cancelTimer();
        releaseAllPlayers();
    }

    private void startSampling() {
        // Cancels any earlier timer so it does not keep sampling alongside the new one.
        cancelTimer();
        sampleTimer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The task ends itself once the service is back in CREATED or the sensor has been
                // dropped.
                if (VarioService.this.state == TrackerService.TrackerState.CREATED || sensorHub == null) {
                    cancelTimer();
                } else {
                    altitudeSum += sensorHub.getAltitudeMeters();
                    windowElapsed += sampleIntervalMs;
                    sampleCount++;

                    // every filterSamples readings: average the altitude and smooth the vertical speed
                    if (sampleCount >= filterSamples) {
                        meanAltitude = altitudeSum / filterSamples;
                        lastSampleTime = System.currentTimeMillis();
                        final long elapsed = lastSampleTime - windowStartTime;
                        // Skips the speed step for the first batch, when windowStartTime is still
                        // 0 and there is no previous average to difference against.
                        if (elapsed > 0 && windowStartTime > 0) {
                            // Metres per second: with the previous batch at 100.0 m, this one at
                            // 101.0 m and 1000 ms between them, instantVel is 1.0.
                            final double instantVel = (meanAltitude - windowAltitude) / elapsed * 1000;
                            final double oldVel = velocity;
                            // Exponential smoothing: with velocityFilter 2, an old speed of 1.0
                            // and a new reading of 4.0, velocity becomes (2 + 4) / 3 = 2.0.
                            velocity = (velocity * velocityFilter + instantVel) / (velocityFilter + 1.0);
                            detectThermal(oldVel, windowAltitude);
                            final long thermalElapsed = lastSampleTime - thermalStartTime;
                            // When the nominal window has passed, meanVelocity becomes the
                            // altitude change across the whole window per second. The first window
                            // only sets the starting point, because thermalStartTime is still 0.
                            if (windowElapsed >= averagingWindowMs) {
                                if (thermalElapsed > 0 && thermalStartTime > 0) {
                                    meanVelocity = (meanAltitude - previousMeanAltitude) * 1000 / thermalElapsed;
                                }
                                windowElapsed = 0;
                                thermalStartTime = lastSampleTime;
                                previousMeanAltitude = meanAltitude;
                            }
                        }
                        // The current batch becomes the baseline for the next one, whether or not
                        // a speed was computed.
                        altitudeSum = 0;
                        sampleCount = 0;
                        windowAltitude = meanAltitude;
                        windowStartTime = lastSampleTime;
                    }

                    // beep more often the faster the vertical speed
                    if (soundEnabled) {
                        final boolean ascending = velocity > 0;
                        // The interval in seconds falls linearly from 5.5 at zero speed to 0.5 at
                        // maxVelocity and stays 0.5 beyond that. With maxVelocity 6 and a speed of
                        // 3, it is (6 - 3) * 5 / 6 + 0.5 = 3.0 s, or 12 ticks at 250 ms.
                        double interval = (maxVelocity - Math.abs(velocity)) * 5.0 / maxVelocity;
                        if (interval < 0) {
                            interval = 0;
                        }
                        interval += 0.5;
                        beepElapsed += sampleIntervalMs / 1000.0;
                        if (beepElapsed >= interval) {
                            // Ascent and descent use different tones, and a speed of exactly 0
                            // counts as descent.
                            startSound(Aplicacion.instance, ascending ? R.raw.beep8 : R.raw.beep3);
                            beepElapsed = 0;
                        }
                    }
                }
            }

        };
        // Fixed-delay schedule: the first run comes after 2000 ms, then each later run starts
        // sampleIntervalMs after the previous one.
        sampleTimer.schedule(task, 2000L, sampleIntervalMs);
    }

    /// //////////////////////////////////////
    //		Gain Detection
    /// //////////////////////////////////////

    public final void detectThermal(double oldVel, double windowAlt) {
        final long now = System.currentTimeMillis();
        // Hysteresis around sinkRateLimit: with the default of -1, a climb starts above -0.8 and
        // ends below -1.2, and speeds in between keep the current state. On entering a climb, the
        // gain restarts at 0, so that batch's rise is not counted.
        if (velocity > sinkRateLimit + 0.2) {
            if (ascending) {
                gainAccumulator += (meanAltitude - windowAlt);
            } else {
                ascending = true;
                gainAccumulator = 0;
                sweepStartTime = now;
                sweepEndTime = 0;
                if (thermalEnabled) {
                    startSound(Aplicacion.instance, R.raw.sweep1);
                }
            }
        } else if (velocity < sinkRateLimit - 0.2) {
            if (ascending) {
                ascending = false;
                sweepEndTime = now;
                if (thermalEnabled) {
                    startSound(Aplicacion.instance, R.raw.sweep1);
                }
            }
        } else if (ascending) {
            // Inside the band, gain keeps accumulating only while a climb is already under way.
            gainAccumulator += (meanAltitude - windowAlt);
        }

        // Runs on the timer thread, so the values are formatted here and only the panel refresh is
        // posted to the main thread, at most once per 1000 ms.
        if (now - lastDisplayTime > 1000) {
            lastDisplayTime = now;
            formatGain();
            formatMeanVelocity();
            formatVelocity();
            final VarioService svc = this;
            Aplicacion.instance.runOnMainThread(() -> svc.refreshDisplay());
        }
    }

    /// //////////////////////////////////////
    //		Display
    /// //////////////////////////////////////

    public final void refreshDisplay() {
        display.publishAll(fieldGain, fieldVerticalSpeed, fieldMeanVerticalSpeed);
    }

    public final void formatGain() {
        // Converted by altitudeFactor and truncated toward zero; the " T" suffix marks a climb in
        // progress.
        final String value = String.valueOf((int) (gainAccumulator * app.settings.altitudeFactor));
        final String units = ascending ? " T" : "";
        fieldGain.value = value;
        fieldGain.suffix = units;
    }

    public final void formatMeanVelocity() {
        final double display = meanVelocity * app.settings.verticalSpeedFactor;
        final int intPart = (int) display;
        // The integer part of a value between -1 and 0 is 0, so the minus is added by hand. With
        // separator s, -0.5 gives "-0" and "s50", while -1.25 gives "-1" and "s25".
        final String value = (display >= 0 || display <= -1 ? "" : "-") + intPart;
        final String units = String.format("%c%02d", app.settings.decimalSeparator, Math.abs((int) ((display - intPart) * 100)));
        fieldMeanVerticalSpeed.value = value;
        fieldMeanVerticalSpeed.suffix = units;
    }

    public final void formatVelocity() {
        final double display = velocity * app.settings.verticalSpeedFactor;
        final int intPart = (int) display;
        // Same split as formatMeanVelocity, applied to the smoothed speed: 1.5 gives "1" and the
        // separator followed by "50".
        final String value = (display >= 0 || display <= -1 ? "" : "-") + intPart;
        final String units = String.format("%c%02d", app.settings.decimalSeparator, Math.abs((int) ((display - intPart) * 100)));
        fieldVerticalSpeed.value = value;
        fieldVerticalSpeed.suffix = units;
    }

    public double getVelocityReading() {
        return velocity;
    }

    /// //////////////////////////////////////
    //		Persistence
    /// //////////////////////////////////////

    private void saveState() {
        // Synchronized on the service so that saves from the worker pool do not interleave. A
        // bundle is written only outside CREATED, so its "activo" flag is always true; in CREATED
        // the stored entry is removed instead.
        synchronized (this) {
            if (state != TrackerService.TrackerState.CREATED) {
                final Bundle icicle = new Bundle();
                icicle.putBoolean("activo", state != TrackerService.TrackerState.CREATED);
                StateStore.save(icicle, "ESTADO_VarioService");
            } else {
                StateStore.remove("ESTADO_VarioService");
            }
        }
    }

    private void restoreRunning() {
        // Comes back PAUSED rather than running. The sensor starts here only when
        // keepSensorsWhenPaused is set, matching what pause() leaves running, and then a
        // VisitableNode for this service is posted on the app event bus.
        app.tracker.addService(this);
        app.settings.varioRunning = true;
        if (app.settings.keepSensorsWhenPaused)
            startSensor();
        state = TrackerService.TrackerState.PAUSED;
        saveStateAsync();
        Aplicacion.instance.eventBus.post(new VisitableNode(this));
    }

    /////sound
    public static void startSound(Context context, int resId) {
        // Each tone gets its own player, which joins players before it starts so releaseAllPlayers
        // can reach it; on completion it removes and releases itself.
        final MediaPlayer player = MediaPlayer.create(context, resId);
        player.setOnCompletionListener(completedPlayer -> releasePlayer(completedPlayer));
        synchronized (players) {
            players.add(player);
        }
        player.start();
    }

    public static void releasePlayer(MediaPlayer player) {
        synchronized (players) {
            // Only the removal happens under the set's lock; stop and release run outside it.
            players.remove(player);
        }
        player.stop();
        player.release();
    }

    public static void releaseAllPlayers() {
        // Stops and releases every tracked player, then empties the set, all inside one locked
        // block.
        synchronized (players) {
            final Iterator iter = players.iterator();
            MediaPlayer mp;
            while (iter.hasNext()) {
                mp = (MediaPlayer) iter.next();
                if (mp != null) {
                    mp.stop();
                    mp.release();
                }
            }
            players.clear();
        }
    }

    private void cancelTimer() {
        if (sampleTimer != null) {
            // Cancelling drops the scheduled runs and purge removes the cancelled tasks from the
            // queue. The field keeps the cancelled Timer until startSampling replaces it.
            sampleTimer.cancel();
            sampleTimer.purge();
        }
    }

    public VarioService() {
    }

    public static abstract class Holder {
        public static final VarioService instance = new VarioService();

        public static VarioService get() {
            return instance;
        }
    }

}
