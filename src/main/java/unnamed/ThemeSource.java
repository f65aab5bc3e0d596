package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A render-theme source: opens the theme file and names the directory its relative paths start
 * from; the loader opens the files it refers to.
 */
public interface ThemeSource {
    DataHolder getLoader();

    CachePolicy getOwner();

    InputStream openStream() throws IOException;

    String getBaseDir();
}
