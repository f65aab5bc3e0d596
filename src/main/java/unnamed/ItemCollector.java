/*
 * Collects every item passed to add into an ArrayList in arrival order; getItems returns that same
 * live list, not a copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class ItemCollector extends BaseCollector {

    public final List items;

    public ItemCollector(Class containerClass) {
        super(containerClass);
        this.items = new ArrayList<>();
    }

    @Override
    public void add(Object item) {
        this.items.add(item);
    }

    public List getItems() {
        return this.items;
    }

}
