/*
 * Keeps a set of lifecycle listeners and fans start, stop and destroy out to them, remembering the
 * last state so a listener added later is told it at once.
 */
package unnamed;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class LifecycleManager implements LayerListener {

    public boolean started;
    public boolean destroyed;

    // Listeners are held weakly, so ones that are never removed can still be collected.
    final public Set listeners = Collections.newSetFromMap(new WeakHashMap<LifecycleListener, Boolean>());

    public void start() {
        started = true;
        // Iterates over a snapshot, so listeners may be added or removed from within their
        // callbacks.
        for (Object l : Util.getSnapshot(listeners)) {
            ((LifecycleListener) l).onStart();
        }
    }

    public void stop() {
        started = false;
        for (Object l : Util.getSnapshot(listeners)) {
            ((LifecycleListener) l).onStop();
        }
    }

    @Override
    public void onLayerAdded(LifecycleListener l) {
        listeners.add(l);
        // Destroyed wins over started: once destroy has run, each new listener gets only
        // onDestroy.
        if (destroyed) {
            l.onDestroy();
        } else if (started) {
            l.onStart();
        } else {
            l.onStop();
        }
    }

    @Override
    public void onLayerRemoved(LifecycleListener l) {
        listeners.remove(l);
    }

    public void destroy() {
        destroyed = true;
        for (Object l : Util.getSnapshot(listeners)) {
            ((LifecycleListener) l).onDestroy();
        }
    }

}
