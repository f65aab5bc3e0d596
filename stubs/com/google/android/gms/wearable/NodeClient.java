// Host stand-in for Play services wearable (not served): no watch is ever connected. NodeClient; the connected node list is always empty.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class NodeClient {
    static final Node LOCAL_NODE = new Node() {
        @Override
        public String getId() {
            return "local";
        }

        @Override
        public String getDisplayName() {
            return "This device";
        }

        @Override
        public boolean isNearby() {
            return true;
        }
    };

    NodeClient() {
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult((List<Node>) new ArrayList<Node>());
    }

    public Task<Node> getLocalNode() {
        return Tasks.forResult(LOCAL_NODE);
    }
}
