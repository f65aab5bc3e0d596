/*
 * Per-socket TLS protocol contract: check support and applicability, configure protocols for a
 * host, and read back the selected protocol.
 */
package unnamed;

import java.util.List;

import javax.net.ssl.SSLSocket;

public interface SslSocketAdapter {
    boolean isApplicable(SSLSocket sslSocket);

    String getSelectedProtocol(SSLSocket sslSocket);

    void configureProtocols(SSLSocket sslSocket, String host, List protocols);

    boolean isSupported();
}
