/*
 * Singleton marking a coroutine-style state as not yet completed; its string form is the fixed
 * label Active.
 */
package unnamed;

/**
 * Active state.
 */
public final class ActiveState implements kotlinx.coroutines.NotCompleted {

    /**
     * Singleton instance.
     */
    public static final ActiveState INSTANCE = new ActiveState();

    @Override
    public String toString() {
        return "Active";
    }

}
