package unnamed;

/**
 * Base for coroutines whose context includes the coroutine itself as its Job.
 */
public abstract class AbstractCoroutine extends JobSupport implements Job, Continuation, HasConnection {
    public final CoroutineContext context;

    public AbstractCoroutine(CoroutineContext parent, boolean initParentJob, boolean active) {
        super(active);
        // This links to the parent's Job before the context is built, so cancellation can flow
        // from the parent.
        if (initParentJob) {
            initParentJob((Job) parent.get(Job.KEY));
        }
        // This coroutine replaces any Job element in the parent context.
        this.context = parent.plus(this);
    }

    @Override
    public String getDebugCompletionLabel() {
        return DebugStrings.classSimpleName(this) + " was cancelled";
    }

    public void onCancelled(Throwable cause, boolean handled) {
    }

    public void onSuccess(Object value) {
    }

    /**
     * Uncaught failures go to the handler found in this coroutine's own context.
     */
    @Override
    public final void handleJobException(Throwable t) {
        ExceptionHandlers.handle(this.context, t);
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
    public String nameString() {
        String connectionName = ContextNames.getName(this.context);
        // A named context prefixes the base name with the name in quotes.
        return connectionName == null ? super.nameString() : "\"" + connectionName + "\":" + super.nameString();
    }

    @Override
    public final void resumeWith(Object result) {
        Object state = makeCompleting(ResultUtils.toState(result, null, 1, null));
        // Children are still running, so completion is finished later rather than here.
        if (state == CoroutineState2.COMPLETING_WAITING) {
            return;
        }
        resumeWithValue(state);
    }

    @Override
    public CoroutineContext getConnection() {
        return this.context;
    }

    @Override
    public final void onCompletionResult(Object result) {
        // An exceptional result goes to onCancelled. Every other value, including null, goes to
        // onSuccess.
        if (result instanceof CompletedExceptionally) {
            CompletedExceptionally exception = (CompletedExceptionally) result;
            onCancelled(exception.cause, exception.isHandled());
        } else {
            onSuccess(result);
        }
    }

    public void resumeWithValue(Object value) {
        afterCompletion(value);
    }

    public final void startCoroutine(CoroutineStart2 start, Object receiver, BlockFunction block) {
        start.invoke(block, receiver, this);
    }
}
