/*
 * Receives each LocationEvent passed to onEvent.
 */
package unnamed;

public interface Listener {
    void onEvent(LocationEvent event);

}
