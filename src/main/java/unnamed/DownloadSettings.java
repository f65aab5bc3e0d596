/*
 * Declares read-only settings for fetching map tiles: a URL per mapsforge Tile, host, port, path,
 * security, timeout, maximum age, user agent, retry count and an enabled switch.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;

public interface DownloadSettings {
        int getRetryCount();

        byte getFlags();

        byte getPriority();

        URL getUrlFor(final org.mapsforge.core.model.Tile p0) throws MalformedURLException;

        String getHost();

        int getPort();

        String getPath();

        boolean isSecure();

        int getTimeout();

        long getMaxAge();

        String getUserAgent();

        boolean isEnabled();
}
