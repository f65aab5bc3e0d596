package unnamed;

public final class MainDispatcher extends kotlinx.coroutines.CoroutineDispatcher {
    public static final MainDispatcher instance = new MainDispatcher();

    @Override
    public void dispatch(kotlin.coroutines.CoroutineContext context, Runnable runnable) {
        // The context argument is ignored. Every runnable goes to the default scheduler as a blocking task, without tail dispatch.
        kotlinx.coroutines.scheduling.DefaultScheduler.INSTANCE.dispatchWithContext$kotlinx_coroutines_core(runnable, kotlinx.coroutines.scheduling.TasksKt.BlockingContext, false);
    }
}
