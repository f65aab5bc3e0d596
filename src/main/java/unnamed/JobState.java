/*
 * Lifecycle states of a job; SUCCEEDED, FAILED and CANCELLED count as finished, and the other
 * three do not.
 */
package unnamed;

public enum JobState {
    ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;

    public boolean isFinished() {
        return this == JobState.SUCCEEDED ||
               this == JobState.FAILED ||
               this == JobState.CANCELLED;
    }
}
