package unnamed;

public abstract class QueueDispatcher extends BaseDispatcher {

    public TaskScheduler scheduler;
    public final int corePoolSize, maxPoolSize;
    public final long keepAliveTime;
    public final String poolName;

    public QueueDispatcher(int corePoolSize, int maxPoolSize, long keepAliveTime, String name){
        super();
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveTime = keepAliveTime;
        this.poolName = name;
        // Must run after the four fields are assigned, because createScheduler reads them; called
        // earlier it would build the scheduler from zeros and a null name.
        this.scheduler = createScheduler();
    }

    @Override
    public void dispatch(DispatchContext context, Runnable block) {
        TaskScheduler.dispatchWithDefaults(scheduler, block,null,false,6,null);
    }

    public final TaskScheduler createScheduler(){
        return new TaskScheduler(corePoolSize, maxPoolSize, keepAliveTime, poolName);
    }

    public final void scheduleTask(Runnable runnable, Counter ensureCompletion, boolean closeable) {
        scheduler.dispatch(runnable, ensureCompletion, closeable);
    }

}
