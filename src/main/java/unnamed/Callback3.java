/*
 * Callback that receives a single RoutesChangedEvent through onResult.
 */
package unnamed;

public interface Callback3 {
    void onResult(RoutesChangedEvent visitableNode2);
}
