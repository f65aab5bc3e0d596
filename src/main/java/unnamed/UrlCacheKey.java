/*
 * Glide cache key for a URL given as either a String or a URL object, together with request
 * headers. The key text is the string form of the URL; equals and hashCode combine that text with
 * the headers. The digest bytes, the percent-encoded URL string and the parsed URL are each
 * computed on first use and kept in fields for later calls.
 */
package unnamed;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.util.Preconditions;

import android.net.Uri;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

public class UrlCacheKey implements DigestableKey {
    public final URL url;
    public final String urlString;
    public final Headers headers;
    public volatile byte[] cacheKeyBytes;
    public String escapedUrl;
    public URL parsedUrl;
    public int hashCache;

    public UrlCacheKey(String url) {
        this(url, Headers.DEFAULT);
    }

    public UrlCacheKey(URL url) {
        this(url, Headers.DEFAULT);
    }

    /**
     * Exactly one of url and urlString is non-null. This constructor rejects a null URL, and the
     * String constructor rejects a null or empty string.
     */
    public UrlCacheKey(URL url, Headers headers) {
        this.url = Preconditions.checkNotNull(url);
        this.urlString = null;
        this.headers = Preconditions.checkNotNull(headers);
    }

    public UrlCacheKey(String url, Headers headers) {
        this.url = null;
        this.urlString = Preconditions.checkNotEmpty(url);
        this.headers = Preconditions.checkNotNull(headers);
    }


    /**
     * A String-built key returns its text unchanged, while a URL-built key uses URL.toString.
     */
    public String getCacheKey() {
        return urlString != null ? urlString : Preconditions.checkNotNull(url).toString();
    }


    /**
     * If two threads race here, both compute the same bytes from the same key text, so either
     * write is fine; volatile makes the stored array visible to other threads.
     */
    public final byte[] getCacheKeyBytes() {
        if (cacheKeyBytes == null) {
            cacheKeyBytes = getCacheKey().getBytes(CHARSET);
        }
        return cacheKeyBytes;
    }

    /**
     * Only the key text feeds the digest, so the headers change equals and hashCode but not the
     * digest.
     */
    @Override
    public void updateDigest(MessageDigest messageDigest) {
        messageDigest.update(getCacheKeyBytes());
    }

    public Map getHeaders() {
        return headers.getHeaders();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UrlCacheKey)) {
            return false;
        }
        UrlCacheKey other = (UrlCacheKey) o;
        return getCacheKey().equals(other.getCacheKey()) && headers.equals(other.headers);
    }

    /**
     * An empty cached value counts as not yet computed.
     */
    public final String getEscapedUrl() {
        if (TextUtils.isEmpty(escapedUrl)) {
            String unescapedUrl = urlString;
            if (TextUtils.isEmpty(unescapedUrl)) {
                URL url = Preconditions.checkNotNull(this.url);
                unescapedUrl = url.toString();
            }
            // Characters outside the allowed set are percent-encoded and the listed ones are kept.
            // A space becomes %20, while an existing %20 stays as it is because % is allowed.
            escapedUrl = Uri.encode(unescapedUrl, "@#&=*+-_.,:!?()/~'%;$");
        }
        return escapedUrl;
    }

    /**
     * If the encoded string is not a valid URL, MalformedURLException propagates and nothing is
     * cached, so the next call tries again.
     */
    public final URL toUrl() throws MalformedURLException {
        if (parsedUrl == null) {
            parsedUrl = new URL(getEscapedUrl());
        }
        return parsedUrl;
    }

    public URL getUrl() throws MalformedURLException {
        return toUrl();
    }

    @Override
    public int hashCode() {
        // Zero marks the hash as not computed. A key whose hash really is 0 is recomputed on each
        // call and still gives the same value.
        if (hashCache == 0) {
            hashCache = getCacheKey().hashCode();
            // For key hash h and headers hash k, the result is h * 31 + k.
            hashCache = (hashCache * 31) + headers.hashCode();
        }
        return hashCache;
    }

    @Override
    public String toString() {
        return getCacheKey();
    }
}
