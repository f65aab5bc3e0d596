package unnamed;

/**
 * Reports either a result or an error, and is polled for cancellation.
 */
public interface ResultCallback5 {
    public void onSuccess(Object result);
    public boolean onError(Throwable error);
    public boolean isCancelled();
}
