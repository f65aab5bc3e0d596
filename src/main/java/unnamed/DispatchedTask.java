package unnamed;

import java.util.concurrent.CancellationException;

/**
 * Resumes its continuation with the state returned by takeState, on whichever thread runs it.
 */
public abstract class DispatchedTask extends SchedulerTask {
    public int resumeMode;

    public abstract void cancelCompleted(Object obj, Throwable th);

    public abstract Continuation getDelegate();

    /**
     * Only a CompletedExceptionally state yields a cause. Any other state, including null, counts
     * as success.
     */
    public Throwable getExceptionalResult(Object obj) {
        Throwable th = null;
        CompletedExceptionally completedExceptionally = obj instanceof CompletedExceptionally ? (CompletedExceptionally) obj : null;
        if (completedExceptionally != null) {
            th = completedExceptionally.cause;
        }
        return th;
    }

    public Object getSuccessfulResult(Object obj) {
        return obj;
    }

    public abstract Object takeState();

    public DispatchedTask(int i) {
        this.resumeMode = i;
    }

    /**
     * Does nothing when both throwables are null. Otherwise the second is attached to the first as
     * suppressed, and the result is reported wrapped in ChainedError.
     */
    public final void handleFatal(Throwable th, Throwable th2) {
        if (th == null && th2 == null) {
            return;
        }
        if (th != null && th2 != null) {
            ExceptionUtils.addSuppressed(th, th2);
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
            ContinuationState continuationState = (ContinuationState) getDelegate();
            Continuation continuation = continuationState.continuation;
            Object obj = continuationState.countOrElement;
            CoroutineContext a = continuation.getContext();
            // Thread context elements apply only while resuming. The finally block restores them
            // even if resumeWith throws.
            Object c = ThreadContext.updateThreadContext(a, obj);
            if (c != ThreadContext.NO_THREAD_ELEMENTS) {
                CoroutineContexts.updateUndispatchedCompletion(continuation, a, c);
            }
            try {
                CoroutineContext a2 = continuation.getContext();
                Object takeState = takeState();
                Throwable exceptionalResult = getExceptionalResult(takeState);
                Job job;
                // Cancellation is checked only for successful states, and only when kz1.b accepts
                // resumeMode.
                if (exceptionalResult == null && kz1.b(this.resumeMode)) {
                    job = (Job) a2.get(Job.Key);
                } else {
                    job = null;
                }
                // When the job is inactive, the value is passed to cancelCompleted and the
                // continuation receives the cancellation exception instead.
                if (job != null && !job.isActive()) {
                    CancellationException h = job.getCancellationException();
                    cancelCompleted(takeState, h);
                    continuation.resumeWith(ResultCompanion.create(ResultCreator.createFailure(h)));
                } else if (exceptionalResult != null) {
                    continuation.resumeWith(ResultCompanion.create(ResultCreator.createFailure(exceptionalResult)));
                } else {
                    continuation.resumeWith(ResultCompanion.create(getSuccessfulResult(takeState)));
                }
            } finally {
                ThreadContext.restoreThreadContext(a, c);
            }
        } catch (Throwable th) {
            Object result;
            try {
                taskContext.afterTask();
                result = ResultCompanion.create(Unit.INSTANCE);
            } catch (Throwable th3) {
                result = ResultCompanion.create(ResultCreator.createFailure(th3));
            }
            handleFatal(th, ResultCompanion.exceptionOrNull(result));
            return;
        }
        Object result;
        try {
            // On the normal path afterTask also runs exactly once. Only its own failure is
            // reported.
            taskContext.afterTask();
            result = ResultCompanion.create(Unit.INSTANCE);
        } catch (Throwable th4) {
            result = ResultCompanion.create(ResultCreator.createFailure(th4));
        }
        handleFatal(null, ResultCompanion.exceptionOrNull(result));
    }
}
