/*
 * Listener type that adds a nested callback receiving one boolean result.
 */
package unnamed;

public interface BooleanCallbacks extends LifecycleListener {

    interface Callback2 {
        public abstract void onResult(boolean result);
    }

}
