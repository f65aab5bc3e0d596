package unnamed;

import android.net.TrafficStats;

/**
 * Called on the worker thread right before a URL connection is opened: tags the thread's sockets,
 * so the platform's network accounting (and StrictMode's untagged-socket check) sees the app's
 * traffic.
 */
public final class NetworkSetup {
    public static final int SOCKET_TAG = 0x0F0F;

    private NetworkSetup() {
    }

    public static void prepare() {
        TrafficStats.setThreadStatsTag(SOCKET_TAG);
    }
}
