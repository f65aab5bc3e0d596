/*
 * Size-bounded cache of File values. Once its size exceeds capacity, removeEldestEntry approves
 * evicting the eldest entry and deletes that entry's file, logging a severe message if deletion
 * fails.
 */
package unnamed;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

/**
 * An LRU file cache that removes files when its maximum size is reached.
 */
public class LruFileCache extends TouchableCache {

  public final static Logger logger =
      Logger.getLogger(LruFileCache.class.getName());

  public LruFileCache(int maxSize) {
    super(maxSize);
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean removeEldestEntry(Map.Entry eldest) {
    if (size() > capacity) {
      File file = (File) eldest.getValue();
      // A null or missing file still lets the entry go.
      if (file != null && file.exists() && !file.delete()) {
          logger.severe("could not delete file: " + file);
      }
      return true;
    }
    return false;
  }
}
