/*
 * Job node that ties a job to a continuation: invoking it cancels the continuation with that job,
 * and cancellation checks and the parent lookup go to the same job.
 */
package unnamed;

public final class ChildHandle extends JobNode implements ChildCancelHandler {
    public final Continuation continuation;

    public ChildHandle(Continuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public boolean childCancelled(Throwable th) {
        return getJob().childCancelled(th);
    }

    @Override
    public Job getParent() {
        return getJob();
    }

    @Override
    public Object invoke(Object o) {
        // The argument must be a Throwable, or this cast throws.
        invoke((Throwable) o);
        return Unit.INSTANCE;
    }

    @Override
    public void invoke(Throwable th) {
        this.continuation.cancelWithChild(getJob());
    }
}
