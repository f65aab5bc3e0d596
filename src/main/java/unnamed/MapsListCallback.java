package unnamed;

/**
 * Where work started by a MapsListTask hands its outcome: one value (onSuccess), nothing
 * (onComplete) or an error. Only the first call counts; after dispose() nothing is delivered.
 */
public class MapsListCallback implements Disposable {

    private final ValueConsumer onSuccess;
    private final ValueConsumer onError;
    private final Runnable onComplete;
    private final Scheduler deliverOn;
    private volatile boolean done;

    MapsListCallback(ValueConsumer onSuccess, ValueConsumer onError, Runnable onComplete, Scheduler deliverOn) {
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.onComplete = onComplete;
        this.deliverOn = deliverOn;
    }

    private void deliver(Runnable r) {
        synchronized (this) {
            if (done) return;
            done = true;
        }
        if (deliverOn != null) deliverOn.scheduleDirect(r);
        else r.run();
    }

    public void onSuccess(Object value) {
        deliver(() -> onSuccess.accept(value));
    }

    public void onError(Throwable error) {
        deliver(() -> onError.accept(error));
    }

    public void onComplete() {
        deliver(onComplete);
    }

    @Override
    public void dispose() {
        done = true;
    }

    @Override
    public boolean isDisposed() {
        return done;
    }
}
