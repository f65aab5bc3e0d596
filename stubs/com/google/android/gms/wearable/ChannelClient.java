// Host stand-in for Play services wearable (not served): no watch is ever connected. ChannelClient; a channel to a node cannot be opened.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelClient {
    /** An open channel to a node. */
    public interface Channel {
        String getNodeId();

        String getPath();
    }

    /** Told about channels opening and closing. */
    public abstract static class ChannelCallback {
        public static final int CLOSE_REASON_NORMAL = 0;
        public static final int CLOSE_REASON_DISCONNECTED = 1;
        public static final int CLOSE_REASON_REMOTE_CLOSE = 2;
        public static final int CLOSE_REASON_LOCAL_CLOSE = 3;

        public void onChannelOpened(Channel channel) {
        }

        public void onChannelClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }

        public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }

        public void onOutputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
        }
    }

    private final List<ChannelCallback> callbacks = new CopyOnWriteArrayList<>();

    ChannelClient() {
    }

    public Task<Channel> openChannel(String nodeId, String path) {
        return Tasks.forException(new IllegalStateException("Node " + nodeId + " is not connected"));
    }

    public Task<Void> close(Channel channel) {
        return Tasks.forResult(null);
    }

    /**
     * This fails for any channel in this stub, while the real client streams the file over an open
     * channel.
     */
    public Task<Void> sendFile(Channel channel, Uri uri) {
        return Tasks.forException(new IllegalStateException("Channel is not open"));
    }

    /**
     * Registered callbacks are kept but never invoked here, whereas the Play services client
     * reports channels opening and closing to them.
     */
    public Task<Void> registerChannelCallback(ChannelCallback callback) {
        callbacks.add(callback);
        return Tasks.forResult(null);
    }

    /**
     * The channel argument is ignored, so the callback is held as for all channels rather than
     * only the given one.
     */
    public Task<Void> registerChannelCallback(Channel channel, ChannelCallback callback) {
        callbacks.add(callback);
        return Tasks.forResult(null);
    }

    public Task<Boolean> unregisterChannelCallback(ChannelCallback callback) {
        return Tasks.forResult(callbacks.remove(callback));
    }
}
