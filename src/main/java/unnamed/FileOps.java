/*
 * Thin wrappers over java.io.File that turn a path string into a File and report whether it exists
 * and how long it is.
 */
package unnamed;

import java.io.File;

/**
 * File operations and information.
 *
 */

public class FileOps {

    public boolean fileExists(File filename) {
        return filename.exists();
    }

    public File toFile(String filename) {
        return new File(filename);
    }

    public long fileLength(File filename) {
        return filename.length();
    }
}
