/*
 * Keeps a bounded most-recently-used list of SourceHolder values, each matched by the identity of
 * both a Track and a MapGeometry. put inserts at the front and evicts the last entry when full,
 * and a hit in get moves its entry to the front. Key and value are held weakly, so entries whose
 * referents were collected, or whose track size changed since put, are removed when get finds
 * them.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class RecentCache {
  public final int capacity;
  public final ArrayList entries;

  public static class CacheEntry {
    public WeakReference valueRef;
    public MapGeometry owner;
    public WeakReference keyRef;
    public int size;
  }

  public RecentCache(int capacity) {
    this.capacity = capacity;
    this.entries = new ArrayList(capacity);
  }

  public synchronized void put(SourceHolder source, Track key, MapGeometry geometry) {
    CacheEntry entry = new CacheEntry();
    // The track size is recorded here so that get can reject the entry if the track has grown or
    // shrunk since.
    entry.size = key.size();
    entry.valueRef = new WeakReference(source);
    entry.owner = geometry;
    entry.keyRef = new WeakReference(key);

    if(entries.size() >= this.capacity) {
      entries.remove(entries.size() -1);
    }

    // Duplicates are not removed, but get scans from the front, so the newest entry for a key
    // wins.
    entries.add(0, entry);
  }

  public synchronized void clear() {
    this.entries.clear();
  }

  public synchronized SourceHolder get(Track key, MapGeometry dstDpi) {
    CacheEntry found = null;

    Iterator rit = entries.iterator();
    while (rit.hasNext()) {
      CacheEntry ce = (CacheEntry) rit.next();
      Track existing = (Track) ce.keyRef.get();
      if (existing == key && ce.owner == dstDpi) {
        found = ce;
        break;
      }
    }

    if (found != null) {
      SourceHolder existing = (SourceHolder) found.valueRef.get();

      // stale if collected or the track changed size since caching
      if(existing != null && key.size() == found.size) {
        entries.remove(found);
        entries.add(0, found);

        return (existing);
      } else {
        entries.remove(found);
      }
    }

    return (null);
  }

  /**
   * Removes every entry for this track, whatever its geometry.
   */
  public synchronized void removeByKey(Track key) {
    Iterator iter = entries.iterator();
    while (iter.hasNext()) {
      CacheEntry ce = (CacheEntry) iter.next();
      if (key == ce.keyRef.get()) {
        iter.remove();
      }
    }
  }
}
