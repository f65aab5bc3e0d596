package unnamed;

import kotlin.coroutines.CoroutineContext;

/**
 * A coroutine started on its own (no result awaited): it links to the parent's Job, and a failure
 * that no parent takes goes to the context's exception handler.
 */
public class AbstractScopedJob extends AbstractCoroutine {
    public AbstractScopedJob(CoroutineContext parentContext, boolean active) {
        super(parentContext, true, active);
    }

    @Override
    protected boolean handleJobException(Throwable exception) {
        ExceptionHandlers.handleCoroutineException(getContext(), exception);
        return true;
    }
}
