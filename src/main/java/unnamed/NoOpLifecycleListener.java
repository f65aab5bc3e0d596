/*
 * Implements BooleanCallbacks with start, stop and destroy handlers that do nothing.
 */
package unnamed;

public class NoOpLifecycleListener implements BooleanCallbacks {
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }
}
