/*
 * Builds a single-result task whose value comes from a user-supplied EmitterSource. On
 * subscription, an emitter is created and handed to the observer before the source runs, so the
 * observer can dispose it early. The emitter is an AtomicReference holding the current resource;
 * swapping in the DISPOSED marker makes the first terminal signal the only one delivered. A
 * failing source is reported through FatalErrors and then ends as an error.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class SingleCreate extends DeferredTask {

    public final EmitterSource source;

    public SingleCreate(EmitterSource source) {
        this.source = source;
    }

    @Override
    public void subscribeActual(SingleObserver observer) {
        SingleEmitter parent = new SingleEmitter(observer);
        observer.onSubscribe(parent);
        try {
            source.subscribe(parent);
        } catch (Throwable ex) {
            FatalErrors.reportError(ex);
            // onError2 is used so that an error arriving after the emitter already finished goes
            // to ErrorHandler instead of being lost.
            parent.onError2(ex);
        }
    }
    public static final class SingleEmitter
            extends AtomicReference
            implements ResultEmitter, Disposable {

        public final SingleObserver downstream;

        public SingleEmitter(SingleObserver downstream) {
            this.downstream = downstream;
        }

        @Override
        public void onSuccess(Object t) {
            Disposable d = (Disposable) get();
            Disposed ds = Disposed.DISPOSED;
            if (d != ds) {
                // The plain get() skips the swap when already disposed; getAndSet then lets only
                // one caller see a non-DISPOSED value, so racing onSuccess and onError calls
                // deliver once.
                d = (Disposable) getAndSet(ds);
                if (d != ds) {
                    try {
                        if (t == null) {
                            downstream.onError(new NullPointerException("onSuccess called with null. Null values are generally not allowed in 2.x operators and sources."));
                        } else {
                            downstream.onSuccess(t);
                        }
                    } finally {
                        // The resource held before the swap is released after delivery, even if
                        // the downstream call throws.
                        if (d != null) {
                            d.dispose();
                        }
                    }
                }
            }
        }

        @Override
        public boolean onError(Throwable t) {
            if (t == null) {
                t = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
            }

            Disposable d = (Disposable) get();
            Disposed ds = Disposed.DISPOSED;
            if (d != ds) {
                d = (Disposable) getAndSet(ds);
                if (d != ds) {
                    try {
                        downstream.onError(t);
                    } finally {
                        if (d != null) {
                            d.dispose();
                        }
                    }
                    // True only when this call delivered the error; false means the emitter was
                    // already finished or disposed.
                    return true;
                }
            }
            return false;
        }

        public void onError2(Throwable t) {
            if (!onError(t)) {
                ErrorHandler.handle(t);
            }
        }

        @Override
        public void dispose() {
            Disposed.dispose(this);
        }

        @Override
        public boolean isCancelled() {
            return Disposed.isDisposed((Disposable) get());
        }

        @Override
        public boolean isDisposed() {
            return isCancelled();
        }

        @Override
        public String toString() {
            return String.format("%s{%s}", SingleEmitter.class.getSimpleName(), super.toString());
        }
    }
}
