/*
 * Keeps categories passed to write, skipping null and repeats by equals; getAcceptedCategories
 * lists each kept one, in insertion order, followed by its descendants.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

/** Keeps the added categories and everything below them. */
public class DefaultFilter implements PoiCategoryFilter {
    public final Collection<PoiCategory> categories = new ArrayList<>();

    @Override
    public void write(PoiCategory category) {
        if (category != null && !categories.contains(category)) categories.add(category);
    }

    @Override
    public Collection<PoiCategory> getAcceptedCategories() {
        // A new list is built on each call, so changing it leaves the kept categories alone.
        Collection<PoiCategory> all = new ArrayList<>();
        for (PoiCategory c : categories) {
            all.add(c);
            all.addAll(c.getDescendants());
        }
        return all;
    }
}
