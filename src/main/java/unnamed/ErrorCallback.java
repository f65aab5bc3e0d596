package unnamed;

/**
 * Subclasses must implement onFailure to handle a reported Throwable.
 */
public abstract class ErrorCallback extends AbstractTask implements Function1 {
    public abstract void onFailure(Throwable throwable);
}
