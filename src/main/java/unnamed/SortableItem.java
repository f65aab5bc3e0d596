package unnamed;

/**
 * Comparable item exposing region, timestamp and owner, plus an overlap test.
 */
public interface SortableItem extends Comparable {
    boolean overlaps(SortableItem other);

    pg3 getRegion();

    long getTimestamp();

    di1 getOwner();
}
