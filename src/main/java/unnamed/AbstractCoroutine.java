/*
 * Provides a base coroutine that is both a kotlinx JobSupport job and the Continuation its body
 * resumes. The constructor can attach it as a child of the parent context's Job, then builds its
 * own context with itself as the Job element. When the body finishes, resumeWith records the
 * result as the job's completing state. Once the job completes, onCompletionInternal sends the
 * outcome to the onCancelled or onSuccess hook, which subclasses override. startCoroutine launches
 * a block under a chosen CoroutineStart mode with this object as the completion.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobSupport;

public abstract class AbstractCoroutine extends JobSupport implements Job, Continuation, HasConnection {
    public final CoroutineContext context;

    /**
     * Attaching to the parent job must happen before the context is built, so that parent
     * cancellation reaches this coroutine from the start. Adding this object to the parent context
     * replaces the parent's Job element under Job.Key, so code running in the context sees this
     * coroutine as its job.
     */
    public AbstractCoroutine(CoroutineContext parent, boolean initParentJob, boolean active) {
        super(active);
        if (initParentJob) {
            initParentJob(parent.get(Job.Key));
        }
        this.context = parent.plus(this);
    }

    @Override
    public String cancellationExceptionMessage() {
        // For a subclass whose simple name is LoadTask, the message is "LoadTask was cancelled".
        return kotlinx.coroutines.DebugStringsKt.getClassSimpleName(this) + " was cancelled";
    }

    public void onCancelled(Throwable cause, boolean handled) {
    }

    public void onSuccess(Object value) {
    }

    @Override
    public final void handleOnCompletionException$kotlinx_coroutines_core(Throwable t) {
        // Exceptions thrown by completion handlers go to the shared coroutine exception handling,
        // using this coroutine's context.
        ExceptionHandlers.handleCoroutineException(this.context, t);
    }

    @Override
    public final CoroutineContext getContext() {
        return this.context;
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }

    @Override
    public String nameString$kotlinx_coroutines_core() {
        String connectionName = kotlinx.coroutines.CoroutineContextKt.getCoroutineName(this.context);
        // A coroutine named "load" in its context is printed as "load": in quotes, followed by the
        // default job name; with no name, only the default name is used.
        return connectionName == null ? super.nameString$kotlinx_coroutines_core() : "\"" + connectionName + "\":" + super.nameString$kotlinx_coroutines_core();
    }

    @Override
    public final void resumeWith(Object result) {
        // The result is turned into a completion state, and the job tries to complete exactly once
        // with it.
        Object state = makeCompletingOnce$kotlinx_coroutines_core(kotlinx.coroutines.CompletionStateKt.toState(result, (Function1) null));
        // If children are still running, the job completes later, when they finish, so nothing
        // more happens here.
        if (state == kotlinx.coroutines.JobSupportKt.COMPLETING_WAITING_CHILDREN) {
            return;
        }
        resumeWithValue(state);
    }

    @Override
    public CoroutineContext getConnection() {
        // Returns the same context object as getContext.
        return this.context;
    }

    @Override
    public final void onCompletionInternal(Object result) {
        if (result instanceof CompletedExceptionally) {
            CompletedExceptionally exception = (CompletedExceptionally) result;
            // A failure or cancellation passes its cause and whether it was already handled; any
            // other result counts as success.
            onCancelled(exception.cause, exception.getHandled());
        } else {
            onSuccess(result);
        }
    }

    public void resumeWithValue(Object value) {
        // Runs after the job has completed, with the final state.
        afterCompletion(value);
    }

    public final void startCoroutine(CoroutineStart start, Object receiver, Function2 block) {
        // CoroutineStart decides whether the block runs now, is dispatched, or stays lazy, with
        // this object receiving its result.
        start.invoke(block, receiver, this);
    }
}
