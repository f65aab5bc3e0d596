/*
 * Theme source built from a path. The path is split at its last '/' into a base directory and a
 * file name, and the file is opened through the DataHolder.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class PathResource implements ThemeSource {

    public final String path;
    public final String baseDir;
    public DataHolder loader;

    public CachePolicy owner;

    public PathResource(final String path, DataHolder loader, CachePolicy owner) {
        this.path = path;
        this.loader = loader;
        this.owner = owner;
        // The trailing slash is kept: "maps/themes/a.xml" gives "maps/themes/", and openStream
        // asks for "a.xml". A path with no slash gives an empty base dir and uses the whole path
        // as the file name.
        baseDir = path.substring(0, path.lastIndexOf("/") + 1);
    }

    @Override
    public DataHolder getLoader() {
        return loader;
    }

    @Override
    public CachePolicy getOwner() {
        return owner;
    }

    @Override
    public InputStream openStream() throws IOException {
        return  loader.open(baseDir, path.substring(path.lastIndexOf("/") + 1));
    }

    @Override
    public String getBaseDir() {
        return baseDir;
    }

    /**
     * hashCode uses the base dir only. equals opens both streams and closes them again; equality
     * needs the very same stream object and equal base dirs, and an IOException counts as unequal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((baseDir == null) ? 0 : baseDir.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof PathResource))
            return false;
        PathResource other = (PathResource) obj;
        InputStream inputStream = null;
        InputStream otherInputStream = null;
        try {
            inputStream = openStream();
            otherInputStream = other.openStream();
        } catch (IOException e) {
            e.printStackTrace();
            // When only the second open failed, the first stream is closed here. When the first
            // open failed, inputStream is still null.
            IoUtils.closeQuietly(inputStream);
            return false;
        }
        IoUtils.closeQuietly(inputStream);
        // Skips a second close when both opens returned the same object.
        if (otherInputStream != inputStream)
            IoUtils.closeQuietly(otherInputStream);
        if (inputStream != otherInputStream)
            return false;
        if (!ArrayHashes.equalsSafe(baseDir, other.baseDir))
            return false;
        return true;
    }
}
