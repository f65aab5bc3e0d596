/*
 * Moves items through three slots (previous, displayed, queued) with the scheduler. schedule posts
 * this runnable, either at once or once after a delay. run hands a run that came from a delayed
 * post, or that has no previous item, back to schedule with no delay. Otherwise it asks canDeliver
 * and, on success, moves previous into queued. advance then processes the displayed item and
 * shifts each slot down one. flush either ends the pipeline directly or, during a pass, leaves the
 * final processing to run; every shared flag is read and written under this object's lock.
 */
package unnamed;

/*
 Runs a pending item on the scheduler, coalescing requests that arrive while a run is pending.
 */
public abstract class CoalescingRunnable implements Runnable {
    public final RenderEngine scheduler;
    /**
     * True from schedule until run clears it; schedule calls made meanwhile only set rerun instead
     * of posting again.
     */
    public boolean running;
    public boolean cancelled;
    public long delayMs;
    /**
     * Set while a delayed post is pending so a second delayed post is not made; run clears it and
     * reposts with zero delay.
     */
    public boolean scheduled;
    /**
     * Kept set through a successful delivery so that the next advance reschedules with delayMs.
     */
    public boolean rerun;
    public Object previous;
    public Object displayed;
    public Object queued;

    public CoalescingRunnable(RenderEngine scheduler, long delayMs, Object previous, Object displayed) {
        this.scheduler = scheduler;
        this.delayMs = delayMs;
        this.previous = previous;
        this.displayed = displayed;
    }

    public abstract void process(Object item);

    public abstract boolean canDeliver(Object item);

    public void onSkipped(Object item) {}

    public abstract void onComplete();

    /**
     * While a pass is running this only sets cancelled, and run then processes previous and calls
     * onComplete itself; runOnUi is not read.
     */
    public synchronized void flush(boolean runOnUi) {
        if (running) {
            cancelled = true;
            return;
        }
        if (previous!=null) process(previous);

        onComplete();
    }

    /**
     * Example: previous A, displayed B, queued C gives process(B), then previous B, displayed C,
     * queued null, and returns C; with nothing queued it returns null and changes nothing.
     */
    public synchronized Object advance() {
        if (queued == null) return null;
        process(displayed);

        previous = displayed;
        displayed = queued;
        queued = null;
        if (rerun) {
            schedule(delayMs);
            rerun = false;
        }
        return displayed;
    }

    public synchronized void schedule(long ms) {
        if (running) {
            rerun = true;
            return;
        }
        running = true;
        // A zero or negative delay posts immediately even if a delayed post is already pending.
        if (ms <= 0) {
            scheduler.post(this);
        } else if (!scheduled) {
            scheduled = true;
            scheduler.runOnRenderThreadDelayed(this, ms);
        }
    }

    @Override
    public void run() {
        final Object item;
        final boolean deliver;
        synchronized (this) {
            if (cancelled) {
                cancelled = false;
                running = false;
                scheduled = false;
                rerun = false;
                if (previous!=null) process(previous);
                onComplete();
                return;
            }
            // Captured under the lock so canDeliver tests the same item that was present when the
            // pass began.
            item = previous;
            // a delayed run is reposted without delay; with no item, advance() schedules it
            if (scheduled || previous == null) {
                if (scheduled && previous!=null) onSkipped(previous);
                scheduled = false;
                running = false;
                if (previous != null) schedule(0L);
                else rerun = true;
                return;
            }
        }
        // canDeliver runs outside the lock
        deliver = canDeliver(item);
        synchronized (this) {
            running = false;
            if (cancelled) {
                process(previous);
                onComplete();
                cancelled = false;
            } else if (deliver) {
                // Delivery leaves running false and rerun untouched; advance picks up the queued
                // item and reschedules if rerun is set.
                queued = previous;
                previous = null;
            } else if (rerun) {
                schedule(delayMs);
                rerun = false;
            }
        }
    }
}
