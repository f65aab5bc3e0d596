/*
 * Base for trackers that watch one state value and push its changes to registered
 * ConstraintListener objects. Subclasses supply readCurrentState, startTracking and stopTracking.
 * The base starts tracking when the first listener arrives and stops when the last one leaves.
 * Every read or write of listeners and currentState on the add, remove and set paths holds lock,
 * and setState delivers changes through the task executor's main-thread executor.
 */
package unnamed;

import android.content.Context;

import androidx.work.Logger;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ConstraintTracker {
    public static final String TAG = Logger.tagWithPrefix("ConstraintTracker");
    public final Context appContext;
    public Object currentState;
    public final Set listeners = new LinkedHashSet();
    public final Object lock = new Object();
    public final TaskExecutor taskExecutor;

    public abstract Object readCurrentState();

    public abstract void startTracking();

    public abstract void stopTracking();

    public ConstraintTracker(Context context, TaskExecutor executorProvider) {
        this.appContext = context.getApplicationContext();
        this.taskExecutor = executorProvider;
    }

    /**
     * A new listener gets the current state synchronously while the lock is held, and adding the
     * same listener again does nothing. For the first listener, the state is read before
     * startTracking so that the initial callback has a value.
     */
    public void addListener(ConstraintListener constraintListener) {
        synchronized (this.lock) {
            if (this.listeners.add(constraintListener)) {
                if (this.listeners.size() == 1) {
                    this.currentState = readCurrentState();
                    Logger.get().debug(TAG, String.format("%s: initial state = %s", new Object[]{getClass().getSimpleName(), this.currentState}));
                    startTracking();
                }
                constraintListener.onConstraintChanged(this.currentState);
            }
        }
    }

    public void removeListener(ConstraintListener constraintListener) {
        synchronized (this.lock) {
            // Tracking stops only when a listener was actually removed and the set became empty.
            // Removing an unknown listener changes nothing.
            if (this.listeners.remove(constraintListener) && this.listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    public void setState(final Object state) {
        Object lockObject = this.lock;
        synchronized (lockObject) {
            Object previous = this.currentState;
            // A state that is identical or equal to the current one is ignored, so listeners hear
            // only real changes. A null-to-null update is skipped, while a change from null to a
            // value counts as a change.
            if (previous != state) {
                if (previous == null || !previous.equals(state)) {
                    this.currentState = state;
                    // The snapshot lets the runnable, which runs later outside the lock, iterate
                    // without touching the live set that add and remove modify.
                    final List snapshot = new ArrayList(this.listeners);
                    this.taskExecutor.getMainThreadExecutor().execute(new Runnable() {
                        public void run() {
                            for (ConstraintListener listener : (List<ConstraintListener>) snapshot) {
                                // Reads currentState when the runnable runs, not the value
                                // captured at posting. If two updates land before it runs,
                                // listeners see the newer value.
                                listener.onConstraintChanged(ConstraintTracker.this.currentState);
                            }
                        }
                    });
                }
            }
        }
    }
}
