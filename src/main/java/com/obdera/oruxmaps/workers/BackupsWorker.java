/*
 * Schedules and runs a daily backup through WorkManager. enqueuePeriodic first cancels any work
 * tagged "backups" and then enqueues a unique periodic request under that same name, repeating
 * every day after a four-hour initial delay; doWork backs up the database, runs the backup runner
 * and reports success.
 */
package com.obdera.oruxmaps.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obdera.oruxmaps.Aplicacion;

import java.util.concurrent.TimeUnit;

import unnamed.AppFolders;
import unnamed.BackupRunner;

public class BackupsWorker extends Worker {
    public BackupsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueuePeriodic() {
        // Cancelar otros backups anteriores
        WorkManager.getInstance(Aplicacion.instance).cancelAllWorkByTag("backups");
        PeriodicWorkRequest periodicRequest = new PeriodicWorkRequest.Builder(BackupsWorker.class, 1L, TimeUnit.DAYS)
                .setInitialDelay(4L, TimeUnit.HOURS)
                .addTag("backups")
                .build();
        WorkManager.getInstance(Aplicacion.instance).enqueueUniquePeriodicWork(
                "backups",
                ExistingPeriodicWorkPolicy.KEEP,
                periodicRequest
        );
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        AppFolders.backupDatabase(false);
        BackupRunner.run();
        // Success is returned whatever the two calls did, so WorkManager never retries a run; the
        // next attempt comes with the next daily period.
        return ListenableWorker.Result.success();
    }
}
