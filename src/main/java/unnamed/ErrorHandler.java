package unnamed;

import java.util.concurrent.Callable;

/**
 * Central place of the task framework for errors that cannot be delivered to a consumer, and for
 * the default schedulers. No hooks are installed, so each on* and init* call hands back what it is
 * given; undeliverable errors go to the thread's uncaught exception handler.
 */
public abstract class ErrorHandler {

    public static void handle(Throwable error) {
        if (error == null) error = new NullPointerException("error is null");
        error.printStackTrace();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
        if (handler != null) handler.uncaughtException(thread, error);
    }

    public static void onError(Throwable error) {
        handle(error);
    }

    public static void handleError(Throwable error) {
        handle(error);
    }

    public static Runnable wrap(Runnable run) {
        Objects2.requireNonNull(run, "run is null");
        return run;
    }

    public static Scheduler onModel(Scheduler scheduler) {
        return scheduler;
    }

    public static Scheduler onView(Scheduler scheduler) {
        return scheduler;
    }

    public static Scheduler initSettings(Callable<Scheduler> source) {
        return create(source);
    }

    public static Scheduler initModel(Callable<Scheduler> source) {
        return create(source);
    }

    public static Scheduler initView(Callable<Scheduler> source) {
        return create(source);
    }

    public static Scheduler initConfig(Callable<Scheduler> source) {
        return create(source);
    }

    public static Scheduler create(Callable<Scheduler> source) {
        try {
            return Objects2.requireNonNull(source.call(), "Scheduler Callable result can't be null");
        } catch (Throwable ex) {
            throw ExceptionWrapper.wrap(ex);
        }
    }
}
