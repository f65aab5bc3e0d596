/*
 * Receives each EventType passed to onResult.
 */
package unnamed;

public interface ResultListener {
  void onResult(EventType event);
}
