package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a server answer from a stream into a result.
 */
public interface XmlContentHandler<T> {
    T parse(InputStream in) throws IOException;
}
