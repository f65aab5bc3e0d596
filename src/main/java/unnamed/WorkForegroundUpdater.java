/*
 * Implements WorkManager's ForegroundUpdater. setForegroundAsync returns a future at once and does
 * its work on the task executor thread. There it confirms from the WorkSpec table that the work
 * exists and is unfinished, and registers the foreground info with the ForegroundProcessor. It
 * then starts the system foreground dispatcher service for the work's generational id, and the
 * future completes with null or with the thrown error.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.ForegroundUpdater;
import androidx.work.Logger;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.ForegroundProcessor;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.model.WorkSpecKt;
import androidx.work.impl.utils.futures.SettableFuture;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.foreground.SystemForegroundDispatcher;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public class WorkForegroundUpdater implements ForegroundUpdater {
    public static final @NonNull String TAG = Logger.tagWithPrefix("WMFgUpdater");
    public final @NonNull WorkSpecDao workSpecDao;
    public final @NonNull ForegroundProcessor processor;
    public final @NonNull TaskExecutor taskExecutor;

    public WorkForegroundUpdater(
            @NonNull WorkDatabase workDatabase,
            @NonNull ForegroundProcessor processor,
            @NonNull TaskExecutor workTaskExecutor) {
        this.processor = processor;
        this.taskExecutor = workTaskExecutor;
        // Only the DAO is kept from the database; both the state lookup and the spec lookup go
        // through it.
        workSpecDao = workDatabase.workSpecDao();
    }

    @Override
    public @NonNull
    ListenableFuture<Void> setForegroundAsync(@NonNull Context context,
                                         @NonNull UUID id,
                                         @NonNull ForegroundInfo foregroundInfo) {
        SettableFuture<Void> future = SettableFuture.create();

        taskExecutor.executeOnTaskThread(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable routes every failure, including the state check below, into
                // the future instead of the executor thread.
                try {
                    // A cancelled future skips the work. The later set(null) does not undo the
                    // cancellation, because an already completed future stays as it is.
                    if (!future.isCancelled()) {
                        String uuidString = id.toString();
                        WorkInfo.State workInfo = workSpecDao.getState(uuidString);
                        // A null state means no work with this id exists, and a finished state
                        // means the worker already returned its Result; the call is rejected in
                        // both cases.
                        if (workInfo == null || workInfo.isFinished()) {
                            throw new IllegalStateException(
                                    "Calls to setForegroundAsync() must complete before a ListenableWorker"
                                            + " signals completion of work by returning an instance of Result."
                            );
                        }
                        processor.startForeground(uuidString, foregroundInfo);
                        // The state check above has established that the spec exists, so
                        // getWorkSpec can supply its generational id here.
                        context.startService(
                                SystemForegroundDispatcher.createStartForegroundIntent(
                                        context,
                                        WorkSpecKt.generationalId(workSpecDao.getWorkSpec(uuidString)),
                                        foregroundInfo));
                    }
                    future.set(null);
                } catch (Throwable throwable) {
                    future.setException(throwable);
                }

            }
        });
        return future;
    }
}
