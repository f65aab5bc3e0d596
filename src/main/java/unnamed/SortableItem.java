package unnamed;

/**
 * Comparable item exposing region, timestamp and owner, plus an overlap test.
 */
public interface SortableItem extends Comparable {
    boolean overlaps(SortableItem other);

    MillisInstant getRegion();

    long getTimestamp();

    org.joda.time.Chronology getOwner();

    /** The key ValueComparator orders by, ascending. */
    long getSortKey();
}
