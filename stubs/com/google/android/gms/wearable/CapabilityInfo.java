// Host stand-in for Play services wearable (not served): no watch is ever connected. CapabilityInfo, the nodes that offer a capability.
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}
