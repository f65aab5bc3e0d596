package unnamed;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.DispatchedTask;
import kotlinx.coroutines.internal.ArrayQueue;

/**
 * A coroutine dispatcher base that counts its users and keeps a lazily created queue of
 * DispatchedTask objects, which runNextTask takes from the front one at a time. Uses flagged true
 * and uses flagged false are packed into one long. A false-flagged increment requests closing, and
 * shutdown then runs when a decrement brings the count to zero or below.
 */
public abstract class ShutdownCounter extends CoroutineDispatcher {

    public long useCount = 0;
    public boolean closeRequested = false;

    public ArrayQueue taskQueue;

    public final boolean isInUse() {
        // This is true only while at least one true-flagged use is counted, because each adds 2^32
        // and each false-flagged use adds only 1.
        return this.useCount >= getIncrement(true);
    }

    public final boolean isTaskQueueEmpty() {
        // A queue that was never created counts as empty.
        return taskQueue != null ? taskQueue.isEmpty() : true;
    }

    public final boolean runNextTask() {

        if (this.taskQueue == null) {
            return false;
        }

        DispatchedTask currentTask = (DispatchedTask) this.taskQueue.removeFirstOrNull();
        if (currentTask == null) {
            return false;
        }

        currentTask.run();
        return true;
    }

    public abstract void shutdown();

    public final void decrementUseCount(boolean increment) {
        // Example: one true-flagged and one false-flagged use give 4294967297. Releasing the true
        // one leaves 1, so shutdown waits for the last release.
        this.useCount -= getIncrement(increment);

        if (this.useCount > 0) {
            return;
        }
        if (this.closeRequested) {
            shutdown();
        }
    }

    // Uses flagged true are counted in the upper 32 bits.
    public final long getIncrement(boolean increment) {
        return increment ? 0x100000000L : 1L;
    }

    public final void addTask(DispatchedTask task) {
        if (this.taskQueue == null) {
            this.taskQueue = new ArrayQueue();
        }
        this.taskQueue.addLast(task);
    }

    public long getWaitTime() {
        // Zero means a task is ready to run now; Long.MAX_VALUE means nothing is queued.
        return this.taskQueue == null ? Long.MAX_VALUE : taskQueue.isEmpty() ? Long.MAX_VALUE : 0L;
    }

    public static void incrementUseCountDefault(
            ShutdownCounter shutdownCounter, boolean increment, int mask, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, function: incrementUseCount");
        }

        // Bit 1 of mask means the caller left out the argument, so the default of false applies.
        if ((mask & 1) != 0) {
            increment = false;
        }
        shutdownCounter.incrementUseCount(increment);
    }

    public final void incrementUseCount(boolean increment) {
        this.useCount += getIncrement(increment);

        if (!increment) {
            this.closeRequested = true;
        }
    }
}
