/*
 * Single operator that subscribes to its upstream on a TaskScheduler rather than on the calling
 * thread. subscribeActual first hands the downstream a SubscribeOnObserver, then schedules a
 * SubscribeTask. When that task runs, the source is subscribed with the same observer, which
 * passes every signal straight through.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class SubscribeOnScheduler extends AbstractSingle {
    public final TaskScheduler scheduler;
    public SubscribeOnScheduler(SubscribableSource source,
                             TaskScheduler scheduler) {
        super(source);
        this.scheduler = scheduler;
    }
    @Override
    public void subscribeActual(final MaybeObserver observer) {
        final SubscribeOnObserver parent = new SubscribeOnObserver(observer);

        // Handed over before scheduling, so the downstream can dispose even before the task runs.
        observer.setDisposable(parent);

        // Keeping the scheduled task's handle lets dispose cancel a subscription that has not
        // started yet.
        parent.sequentialDisposable.set(scheduler.schedule(new SubscribeTask(parent, source)));
    }

    public static final class SubscribeTask implements Runnable {
        public final MaybeObserver observer;
        public final SubscribableSource source;
        public SubscribeTask(MaybeObserver observer,
                      SubscribableSource source) {
            this.observer = observer;
            this.source = source;
        }
        @Override
        public void run() {
            source.subscribe(observer);
        }
    }

    public static final class SubscribeOnObserver
            extends AtomicReference<DisposableHandle>
            implements MaybeObserver, DisposableHandle {

        public final MaybeObserver downstream;

        public final DisposableSlot sequentialDisposable;


        public SubscribeOnObserver(MaybeObserver downstream) {
            this.downstream = downstream;
            this.sequentialDisposable = new DisposableSlot();
        }

        @Override
        public void onSuccess(Object t) {
            downstream.onSuccess(t);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void onComplete() {
            downstream.onComplete();
        }

        @Override
        public void setDisposable(DisposableHandle d) {
            // The upstream handle can be set only once.
            DisposableReferences.setOnce(this, d);
        }

        @Override
        public void dispose() {
            // Disposes both the upstream and the pending scheduled task.
            DisposableReferences.dispose(this);
            sequentialDisposable.dispose();
        }

        @Override
        public boolean isDisposed() {
            // Checks only the upstream reference, not the scheduled task.
            return DisposableReferences.isDisposed(get());
        }
    }
}
