package unnamed;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List helpers of the spatial index.
 */
public abstract class Centroids {

    /**
     * Bounds of all the items (HasGeometry) together; the collection must not be empty.
     */
    public static DistanceMetric of(Collection items) {
        Preconditions.checkArgument(!items.isEmpty());
        double left = Double.MAX_VALUE, top = Double.MAX_VALUE;
        double right = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
        for (Object item : items) {
            DistanceMetric r = ((HasGeometry) item).provide().getItem();
            left = Math.min(left, r.getLeft());
            top = Math.min(top, r.getTop());
            right = Math.max(right, r.getRight());
            bottom = Math.max(bottom, r.getBottom());
        }
        return Rectangle2.create(left, top, right, bottom);
    }

    /**
     * A new list with the items and then the element.
     */
    public static List compute(List items, Object element) {
        List list = new ArrayList(items.size() + 1);
        list.addAll(items);
        list.add(element);
        return list;
    }

    /**
     * A new list where the element is replaced by the replacements, in its place.
     */
    public static List replace(List items, Object element, List replacements) {
        List list = new ArrayList(items.size() + replacements.size());
        for (Object item : items) {
            if (item != element) {
                list.add(item);
            } else {
                list.addAll(replacements);
            }
        }
        return list;
    }
}
