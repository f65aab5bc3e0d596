/*
 * Stateless comparator, shared through INSTANCE, that orders SortableItem objects by ascending
 * sort key.
 */
package unnamed;

import java.io.Serializable;
import java.util.Comparator;

public final class ValueComparator implements Comparator, Serializable {
    public static final ValueComparator INSTANCE = new ValueComparator();

    public int compareValues(SortableItem sortableItem, SortableItem sortableItem2) {
        // Uses explicit comparisons instead of subtraction; a pair where neither key is less than
        // nor greater than the other returns 0.
        if (sortableItem.getSortKey() < sortableItem2.getSortKey()) {

            return -1;

        } else if (sortableItem.getSortKey() > sortableItem2.getSortKey()) {

            return 1;
        }

        return 0;
    }

    @Override
    public int compare(Object obj, Object obj2) {
        // Arguments that are not SortableItem throw ClassCastException here.
        SortableItem sortableItem = (SortableItem) obj;
        SortableItem sortableItem2 = (SortableItem) obj2;

        return compareValues(sortableItem, sortableItem2);
    }
}
