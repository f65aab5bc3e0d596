/*
 * Receives three lifecycle callbacks: start, stop and destroy.
 */
package unnamed;

public interface LifecycleListener {
    void onStart();

    void onStop();

    void onDestroy();
}
