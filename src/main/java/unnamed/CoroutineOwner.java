package unnamed;

/**
 * Job whose body is created at construction and started cancellably in onStart.
 */
public final class CoroutineOwner extends AbstractScopedJob {
    public final Continuation job;

    public CoroutineOwner(CoroutineContext parentContext, BlockFunction block) {
        super(parentContext, false);
        this.job = CoroutineFactory.create(block, this, this);
    }

    @Override
    public void onStart() {
        CoroutineUtils.startCancellable(this.job, this);
    }
}
