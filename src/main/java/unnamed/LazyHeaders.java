package unnamed;

import android.text.TextUtils;

import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaderFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A concrete implementation of the {@link Headers} interface.
 *
 * <p>This implementation evaluates and then caches the header string values the first time any of
 * {@link #getHeaders()} is called.
 */
public final class LazyHeaders implements Headers {
  /**
   * This is an unmodifiable view, not a copy, so later changes to the caller's map still show
   * through.
   */
  public final Map headers;
  public volatile Map combinedHeaders;

  public LazyHeaders(Map headers) {
    this.headers = Collections.unmodifiableMap(headers);
  }

  /**
   * Get header value map.
   *
   * <p>Note - The returned {@link Map} is unmodifiable.
   *
   * @return A map of String, String with all header values evaluated.
   */
  @Override
  public Map getHeaders() {
    // Double-checked locking. The volatile field makes sure the map is built once and published
    // whole. After the first call, the factories are never asked again.
    if (combinedHeaders == null) {
      synchronized (this) {
        if (combinedHeaders == null) {
          combinedHeaders = Collections.unmodifiableMap(generateHeaders());
        }
      }
    }

    return combinedHeaders;
  }

  /**
   * Drops a key entirely when its joined value is empty.
   */
  public final Map generateHeaders() {
    Map result = new HashMap();
    for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
      String value = buildHeaderValue((List) entry.getValue());
      if (!TextUtils.isEmpty(value)) {
        result.put(entry.getKey(), value);
      }
    }
    return result;
  }

  /**
   * Joins the factory values with commas. A comma follows each non-empty value except the one at
   * the last index, so "a" and "b" give "a,b".
   */
  public final String buildHeaderValue(List factories) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0, size = factories.size(); i < size; i++) {
      String header = ((LazyHeaderFactory) factories.get(i)).buildHeader();
      if (!TextUtils.isEmpty(header)) {
        sb.append(header);
        if (i != factories.size() - 1) {
          sb.append(',');
        }
      }
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof LazyHeaders) {
      LazyHeaders other = (LazyHeaders) o;
      return headers.equals(other.headers);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return headers.hashCode();
  }

  @Override
  public String toString() {
    return "LazyHeaders{" + "headers=" + headers + '}';
  }

  /** A builder for a {@link Headers}. */
  public static final class Builder {
    /**
     * Computed once at class load. The default header map gets a User-Agent entry only when this
     * value is non-empty.
     */
    public static final String DEFAULT_USER_AGENT = getSanitizedUserAgent();
    public static final Map DEFAULT_HEADERS;

    static {
      Map temp = new HashMap(2);
      if (!TextUtils.isEmpty(DEFAULT_USER_AGENT)) {
        temp.put("User-Agent", Collections.singletonList(new StringHeaderFactory(DEFAULT_USER_AGENT)));
      }
      DEFAULT_HEADERS = Collections.unmodifiableMap(temp);
    }

    /** Returns the system user agent with control and non-ASCII characters replaced by '?'. */
    public static String getSanitizedUserAgent() {
      String agent = System.getProperty("http.agent");
      // A null or empty agent is returned unchanged.
      if (TextUtils.isEmpty(agent)) {
        return agent;
      }
      int length = agent.length();
      StringBuilder sb = new StringBuilder(agent.length());
      for (int i = 0; i < length; i++) {
        char c = agent.charAt(i);
        // Keeps tab and the printable ASCII range 0x20 to 0x7E. Every other char, including any
        // non-ASCII letter, becomes '?'.
        if ((c > '\u001f' || c == '\t') && c < '\u007f') {
          sb.append(c);
        } else {
          sb.append('?');
        }
      }
      return sb.toString();
    }

    public boolean a = true;
    public Map headers = DEFAULT_HEADERS;
    public boolean c = true;

    /** Generates and returns an immutable {@link Headers}. */
    public LazyHeaders build() {
      a = true;
      // Passes the builder's map straight through. By default that is the shared unmodifiable map
      // DEFAULT_HEADERS.
      return new LazyHeaders(headers);
    }
  }

  public static final class StringHeaderFactory implements LazyHeaderFactory {
    public final String value;

    public StringHeaderFactory(String value) {
      this.value = value;
    }

    @Override
    public String buildHeader() {
      return value;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof StringHeaderFactory) {
        StringHeaderFactory other = (StringHeaderFactory) o;
        return value.equals(other.value);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }

    @Override
    public String toString() {
      return "StringHeaderFactory{" + "value='" + value + '\'' + '}';
    }
  }
}
