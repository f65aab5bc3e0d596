/*
 * Something that reports its content type and writes its bytes to a given OutputStream, which may
 * throw IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWritable {

    String getContentType();

    void write(OutputStream outputStream) throws IOException;
}
