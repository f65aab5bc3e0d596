/*
 * Resumes a coroutine continuation as a scheduler Task. run casts getDelegate to a
 * DispatchedContinuation and installs that continuation's thread context. It then takes the state
 * once and resumes the inner continuation with a value, a failure, or the Job's
 * CancellationException, and restores the context in a finally block. taskContext.afterTask runs
 * once on both the normal and the throwing path. Anything thrown by resumption, by restoring the
 * context or by afterTask is combined in handleFatal and reported to the context's exception
 * handler.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.ExceptionsKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.internal.DispatchedContinuation;
import kotlinx.coroutines.internal.ThreadContextKt;
import kotlinx.coroutines.scheduling.Task;
import kotlinx.coroutines.scheduling.TaskContext;

/**
 * Resumes its continuation with the state returned by takeState, on whichever thread runs it. A kotlin.Result is
 * passed boxed as its value itself, or as the Result.Failure that ResultKt.createFailure makes.
 */
public abstract class DispatchedTask extends Task {
    /**
     * Checked by run through isCancellableMode; only in a cancellable mode can an inactive Job
     * turn a successful state into a cancellation.
     */
    public int resumeMode;

    /**
     * Called by run with the taken state and the Job's CancellationException, before the
     * continuation is resumed with that same exception.
     */
    public abstract void cancelCompleted(Object obj, Throwable th);

    public abstract Continuation getDelegate();

    /**
     * A non-null result sends run down the failure path. Any state that is not a
     * CompletedExceptionally, including null, yields null and is treated as success.
     */
    public Throwable getExceptionalResult(Object obj) {
        Throwable th = null;
        CompletedExceptionally completedExceptionally = obj instanceof CompletedExceptionally ? (CompletedExceptionally) obj : null;
        if (completedExceptionally != null) {
            th = completedExceptionally.cause;
        }
        return th;
    }

    /**
     * Identity by default, so the taken state itself is passed to resumeWith on success.
     */
    public Object getSuccessfulResult(Object obj) {
        return obj;
    }

    /**
     * Called exactly once per run, before any cancellation or failure check.
     */
    public abstract Object takeState();

    public DispatchedTask(int i) {
        this.resumeMode = i;
    }

    /**
     * With both throwables present, the second is added as suppressed to the first. With only one,
     * that one is wrapped. With neither, nothing is reported. Example: resumption succeeds but
     * afterTask throws X, so handleFatal(null, X) reports a ChainedError caused by X.
     */
    public final void handleFatal(Throwable th, Throwable th2) {
        if (th == null && th2 == null) {
            return;
        }
        if (th != null && th2 != null) {
            ExceptionsKt.addSuppressed(th, th2);
        }
        if (th == null) {
            th = th2;
        }
        Throwable chainedError = new ChainedError("Fatal exception in coroutines machinery for " + this + ". Please read KDoc to 'handleFatalException' method and report this incident to maintainers", th);
        ExceptionHandlers.handleCoroutineException(getDelegate().getContext(), chainedError);
    }

    @Override
    public final void run() {
        TaskContext taskContext = this.taskContext;
        try {
            DispatchedContinuation continuationState = (DispatchedContinuation) getDelegate();
            Continuation continuation = continuationState.continuation;
            Object obj = continuationState.countOrElement;
            CoroutineContext a = continuation.getContext();
            // The returned value must be handed back to restoreThreadContext; NO_THREAD_ELEMENTS
            // means nothing was installed, so the undispatched-completion bookkeeping is skipped.
            Object c = ThreadContextKt.updateThreadContext(a, obj);
            if (c != ThreadContextKt.NO_THREAD_ELEMENTS) {
                kotlinx.coroutines.CoroutineContextKt.updateUndispatchedCompletion(continuation, a, c);
            }
            try {
                CoroutineContext a2 = continuation.getContext();
                Object takeState = takeState();
                Throwable exceptionalResult = getExceptionalResult(takeState);
                Job job;
                // Cancellation is checked only for successful states, and only in a cancellable
                // resumeMode.
                if (exceptionalResult == null && kotlinx.coroutines.DispatchedTaskKt.isCancellableMode(this.resumeMode)) {
                    job = a2.get(Job.Key);
                } else {
                    job = null;
                }
                // An inactive Job wins over the taken state: cancelCompleted is told first, then
                // the continuation fails with the Job's exception.
                if (job != null && !job.isActive()) {
                    CancellationException h = job.getCancellationException();
                    cancelCompleted(takeState, h);
                    continuation.resumeWith(ResultKt.createFailure(h));
                } else if (exceptionalResult != null) {
                    continuation.resumeWith(ResultKt.createFailure(exceptionalResult));
                } else {
                    continuation.resumeWith(getSuccessfulResult(takeState));
                }
            } finally {
                // Runs even when resumeWith throws, so the worker thread never keeps the
                // coroutine's context elements.
                ThreadContextKt.restoreThreadContext(a, c);
            }
        } catch (Throwable th) {
            // afterTask is still called here, and its own failure is captured as a Result.Failure
            // so both errors reach handleFatal; the return keeps afterTask from running a second
            // time below.
            Object result;
            try {
                taskContext.afterTask();
                result = Unit.INSTANCE;
            } catch (Throwable th3) {
                result = ResultKt.createFailure(th3);
            }
            handleFatal(th, result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
            return;
        }
        Object result;
        try {
            taskContext.afterTask();
            result = Unit.INSTANCE;
        } catch (Throwable th4) {
            result = ResultKt.createFailure(th4);
        }
        // When afterTask succeeds this is handleFatal(null, null), which returns without
        // reporting.
        handleFatal(null, result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
    }
}
