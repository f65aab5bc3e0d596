/*
 * Requests an activity start by broadcasting a fixed message path with an empty payload through
 * WearMessenger.
 */
package unnamed;

public class SocketClient {

    public void requestStartActivity() {
        send("/oruxmaps-ws-start-activity", new byte[] {});
    }

    public final void send(final String path, final byte[] data) {
        WearMessenger.broadcastMessage(path, data);
    }

}
