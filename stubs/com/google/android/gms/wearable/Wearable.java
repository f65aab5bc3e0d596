// Host stand-in for Play services wearable (not served): no watch is ever connected. Wearable, hands out the clients (one of each per process).
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private static final MessageClient MESSAGE_CLIENT = new MessageClient();
    private static final DataClient DATA_CLIENT = new DataClient();
    private static final CapabilityClient CAPABILITY_CLIENT = new CapabilityClient();
    private static final NodeClient NODE_CLIENT = new NodeClient();
    private static final ChannelClient CHANNEL_CLIENT = new ChannelClient();

    private Wearable() {
    }

    public static MessageClient getMessageClient(Context context) {
        return MESSAGE_CLIENT;
    }

    public static DataClient getDataClient(Context context) {
        return DATA_CLIENT;
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return CAPABILITY_CLIENT;
    }

    public static NodeClient getNodeClient(Context context) {
        return NODE_CLIENT;
    }

    public static ChannelClient getChannelClient(Context context) {
        return CHANNEL_CLIENT;
    }
}
