/*
 * Adapts three callbacks to a MaybeObserver that is also a Disposable, holding the upstream
 * subscription in its own atomic reference. onSubscribe stores that subscription through
 * Disposed.setOnce. Each terminal signal swaps in the DISPOSED marker before running its callback.
 * A callback that throws is passed to FatalErrors and then routed to ErrorHandler rather than
 * propagated.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class CallbackObserver extends AtomicReference implements MaybeObserver, Disposable {
    public final Action onCompleteAction;
    public final ValueConsumer onErrorConsumer;
    public final ValueConsumer onSuccessConsumer;

    public CallbackObserver(ValueConsumer onSuccessConsumer, ValueConsumer onErrorConsumer, Action onCompleteAction) {
        this.onSuccessConsumer = onSuccessConsumer;
        this.onErrorConsumer = onErrorConsumer;
        this.onCompleteAction = onCompleteAction;
    }

    @Override
    public void dispose() {
        Disposed.dispose(this);
    }

    @Override
    public boolean isDisposed() {
        return Disposed.isDisposed((Disposable) get());
    }

    @Override
    public void onError(Throwable th) {
        // Marks the observer disposed before the callback runs, so isDisposed is true during and
        // after it; lazySet avoids the full fence of set.
        lazySet(Disposed.DISPOSED);
        try {
            this.onErrorConsumer.accept(th);
        } catch (Throwable th2) {
            FatalErrors.report(th2);
            // The callback's own failure is combined with the original error, so neither is lost.
            ErrorHandler.handle(new CompositeException(th, th2));
        }

    }

    @Override
    public void onComplete() {
        lazySet(Disposed.DISPOSED);
        try {
            this.onCompleteAction.run();
        } catch (Throwable th) {
            FatalErrors.report(th);
            ErrorHandler.handle(th);
        }

    }

    @Override
    public void onSuccess(Object obj) {
        lazySet(Disposed.DISPOSED);
        try {
            this.onSuccessConsumer.accept(obj);
        } catch (Throwable th) {
            FatalErrors.report(th);
            ErrorHandler.handle(th);
        }

    }

    @Override
    public void onSubscribe(Disposable disposable) {
        Disposed.setOnce(this, disposable);
    }
}
