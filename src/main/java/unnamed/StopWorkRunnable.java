/*
 * Stops one work spec inside a single database transaction. With the foreground flag set, it calls
 * stopForegroundWork. Otherwise a spec that the DAO marks RUNNING but that is not enqueued in the
 * foreground is reset to ENQUEUED, and stopWork is called. If anything throws before
 * setTransactionSuccessful, endTransaction in the finally block rolls the state change back.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

/**
 * Requests the processor to stop the work of a work spec.
 */
public class StopWorkRunnable implements Runnable {

    public static final String TAG = Logger3.createTag("StopWorkRunnable");

    public final WorkContext mProcessor;
    public final String mWorkSpecId;
    public final boolean mStopInForeground;

    public StopWorkRunnable(
            WorkContext processor,
            String workSpecId,
            boolean stopInForeground) {
        mProcessor = processor;
        mWorkSpecId = workSpecId;
        mStopInForeground = stopInForeground;
    }

    @Override
    public void run() {
        WorkDatabase workDatabase = mProcessor.getWorkDatabase();
        WorkProcessor processor = mProcessor.getProcessor();
        WorkDao workDao = workDatabase.workSpecDao();
        workDatabase.beginTransaction();
        try {
            // This is read before either branch, but only the non-foreground branch uses it.
            boolean isJobRunning = processor.isEnqueuedInForeground(mWorkSpecId);
            boolean isFgProcess;
            if (mStopInForeground) {
                isFgProcess = mProcessor.getProcessor().stopForegroundWork(mWorkSpecId);
            } else {
                if (!isJobRunning) {
                    if (workDao.getState(mWorkSpecId) == JobState.RUNNING) {
                        workDao.setState(JobState.ENQUEUED, mWorkSpecId);
                    }
                }
                isFgProcess = mProcessor.getProcessor().stopWork(mWorkSpecId);
            }

            // The logged value is the result of whichever stop call ran, foreground or not.
            Logger3.get().debug(TAG, String.format(
                    "StopWorkRunnable for %s; Processor.stopWork = %s",
                    mWorkSpecId,
                    isFgProcess));
            workDatabase.setTransactionSuccessful();
        } finally {
            workDatabase.endTransaction();
        }
    }
}
