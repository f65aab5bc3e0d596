/*
 * Schedules reloads of TrackableRoute tasks: a dedicated HandlerThread does the timing, and a
 * three-thread pool runs each task's load. addTask registers a task, hands it the current region,
 * posts an immediate load, and for interval tasks posts a single load after expireMs.
 * updateViewport passes new bounds to every task and, for tasks that refresh on change, replaces
 * their pending posts with one load after intervalMs. Each post uses the task as its token, so the
 * task's pending work can be removed without touching other tasks. One shared instance is held by
 * Holder.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AnimationScheduler {
    /**
     * Up to three loads can run at once, and none of them run on the handler thread.
     */
    public final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
    public final List<TrackableRoute> tasks = new ArrayList<>();
    public final Handler handler;
    /**
     * Volatile so that hasTasks can read it without the lock; add and remove keep it equal to
     * "tasks is not empty".
     */
    public volatile boolean active;
    /**
     * The last center and bounds from updateViewport, given to tasks added later so they start
     * with the current region.
     */
    public double centerX, centerY;
    public LatLonBounds viewport = new LatLonBounds();

    /**
     * Starts its own handler thread; nothing in this class quits it.
     */
    private AnimationScheduler() {
        HandlerThread handlerThread = new HandlerThread("Dinamic TK");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static AnimationScheduler getInstance() {
        return Holder.getInstance();
    }

    /**
     * A task already in the list, compared by equals, is ignored apart from refreshing active. The
     * interval post needs onInterval with expireMs strictly between 0 and Long.MAX_VALUE, and it
     * fires once; nothing here posts it again.
     */
    public synchronized void addTask(TrackableRoute task) {
        if (!this.tasks.contains(task)) {
            this.tasks.add(task);
            task.setRegion(this.centerX, this.centerY, this.viewport);
            if (task.refreshPolicy == TrackableRoute.RefreshPolicy.onInterval && task.expireMs > 0 && task.expireMs < Long.MAX_VALUE) {
                if (Build.VERSION.SDK_INT >= 28) {
                    // The task is the token, so removeCallbacksAndMessages(task) can drop it
                    // later. A token with postDelayed needs API 28. Both paths hand load to the
                    // executor.
                    this.handler.postDelayed(() -> this.runIntervalDelayed(task), task, task.expireMs);
                } else {
                    this.handler.postAtTime(() -> this.runIntervalTaskLegacy(task), task, SystemClock.uptimeMillis() + task.expireMs);
                }
            }
            // Posting at the current uptime queues the first load after messages already waiting
            // on the handler, instead of loading on the caller's thread.
            this.handler.postAtTime(() -> this.runTaskNow(task), task, SystemClock.uptimeMillis());
        }

        this.active = !this.tasks.isEmpty();
    }

    public synchronized void removeTask(TrackableRoute task) {
        int indexOf = this.tasks.indexOf(task);
        if (indexOf >= 0) {
            TrackableRoute remove = this.tasks.remove(indexOf);
            // Drops every pending post tokened with this task before cancelling it, so no queued
            // load starts after removal.
            this.handler.removeCallbacksAndMessages(remove);
            remove.cancel();
        }

        this.active = !this.tasks.isEmpty();
    }

    /**
     * Each run method only hands task.load to the executor; they differ only in which scheduling
     * path posts them.
     */
    public final void runIntervalTaskLegacy(TrackableRoute task) {
        this.executor.execute(task::load);
    }

    public final void runTaskNow(TrackableRoute task) {
        this.executor.execute(task::load);
    }

    public final void runDelayedTask(TrackableRoute task) {
        this.executor.execute(task::load);
    }

    public final void runDelayedTaskLegacy(TrackableRoute task) {
        this.executor.execute(task::load);
    }

    public final void runIntervalDelayed(TrackableRoute task) {
        this.executor.execute(task::load);
    }

    public final void runIntervalDelayedLegacy(TrackableRoute task) {
        this.executor.execute(task::load);
    }

    public boolean hasTasks() {
        return this.active;
    }

    /**
     * Removing the task's callbacks before posting again debounces the reload: after rapid
     * viewport changes, only the last post fires, intervalMs after it. This removal also drops any
     * pending interval or initial post for that task. With intervalMs equal to Long.MAX_VALUE,
     * nothing is posted again.
     */
    public synchronized void updateViewport(double x, double y, double x1, double y1, double x2, double y2) {
        this.viewport = new LatLonBounds(x1, y1, x2, y2);
        this.centerX = x;
        this.centerY = y;
        for (final TrackableRoute task : this.tasks) {
            task.setRegion(x, y, this.viewport);
            if (task.isRefreshOnChange()) {
                this.handler.removeCallbacksAndMessages(task);
                if (task.intervalMs < Long.MAX_VALUE) {
                    if (Build.VERSION.SDK_INT >= 28) {
                        this.handler.postDelayed(() -> this.runDelayedTask(task), task, task.intervalMs);
                    } else {
                        this.handler.postAtTime(() -> this.runDelayedTaskLegacy(task), task, SystemClock.uptimeMillis() + task.intervalMs);
                    }
                }
            }
        }
    }

    /**
     * A null token clears every pending post for all tasks. The task list and active stay as they
     * are, so restartIntervals can post interval loads again.
     */
    public synchronized void cancelAll() {
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Existing posts are not removed first, so a task that still has a pending interval post ends
     * up with two.
     */
    public synchronized void restartIntervals() {
        for (final TrackableRoute task : tasks) {
            if (task.refreshPolicy == TrackableRoute.RefreshPolicy.onInterval && task.expireMs > 0 && task.expireMs < Long.MAX_VALUE) {
                if (Build.VERSION.SDK_INT >= 28) {
                    handler.postDelayed(() -> runIntervalDelayed(task), task, task.expireMs);
                } else {
                    handler.postAtTime(() -> runIntervalDelayedLegacy(task), task, SystemClock.uptimeMillis() + task.expireMs);
                }
            }
        }
    }

    /**
     * Class initialization creates the single instance the first time getInstance is called.
     */
    public abstract static class Holder {
        public static final AnimationScheduler instance = new AnimationScheduler();

        public static AnimationScheduler getInstance() {
            return instance;
        }
    }
}
