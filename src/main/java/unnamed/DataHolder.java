package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a file that a render theme refers to, by its directory and name.
 */
public interface DataHolder {
    InputStream open(String baseDir, String fileName) throws IOException;
}
