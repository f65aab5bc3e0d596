package unnamed;

/**
 * Receives the outcome of a DeferredTask: first the handle to cancel it, then one success value or
 * one error.
 */
public interface SingleObserver {
    void onSubscribe(Disposable d);

    void onSuccess(Object value);

    void onError(Throwable error);
}
