/*
 * Builds one-shot asynchronous results: create and fromCallable wrap a producer in SingleCreate,
 * subscribeOn and observeOn wrap the task in a new one, and each subscribe calls subscribeActual
 * down the chain to the source. ObserveOn gives its source an ObserveOnObserver, which hands the
 * outcome to the scheduler before the downstream observer sees it. ConsumerObserver ends a chain
 * in two callbacks and is itself the Disposable returned to the caller.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Work that gives one result or one error, started when something subscribes. subscribeOn picks
 * the scheduler the work runs on, observeOn the one the result is delivered on; subscribe returns
 * a Disposable that cancels the work and drops its result.
 */
public abstract class DeferredTask<T> implements SingleSource {

    public abstract void subscribeActual(SingleObserver observer);

    public static DeferredTask create(EmitterSource source) {
        return new SingleCreate(Objects2.requireNonNull(source, "source is null"));
    }

    public static DeferredTask fromCallable(final Callable callable) {
        Objects2.requireNonNull(callable, "callable is null");
        // The callable is run inside the lambda, not here, so nothing is computed until the
        // returned task is used.
        return create(emitter -> emitter.onSuccess(callable.call()));
    }

    @Override
    public final void subscribe(SingleObserver observer) {
        Objects2.requireNonNull(observer, "observer is null");
        try {
            // A NullPointerException passes through unchanged; any other Throwable is reported to
            // FatalErrors and rethrown inside a new NullPointerException with it as cause, so a
            // checked exception still leaves this method as an unchecked one.
            subscribeActual(observer);
        } catch (NullPointerException ex) {
            throw ex;
        } catch (Throwable ex) {
            FatalErrors.report(ex);
            NullPointerException npe = new NullPointerException("subscribeActual failed");
            npe.initCause(ex);
            throw npe;
        }
    }

    public final DeferredTask<T> subscribeOn(Scheduler scheduler) {
        return new SingleSubscribeOn(this, Objects2.requireNonNull(scheduler, "scheduler is null"));
    }

    public final DeferredTask<T> observeOn(Scheduler scheduler) {
        return new ObserveOn<>(this, Objects2.requireNonNull(scheduler, "scheduler is null"));
    }

    public final Disposable subscribe(ValueConsumer<? super T> onSuccess, ValueConsumer<? super Throwable> onError) {
        ConsumerObserver observer = new ConsumerObserver(onSuccess, onError);
        subscribe(observer);
        // The observer doubles as the Disposable, so disposing it is how the caller drops the
        // result.
        return observer;
    }

    /**
     * Delivers the result or the error through the given scheduler.
     */
    public static final class ObserveOn<T> extends DeferredTask<T> {
        public final SingleSource source;
        public final Scheduler scheduler;

        public ObserveOn(SingleSource source, Scheduler scheduler) {
            this.source = source;
            this.scheduler = scheduler;
        }

        @Override
        public void subscribeActual(final SingleObserver observer) {
            source.subscribe(new ObserveOnObserver(observer, scheduler));
        }
    }

    /**
     * The reference holds the upstream Disposable at first and then the scheduled delivery's, so
     * dispose cancels whichever step is current.
     */
    public static final class ObserveOnObserver extends AtomicReference<Disposable> implements SingleObserver, Disposable, Runnable {
        public final SingleObserver downstream;
        public final Scheduler scheduler;
        public Object value;
        public Throwable error;

        public ObserveOnObserver(SingleObserver downstream, Scheduler scheduler) {
            this.downstream = downstream;
            this.scheduler = scheduler;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Downstream is given this object, not the upstream Disposable, so its dispose also
            // reaches a delivery already scheduled.
            if (Disposed.setOnce(this, d)) downstream.onSubscribe(this);
        }

        @Override
        public void onSuccess(Object value) {
            // Stored before scheduling so that run, on the scheduler's thread, finds it.
            this.value = value;
            Disposed.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void onError(Throwable error) {
            this.error = error;
            Disposed.replace(this, scheduler.scheduleDirect(this));
        }

        @Override
        public void run() {
            // The error field decides the branch; a success with a null value still goes to
            // onSuccess.
            if (error != null) downstream.onError(error);
            else downstream.onSuccess(value);
        }

        @Override
        public void dispose() {
            Disposed.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return Disposed.isDisposed(get());
        }
    }

    /**
     * Ends in the two consumers; an error thrown by a consumer goes to ErrorHandler.
     */
    public static final class ConsumerObserver extends AtomicReference<Disposable> implements SingleObserver, Disposable {
        public final ValueConsumer onSuccess;
        public final ValueConsumer onError;

        public ConsumerObserver(ValueConsumer onSuccess, ValueConsumer onError) {
            this.onSuccess = onSuccess;
            this.onError = onError;
        }

        @Override
        public void onSubscribe(Disposable d) {
            Disposed.setOnce(this, d);
        }

        @Override
        public void onSuccess(Object value) {
            // Marked disposed before the consumer runs, so isDisposed is true from the moment a
            // result arrives.
            lazySet(Disposed.DISPOSED);
            try {
                onSuccess.accept(value);
            } catch (Throwable ex) {
                FatalErrors.report(ex);
                ErrorHandler.handle(ex);
            }
        }

        @Override
        public void onError(Throwable error) {
            lazySet(Disposed.DISPOSED);
            try {
                onError.accept(error);
            } catch (Throwable ex) {
                FatalErrors.report(ex);
                // The consumer's own failure is combined with the error it was handling, so
                // neither is lost.
                ErrorHandler.handle(new CompositeException(error, ex));
            }
        }

        @Override
        public void dispose() {
            Disposed.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            return get() == Disposed.DISPOSED;
        }
    }
}
