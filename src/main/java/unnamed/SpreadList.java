/*
 * Collects items into an ArrayList, where addAll flattens an array, collection, iterable or
 * iterator into single entries.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/** Wrapper around ArrayList that makes handling lists of elements easier.
 * Spreads arrays, collections, iterables and iterators; a null value to
 * spread is ignored.
 */


public class SpreadList {
    public final ArrayList items;

    public SpreadList(int size) {
        items = new ArrayList(size);
    }

    public void add(Object item) {
        items.add(item);
    }

    public void addAll(Object value) {
        if (value == null) return;

        // Arrays are tested first; primitive arrays are not Object[] and so fall through to the
        // exception below.
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            int length = values.length;
            if (length > 0) {
                // Capacity grows once for the whole array instead of during each add, and an empty
                // array changes nothing.
                items.ensureCapacity(items.size() + length);
                Collections.addAll(items, (Object[]) value);
            }
        } else if (value instanceof Collection) {
            // Collections are checked before Iterable so that the bulk addAll is used.
            items.addAll((Collection) value);
        } else if (value instanceof Iterable) {
            for (Object item : (Iterable) value)
                items.add(item);
        } else if (value instanceof Iterator) {
            // The iterator is drained, so the caller cannot walk it again.
            Iterator values = (Iterator) value;
            while (values.hasNext())
                items.add(values.next());
        } else
            throw new UnsupportedOperationException("Don't know how to spread "
                    + value.getClass());
    }

    public int size() {
        return items.size();
    }

    public Object[] toArray(Object[] array) {
        return items.toArray(array);
    }
}
