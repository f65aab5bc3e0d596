/*
 * Subscribes to a SingleSource on a Scheduler. The downstream observer first gets the parent as
 * its Disposable, then the scheduled run subscribes upstream. Results pass straight back on
 * whatever thread upstream signals.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class SingleSubscribeOn extends DeferredTask {

    public final SingleSource source;

    public final Scheduler scheduler;

    public SingleSubscribeOn(SingleSource source, Scheduler scheduler) {
        this.source = source;
        this.scheduler = scheduler;
    }

    @Override
    public void subscribeActual(SingleObserver observer) {
        SubscribeOnObserver parent = new SubscribeOnObserver(observer, this.source);
        observer.onSubscribe(parent);
        // onSubscribe runs before scheduling, so the downstream can dispose the parent at once.
        // The scheduled task is stored in task, so dispose also cancels it.
        parent.task.replace(this.scheduler.scheduleDirect(parent));
    }

    public static final class SubscribeOnObserver extends AtomicReference implements SingleObserver, Disposable, Runnable {
        public final SingleObserver downstream;
        public final SingleSource upstream;

        public final SequentialDisposable task = new SequentialDisposable();

        public SubscribeOnObserver(SingleObserver downstream2, SingleSource upstream2) {
            this.downstream = downstream2;
            this.upstream = upstream2;
        }

        @Override
        public void onError(Throwable e) {
            this.downstream.onError(e);
        }

        @Override
        public void onSubscribe(Disposable d) {
            // The upstream disposable is held in this AtomicReference itself and can be set only
            // once.
            Disposed.setOnce(this, d);
        }

        @Override
        public void onSuccess(Object value) {
            this.downstream.onSuccess(value);
        }

        @Override
        public void dispose() {
            Disposed.dispose(this);
            this.task.dispose();
        }

        @Override
        public boolean isDisposed() {
            // Checks only the upstream reference, not the scheduled task.
            return Disposed.isDisposed((Disposable) get());
        }

        @Override
        public void run() {
            this.upstream.subscribe(this);
        }
    }
}
