/*
 * Coroutine dispatcher that runs blocks on its own kotlinx CoroutineScheduler, built from the pool
 * sizes, keep-alive time and name given to the constructor.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.scheduling.CoroutineScheduler;
import kotlinx.coroutines.scheduling.TaskContext;
import kotlinx.coroutines.scheduling.TasksKt;

public abstract class QueueDispatcher extends ExecutorCoroutineDispatcher {

    public CoroutineScheduler scheduler;
    public final int corePoolSize, maxPoolSize;
    public final long keepAliveTime;
    public final String poolName;

    public QueueDispatcher(int corePoolSize, int maxPoolSize, long keepAliveTime, String name){
        super();
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveTime = keepAliveTime;
        this.poolName = name;
        // Must follow the field assignments because createScheduler reads them.
        this.scheduler = createScheduler();
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        // Every dispatched block is marked non-blocking and not tail-dispatched; the coroutine
        // context is ignored.
        scheduler.dispatch(block, TasksKt.NonBlockingContext, false);
    }

    public final CoroutineScheduler createScheduler(){
        return new CoroutineScheduler(corePoolSize, maxPoolSize, keepAliveTime, poolName);
    }

    /**
     * Unlike dispatch, lets the caller choose the task context and the third scheduler flag.
     */
    public final void scheduleTask(Runnable runnable, TaskContext ensureCompletion, boolean closeable) {
        scheduler.dispatch(runnable, ensureCompletion, closeable);
    }

}
