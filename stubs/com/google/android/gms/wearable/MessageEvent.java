// Host stand-in for Play services wearable (not served): no watch is ever connected. MessageEvent, a message from a node.
package com.google.android.gms.wearable;

public interface MessageEvent {
    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
