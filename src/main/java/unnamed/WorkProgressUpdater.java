package unnamed;

import androidx.work.impl.WorkDatabase;

/**
 * Holds the work database and executor provider; TAG is built once when the class loads.
 */
public class WorkProgressUpdater implements ProgressUpdater {
    public static final String TAG;
    public final WorkDatabase database;
    public final ExecutorProvider taskExecutor;

    public WorkProgressUpdater(WorkDatabase workDatabase, ExecutorProvider executorProvider) {
        this.database = workDatabase;
        this.taskExecutor = executorProvider;
    }

    static {
        TAG = Logger3.tagWithPrefix("WorkProgressUpdater");
    }
}
