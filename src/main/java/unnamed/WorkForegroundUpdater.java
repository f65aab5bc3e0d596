package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.foreground.SystemForegroundDispatcher;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public class WorkForegroundUpdater implements ForegroundUpdater {
    public static final @NonNull String TAG = Logger3.tagFor("WMFgUpdater");
    public final @NonNull WorkDao workSpecDao;
    public final @NonNull ResultListener2 processor;
    public final @NonNull ExecutorProvider taskExecutor;

    public WorkForegroundUpdater(
            @NonNull WorkDatabase workDatabase,
            @NonNull ResultListener2 processor,
            @NonNull ExecutorProvider workTaskExecutor) {
        this.processor = processor;
        this.taskExecutor = workTaskExecutor;
        workSpecDao = workDatabase.workSpecDao();
    }

    /**
     * The returned future completes on the task executor. It fails when the work is unknown or
     * already finished. A cancelled future skips the work, yet set(null) is still attempted.
     */
    @Override
    public @NonNull
    ListenableFuture setForegroundAsync2(@NonNull Context context,
                                         @NonNull UUID id,
                                         @NonNull ForegroundInfo foregroundInfo) {
        SettableFuture future = SettableFuture.create();

        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!future.isCancelled()) {
                        String uuidString = id.toString();
                        JobState workInfo = workSpecDao.getState(uuidString);
                        // A missing state row is treated the same as finished work.
                        if (workInfo == null || workInfo.isFinished()) {
                            throw new IllegalStateException(
                                    "Calls to setForegroundAsync() must complete before a ListenableWorker"
                                            + " signals completion of work by returning an instance of Result."
                            );
                        }
                        // The processor is told first, then the foreground service is asked to
                        // start for this work id.
                        processor.onResult(uuidString, foregroundInfo);
                        context.startService(
                                SystemForegroundDispatcher.createStartForegroundIntent(
                                        context,
                                        uuidString,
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
