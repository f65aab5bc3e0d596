/*
 * Interface for holders that take DistanceMetric items through offer and expose one through
 * getItem.
 */
package unnamed;

public interface ItemHolder {
    boolean offer(DistanceMetric item);

    DistanceMetric getItem();
}
