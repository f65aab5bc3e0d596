/*
 * Base for a named task held by a TaskQueue, with a delay supplied by each subclass and a sequence
 * number assigned from outside.
 */
package unnamed;

public abstract class QueuedTask {
    public final String name;
    public final boolean daemon;
    public long sequence;
    public TaskQueue queue;
    public abstract long nextDelay();

    public QueuedTask(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
        // The sequence stays -1 until setSequence is called.
        this.sequence = -1L;
    }

    public final boolean isDaemon() { return daemon; }

    public final String getName() { return name; }

    public final long getSequence() { return sequence; }

    public final TaskQueue getQueue() { return queue; }

    public final void attachToQueue(TaskQueue queue) {
        // Attaching to the current queue again does nothing, including null while unattached; any
        // other queue, or null, while attached throws.
        if (this.queue == queue) return; // already attached
        if (this.queue != null) throw new IllegalStateException("task is in multiple queues");
        this.queue = queue;
    }

    public final void setSequence(long sequence) {
        this.sequence = sequence;
    }

    @Override
    public String toString() {
        return this.name;
    }

}
