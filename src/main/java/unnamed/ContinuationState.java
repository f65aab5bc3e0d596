package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

/**
 * A continuation intercepted by a ContinuationDispatcher: each resume is handed to the dispatcher
 * (this is the task it runs) when the dispatcher asks for a dispatch, and runs on the caller's
 * thread otherwise.
 */
public final class ContinuationState implements Continuation, Runnable {
    public final ContinuationDispatcher dispatcher;
    public final Continuation continuation;
    private volatile Object state;

    public ContinuationState(ContinuationDispatcher dispatcher, Continuation continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
    }

    @Override
    public CoroutineContext getContext() {
        return continuation.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        CoroutineContext context = continuation.getContext();
        if (dispatcher.isDispatchNeeded(context)) {
            state = result;
            dispatcher.dispatch(context, this);
        } else {
            continuation.resumeWith(result);
        }
    }

    @Override
    public void run() {
        Object result = state;
        state = null;
        continuation.resumeWith(result);
    }

    /** Called when the dispatcher lets go of this continuation; it holds nothing to free. */
    public void release() {
    }

    @Override
    public String toString() {
        return "ContinuationState[" + dispatcher + ", " + continuation + "]";
    }
}
