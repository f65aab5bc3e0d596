/*
 * ProxySelector that sends every connection direct. select returns a single NO_PROXY entry for any
 * non-null URI, and INSTANCE is the shared instance.
 */
package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector extends ProxySelector {
    public static final NoProxySelector INSTANCE = new NoProxySelector();

    @Override
    public List select(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }
        return java.util.Collections.singletonList(Proxy.NO_PROXY);
    }

    /**
     * Failures are ignored because there is no proxy to mark as bad.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {

    }
}
