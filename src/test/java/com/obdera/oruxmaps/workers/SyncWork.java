package com.obdera.oruxmaps.workers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.app.Application;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.Schedulers;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.obdera.oruxmaps.Aplicacion;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Executor;

/**
 * WorkManager for tests: initialised with a Configuration whose executors run each job on the calling thread,
 * over an in-memory work database; delays run on the main looper (idle it forward to reach them). The device is
 * online on a validated network, as work that needs a connection asks for.
 */
public final class SyncWork {
    private SyncWork() {
    }

    public static void install() {
        install(Runnable::run);
    }

    /** As install(), with the workers' own code (doWork) run on this executor. */
    public static void install(Executor workers) {
        ConnectivityManager connectivity = (ConnectivityManager) Aplicacion.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        Executor now = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(workers).setTaskExecutor(now)
                .setDefaultProcessName(Application.getProcessName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(Aplicacion.instance, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /**
     * The waiting time of each queued job of this worker class has passed (WorkManager reads the wall clock, which a
     * test cannot move): the schedulers run those whose constraints hold.
     */
    public static void passDelay(Class<?> worker) throws Exception {
        WorkManagerImpl work = WorkManagerImpl.getInstance(Aplicacion.instance);
        WorkSpecDao specs = work.getWorkDatabase().workSpecDao();
        for (WorkInfo info : work.getWorkInfosByTag(worker.getName()).get()) {
            if (info.getState() != WorkInfo.State.ENQUEUED) continue;
            WorkSpec spec = specs.getWorkSpec(info.getId().toString());
            specs.setLastEnqueuedTime(spec.id, System.currentTimeMillis() - spec.initialDelay);
        }
        Schedulers.schedule(work.getConfiguration(), work.getWorkDatabase(), work.getSchedulers());
    }
}
