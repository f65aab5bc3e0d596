// Host stand-in for Play services wearable (not served): no watch is ever connected. Node, a connected device.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
