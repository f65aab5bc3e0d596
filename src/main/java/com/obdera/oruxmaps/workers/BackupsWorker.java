package com.obdera.oruxmaps.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obdera.oruxmaps.Aplicacion;

import java.util.concurrent.TimeUnit;

import unnamed.AppFolders;
import unnamed.BackupRunner;
import unnamed.n82;
import unnamed.p27;
import unnamed.wz4;

public class BackupsWorker extends Worker {
    public BackupsWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Runs once a day. The cancel above and this enqueue both use the "backups" name, so rename
     * them together.
     */
    public static void enqueuePeriodic() {
        // Cancelar otros backups anteriores
        p27.f(Aplicacion.instance).a("backups");
        wz4 periodicRequest = new wz4.a(BackupsWorker.class, 1L, TimeUnit.DAYS)
                .f(4L, TimeUnit.HOURS)
                .a("backups")
                .b();
        p27.f(Aplicacion.instance).e(
                "backups",
                n82.KEEP,
                periodicRequest
        );
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // The database copy is made before BackupRunner starts, so the backup run sees a fresh
        // copy.
        AppFolders.backupDatabase(false);
        BackupRunner.run();
        return ListenableWorker.Result.c();
    }
}
