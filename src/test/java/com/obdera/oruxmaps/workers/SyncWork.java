package com.obdera.oruxmaps.workers;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.obdera.oruxmaps.Aplicacion;

import java.util.concurrent.Executor;

/**
 * WorkManager for tests: initialised with a Configuration whose executors run each job on the calling thread,
 * over an in-memory work database; delays run on the main looper (idle it forward to reach them).
 */
public final class SyncWork {
    private SyncWork() {
    }

    public static void install() {
        Executor now = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(now).setTaskExecutor(now).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(Aplicacion.instance, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }
}
