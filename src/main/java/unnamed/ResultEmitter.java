/*
 * Receives one asynchronous outcome: a result, an error, or a check for cancellation.
 */
package unnamed;

public interface ResultEmitter<T> {
    public void onSuccess(T result);
    public boolean onError(Throwable error);
    public boolean isCancelled();
}
