/*
 * Base for a back-press callback. Subclasses implement handle and may override the attach and
 * back-event hooks. The class keeps an enabled flag, an optional handler that runs whenever that
 * flag is set, and a list of Cancellable objects that cancelAll cancels in turn.
 */
package unnamed;

import androidx.activity.BackEventCompat;
import androidx.activity.Cancellable;
import kotlin.jvm.functions.Function0;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BackCallback {
    /**
     * Copy-on-write list, so cancelAll iterates a snapshot, and adds or removes made while
     * cancelling do not disturb its loop.
     */
    public final CopyOnWriteArrayList<Cancellable> cancellables = new CopyOnWriteArrayList<>();
    public boolean enabled;
    public Function0 handler;

    public abstract void handle();

    public BackCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final void addCancellable(Cancellable cancellable) {
        cancellables.add(cancellable);
    }


    public final Function0 getHandler() {
        return handler;
    }

    public void onAttached() {
    }

    public void onBackStarted(BackEventCompat backEvent) {
    }

    public void onBackProgressed(BackEventCompat backEvent) {
    }


    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void cancelAll() {
        Iterator iterator = this.cancellables.iterator();


        while (iterator.hasNext()) {
            ((Cancellable) iterator.next()).cancel();
        }

    }

    public final void removeCancellable(Cancellable cancellable) {
        this.cancellables.remove(cancellable);
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // Runs even when the value does not change; a null handler is skipped.
        if (handler != null) {
            handler.invoke();
        }

    }

    public final void setHandler(Function0 handler) {
        this.handler = handler;
    }


}
