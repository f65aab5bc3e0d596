/*
 * Collects ImageFileDirectory items in insertion order; getItems returns a read-only view that
 * also shows items added later.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemRegistry {
    public final List<ImageFileDirectory> items = new ArrayList<ImageFileDirectory>();

    public void add(ImageFileDirectory item) {
        items.add(item);
    }

    public List<ImageFileDirectory> getItems() {
        return Collections.unmodifiableList(items);
    }
}
