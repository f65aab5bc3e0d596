package unnamed;

/**
 * A callback that takes and returns nothing (ActionCallable's action, CallbackObserver's completion).
 */
public interface Action {
    void run();
}
