/*
 * Deduplicates PointKey objects: intern returns the stored key that the TreeMap's ordering treats
 * as equal, so equal points share one instance, and iterator2 walks the unique keys in sorted
 * order.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class InternPool {
    public Map cache;
    public PolyEdge edge;

    public InternPool(PolyEdge polyegde) {
        this.cache = new TreeMap();
        this.edge = polyegde;
    }

    /**
     * The new key is built first to look up an equal one; if one exists, the new key is discarded
     * and the stored instance is returned.
     */
    public PointKey intern(PlanarPoint p0, int i0, double db0) {
        PointKey key = new PointKey(p0, i0, db0);
        PointKey cached = (PointKey) this.cache.get(key);
        if (cached != null) return cached;
        this.cache.put(key, key);
        return key;
    }

    public Iterator iterator2() {
        return this.cache.values().iterator();
    }
}
