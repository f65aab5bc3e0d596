// Host stand-in for Play services wearable (not served): no watch is ever connected. CapabilityClient; no node offers any capability.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    private final List<OnCapabilityChangedListener> listeners = new CopyOnWriteArrayList<>();

    CapabilityClient() {
    }

    public Task<CapabilityInfo> getCapability(final String capability, int nodeFilter) {
        return Tasks.forResult((CapabilityInfo) new CapabilityInfo() {
            @Override
            public String getName() {
                return capability;
            }

            @Override
            public Set<Node> getNodes() {
                return Collections.emptySet();
            }
        });
    }

    /**
     * Listeners are stored but never called in this stub, whereas the Play services client
     * notifies them when nodes gain or lose the capability.
     */
    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
        return Tasks.forResult(listeners.remove(listener));
    }

    /**
     * This call and removeLocalCapability do nothing here and report success, while the real
     * client advertises or withdraws the capability for this node.
     */
    public Task<Void> addLocalCapability(String capability) {
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocalCapability(String capability) {
        return Tasks.forResult(null);
    }
}
