package unnamed;

/**
 * A view model kept in a ViewModelStore: the store clears it when the store is cleared or when
 * another model replaces it under its key.
 */
public abstract class ViewModelBase {
    public volatile boolean cleared;

    /** Called once the model is no longer used; subclasses release what they hold. */
    public void onCleared() {
    }

    public final void clear() {
        cleared = true;
        onCleared();
    }
}
