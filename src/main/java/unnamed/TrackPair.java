/*
 * Holds two lists wrapped in ListWrapper2 and, at construction, sums the perimeters of their
 * provided items as totalLength; distance2 starts at -1 and is left for callers to set.
 */
package unnamed;

import java.util.List;

public final class TrackPair {

    public final ListWrapper2 first, second;
    public double distance2 = -1;

    public final double totalLength;

    public TrackPair(List list1, List list2) {
        first = new ListWrapper2(list1);
        second = new ListWrapper2(list2);
        totalLength = first.provide().getItem().perimeter() + second.provide().getItem().perimeter();

    }

    public ListWrapper2 getFirst() {
        return first;
    }

    public ListWrapper2 getSecond() {
        return second;
    }


}
