package unnamed;

/**
 * A Disposable slot was set twice.
 */
public class DisposableStateException extends IllegalStateException {
    public DisposableStateException(String message) {
        super(message);
    }
}
