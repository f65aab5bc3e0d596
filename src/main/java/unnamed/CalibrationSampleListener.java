/*
 * Receives location events for a CalibrationTask, ignores the first 15 fixes and folds the
 * altitudes of later fixes into the task's running average, counting each one as a valid sample.
 */
package unnamed;

public class CalibrationSampleListener implements Listener {

    public final CalibrationTask task;

    public CalibrationSampleListener(CalibrationTask task) {
        this.task = task;
    }

    @Override
    public void onEvent(LocationEvent t) {
        // Locks the same object that CalibrationTask.finish locks, so the average and the count
        // are never read mid-update.
        synchronized (task.sampleListener) {
            // skip the first fixes, then smooth the reported altitude
            if (task.warmupCount < 15) {
                task.warmupCount++;
            } else {
                // The first valid sample is taken as is, and later ones weigh 70% new and 30% old;
                // for example 500 then 510 gives 507. The field holds an altitude in metres, which
                // is what calibrate expects.
                task.averagePressure = task.validSamples == 0 ? t.location.getAltitude() :
                        t.location.getAltitude() * 0.7 + task.averagePressure * 0.3;
                task.validSamples++;
            }
        }
    }
}
