package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Each method passes its arguments unchanged to the kotlinx.coroutines.JobKt method it stands for; b and d
 * drop the argument whose bit is set in i, as its default does.
 */
public abstract class JobKt {
    public static final kotlinx.coroutines.CompletableJob a(kotlinx.coroutines.Job job) {
        return kotlinx.coroutines.JobKt.Job(job);
    }

    public static kotlinx.coroutines.CompletableJob b(kotlinx.coroutines.Job job, int i, Object obj) {
        return kotlinx.coroutines.JobKt.Job((i & 1) != 0 ? null : job);
    }

    public static final void c(kotlin.coroutines.CoroutineContext context, CancellationException cancellationException) {
        kotlinx.coroutines.JobKt.cancel(context, cancellationException);
    }

    public static void d(kotlin.coroutines.CoroutineContext context, CancellationException cancellationException, int i, Object obj) {
        kotlinx.coroutines.JobKt.cancel(context, (i & 1) != 0 ? null : cancellationException);
    }

    public static final void e(kotlin.coroutines.CoroutineContext context) {
        kotlinx.coroutines.JobKt.ensureActive(context);
    }

    public static final void f(kotlinx.coroutines.Job job) {
        kotlinx.coroutines.JobKt.ensureActive(job);
    }
}
