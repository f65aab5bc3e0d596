package unnamed;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loading of at most one bitmap: the work gives a bitmap (onSuccess), nothing (onComplete, when it
 * returns null) or an error. It starts when something subscribes: on the subscribeOn scheduler if
 * one was given, else on the caller's thread; the outcome is delivered through the observeOn
 * scheduler if one was given. Disposing the returned Disposable drops an outcome not yet delivered.
 */
public class ImageStream {
    public final Callable<Bitmap> work;
    public final Scheduler subscribeScheduler;
    public final Scheduler observeScheduler;

    public ImageStream(Callable<Bitmap> work, Scheduler subscribeScheduler, Scheduler observeScheduler) {
        this.work = work;
        this.subscribeScheduler = subscribeScheduler;
        this.observeScheduler = observeScheduler;
    }

    public static ImageStream fromCallable(Callable<Bitmap> work) {
        return new ImageStream(work, null, null);
    }

    public ImageStream subscribeOn(Scheduler scheduler) {
        return new ImageStream(work, scheduler, observeScheduler);
    }

    public ImageStream observeOn(Scheduler scheduler) {
        return new ImageStream(work, subscribeScheduler, scheduler);
    }

    public Disposable subscribe(ValueConsumer<? super Bitmap> onSuccess, ValueConsumer<? super Throwable> onError, Runnable onComplete) {
        final AtomicBoolean done = new AtomicBoolean();
        Disposable handle = new Disposable() {
            @Override
            public void dispose() {
                done.set(true);
            }

            @Override
            public boolean isDisposed() {
                return done.get();
            }
        };
        Runnable load = () -> {
            if (done.get()) return;
            Bitmap value = null;
            Throwable error = null;
            try {
                value = work.call();
            } catch (Throwable e) {
                error = e;
            }
            final Bitmap v = value;
            final Throwable err = error;
            Runnable deliver = () -> {
                if (done.getAndSet(true)) return;
                try {
                    if (err != null) onError.accept(err);
                    else if (v != null) onSuccess.accept(v);
                    else onComplete.run();
                } catch (Throwable ex) {
                    ErrorHandler.handle(ex);
                }
            };
            if (observeScheduler != null) observeScheduler.scheduleDirect(deliver);
            else deliver.run();
        };
        if (subscribeScheduler != null) subscribeScheduler.scheduleDirect(load);
        else load.run();
        return handle;
    }
}
