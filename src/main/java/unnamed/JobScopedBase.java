/*
 * Base for a callback tied to a JobSupport. setJob must be called before cancel or toString, since
 * both read the job through getJob. Cancelling removes this node from that job.
 */
package unnamed;

public abstract class JobScopedBase extends ErrorCallback implements Cancellable, Expirable {
    public JobSupport job;

    public final JobSupport getJob() {
        JobSupport current = this.job;
        if (current == null) {
            // An unset job is reported here instead of being returned as null.
            Preconditions.throwUninitialized("job");
        }

        return current;
    }

    public final void setJob(JobSupport job) {
        this.job = job;
    }

    @Override
    public void cancel() {
        this.getJob().removeNode(this);
    }

    @Override
    public boolean isExpired() {
        // Always reports expired and returns no handle.
        return true;
    }


    @Override
    public SimpleItem getHandle() {
        return null;
    }

    @Override
    public String toString() {
        return DebugStrings.getClassSimpleName(this) + '@' + DebugStrings.getHexAddress(this) + "[job@" + DebugStrings.getHexAddress(this.getJob()) + ']';
    }

}
