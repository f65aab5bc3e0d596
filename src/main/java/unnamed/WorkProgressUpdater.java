/*
 * Records a work's progress in the WorkManager database on the task executor's thread. The
 * returned future completes once the write is done, or fails with the error.
 */
package unnamed;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Logger;
import androidx.work.ProgressUpdater;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkProgress;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public class WorkProgressUpdater implements ProgressUpdater {
    public static final String TAG;
    public final WorkDatabase database;
    public final TaskExecutor taskExecutor;

    public WorkProgressUpdater(WorkDatabase workDatabase, TaskExecutor executorProvider) {
        this.database = workDatabase;
        this.taskExecutor = executorProvider;
    }

    /**
     * Stores the progress of a running work on the task thread; a work in another state keeps none.
     */
    @Override
    public ListenableFuture<Void> updateProgress(Context context, UUID id, Data data) {
        // The caller gets this future at once, and it is settled only on the task thread.
        SettableFuture<Void> future = SettableFuture.create();
        taskExecutor.executeOnTaskThread(() -> {
            String workSpecId = id.toString();
            // The lookup and the insert share one transaction, which the finally block always
            // ends.
            database.beginTransaction();
            try {
                WorkSpec workSpec = database.workSpecDao().getWorkSpec(workSpecId);
                if (workSpec == null) {
                    // A missing work spec becomes the future's exception through the catch below.
                    throw new IllegalStateException("Progress of a work that no longer exists: " + workSpecId);
                }
                if (workSpec.state == WorkInfo.State.RUNNING) {
                    database.workProgressDao().insert(new WorkProgress(workSpecId, data));
                } else {
                    Logger.get().warning(TAG, "Ignoring progress of " + workSpecId + ": it is not running.");
                }
                // Marking success in both branches lets endTransaction commit; without it the
                // insert would be rolled back.
                database.setTransactionSuccessful();
                future.set(null);
            } catch (Throwable t) {
                // Any throwable, including the IllegalStateException above, fails the future
                // instead of escaping on the task thread.
                future.setException(t);
            } finally {
                database.endTransaction();
            }
        });
        return future;
    }

    static {
        // The tag carries WorkManager's logging prefix.
        TAG = Logger.tagWithPrefix("WorkProgressUpdater");
    }
}
