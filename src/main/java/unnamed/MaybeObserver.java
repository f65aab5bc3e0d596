package unnamed;

/**
 * Receives the outcome of a source that ends with one value, an error, or with nothing
 * (CallbackObserver): first the handle to cancel it, then one of onSuccess, onError, onComplete.
 */
public interface MaybeObserver {
    void onSubscribe(Disposable d);

    void onSuccess(Object value);

    void onError(Throwable error);

    void onComplete();
}
