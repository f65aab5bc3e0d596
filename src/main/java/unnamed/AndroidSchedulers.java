/*
 * Turns scheduler requests into Handler posts on the main looper. Direct scheduling posts a task
 * straight away. A worker instead sends messages tagged with itself, so one cancel() drops all of
 * its pending work, and it refuses new work once cancelled. On both paths the runnable is wrapped
 * in a ScheduledTask, which is also the Disposable returned, so disposing it removes the post.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.TimeUnit;

/**
 * The scheduler that runs work on the Android main thread, through a Handler on the main looper.
 */
public abstract class AndroidSchedulers {

    public abstract static class Holder {
        /**
         * Java builds this field the first time Holder is touched, so the main-looper Handler is
         * created lazily and only once.
         */
        public static final Scheduler MAIN = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }

    public static Scheduler getMainScheduler() {
        return Holder.MAIN;
    }

    public static final class HandlerScheduler extends Scheduler {
        public final Handler handler;

        public HandlerScheduler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
            ScheduledTask task = new ScheduledTask(handler, ErrorHandler.wrap(run));
            // A negative delay becomes 0, so the task runs as soon as the looper reaches it.
            handler.postDelayed(task, Math.max(0L, unit.toMillis(delay)));
            return task;
        }

        @Override
        public Scheduler.Worker createWorker() {
            return new HandlerWorker(handler);
        }
    }

    /**
     * Posts its tasks with itself as the message token, so cancel() removes all still pending.
     */
    public static final class HandlerWorker extends Scheduler.Worker {
        public final Handler handler;
        public volatile boolean cancelled;

        public HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            if (cancelled) return EmptyDisposable.INSTANCE;
            ScheduledTask task = new ScheduledTask(handler, ErrorHandler.wrap(run));
            Message message = Message.obtain(handler, task);
            // Using the worker as the message token is what lets cancel() match and remove every
            // message it still has queued.
            message.obj = this;
            handler.sendMessageDelayed(message, Math.max(0L, unit.toMillis(delay)));
            // A cancel that raced with the post removes it again.
            if (cancelled) {
                handler.removeCallbacks(task);
                return EmptyDisposable.INSTANCE;
            }
            return task;
        }

        @Override
        public void cancel() {
            cancelled = true;
            handler.removeCallbacksAndMessages(this);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    public static final class ScheduledTask implements Runnable, Disposable {
        public final Handler handler;
        public final Runnable delegate;
        public volatile boolean disposed;

        public ScheduledTask(Handler handler, Runnable delegate) {
            this.handler = handler;
            this.delegate = delegate;
        }

        @Override
        public void run() {
            try {
                // Any Throwable, including errors, goes to ErrorHandler instead of escaping into
                // the main looper.
                delegate.run();
            } catch (Throwable t) {
                ErrorHandler.handle(t);
            }
        }

        @Override
        public void dispose() {
            // This removes only a post that is still waiting; a run already in progress is not
            // stopped.
            handler.removeCallbacks(this);
            disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    }
}
