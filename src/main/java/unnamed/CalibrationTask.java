/*
 * Runs on the worker pool. It listens for location events until 15 valid samples arrive, it is
 * cancelled or two minutes pass, then removes both its barometer subscriber and its event
 * listener. If it was not cancelled, finish runs on the main thread, recalibrates the barometer to
 * the averaged GPS altitude, passes the resulting altitude change to the track logger and restarts
 * recording.
 */
package unnamed;

import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class CalibrationTask extends LoadTask {

    public final BarometerManager manager;
    public final BarometerManager.BarometerSubscriber subscriber;
    /**
     * Smoothed GPS altitude in metres, written by CalibrationSampleListener under the
     * sampleListener lock.
     */
    public double averagePressure;
    public final boolean useBaro;
    public final long rTrk;
    public final Listener sampleListener = new CalibrationSampleListener(this);
    /**
     * warmupCount counts skipped fixes up to 15, and validSamples counts the fixes that were
     * averaged.
     */
    public int warmupCount;
    public int validSamples;

    public CalibrationTask(BarometerManager manager, BarometerManager.BarometerSubscriber subscriber, boolean useBaro, long rTrk) {
        this.manager = manager;
        this.subscriber = subscriber;
        this.useBaro = useBaro;
        this.rTrk = rTrk;
    }

    @Override
    public void run() {
        Aplicacion.instance.eventBus.register(LocationEvent.TYPE, sampleListener);
        long l0 = System.currentTimeMillis();
        // Polls every 500 ms, so the loop ends after 15 warm-up fixes plus 15 valid ones, on
        // cancel, or after 120000 ms; interrupts are ignored.
        while (!cancelled && validSamples < 15 && System.currentTimeMillis() - l0 < 120000) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }

        // Runs even when cancelled, so the source that startCalibration started is always
        // released.
        manager.unsubscribe(subscriber, Aplicacion.instance.settings.barometerFromSensor);
        Aplicacion.instance.eventBus.unregister(LocationEvent.TYPE, sampleListener);
        if (!cancelled)
            Aplicacion.instance.runOnMainThread(() -> finish(useBaro, rTrk));
    }

    /**
     * Acts only when applyCalibration is set. It reads the altitude before and after calibrate and
     * passes the difference as an offset; for example 950 m before and 997 m after gives 47. With
     * no valid samples it skips calibrate and shows an error. TrackLogger.stopCalibration runs
     * whenever the task was not cancelled.
     */
    public final void finish(boolean useBaro, long rTrk) {
        if (!cancelled) {

            if (Aplicacion.instance.settings.applyCalibration) {
                synchronized (sampleListener) {
                    if (validSamples > 0) {
                        double altOrig = manager.getAltitudeMeters();
                        manager.calibrate(averagePressure);
                        double altDest = manager.getAltitudeMeters();
                        TrackLogger.getInstance().addAltitudeOffset(altDest - altOrig, useBaro);
                    }

                }
                TrackLogger.getInstance().restartRecording(false, rTrk);
                VibrationHelper.vibrateAlarm();
                AlertSoundManager.playSound(null);

                if (validSamples > 0)
                    Aplicacion.instance.showToastResourceOnMain(R.string.cal_correct, Toast.LENGTH_LONG, 1);
                else
                    Aplicacion.instance.showToastResourceOnMain(R.string.error_barometer, Toast.LENGTH_LONG, 3);
            }
            TrackLogger.getInstance().stopCalibration();
        }

    }

}
