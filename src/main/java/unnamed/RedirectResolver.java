package unnamed;

import java.net.HttpURLConnection;
import java.net.URL;

/** Follows the HTTP redirects of a URL (up to ten) to the address that answers. */
public abstract class RedirectResolver {
    /** The final URL, or null when the address can not be reached. */
    public static String resolve(String url) {
        try {
            for (int hops = 0; hops < 10; hops++) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(12000);
                c.setRequestMethod("HEAD");
                int code = c.getResponseCode();
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (code < 300 || code >= 400 || location == null) return url;
                url = new URL(new URL(url), location).toString();
            }
            return url;
        } catch (Exception e) {
            return null;
        }
    }
}
