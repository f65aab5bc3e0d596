/*
 * Keeps PolyEdge items and a point-keyed ResourceCache. isItemVisible reports whether the cached
 * element's label location at i equals 1.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class OverlayCollection {
    public List items = new ArrayList();
    public List listeners = new ArrayList();
    public ResourceCache cache = new ResourceCache(new ResourceFactory());

    public Iterator iterator() {
        return items.iterator();
    }

    public void addItem(PolyEdge edge) {
        items.add(edge);
    }

    public boolean isItemVisible(int i, PlanarPoint point) {
        ElementBase element = cache.getIfPresent(point);
        // A point absent from the cache, or an element without a label, counts as not visible.
        if (element == null) {
            return false;
        }
        LocationLabel label = element.getLabel();
        if (label == null) {
            return false;
        }
        return label.getLocation(i) == 1;
    }
}
