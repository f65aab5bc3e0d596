package unnamed;

import java.util.AbstractMap;

/**
 * A name and value pair: an HTTP request header, or a tag of a track record. It is a Map.Entry, so
 * lists of them are read as entries (getKey is the name).
 */
public class HttpHeader extends AbstractMap.SimpleImmutableEntry<String, String> {

    public HttpHeader(String name, String value) {
        super(name, value);
    }
}
