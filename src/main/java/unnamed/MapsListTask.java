package unnamed;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

/**
 * Loads the list of maps in the tile cache once per subscription: the source runs on the
 * subscribeOn scheduler and the result, error or empty completion is delivered on the observeOn
 * scheduler (or on the loading thread when none is given).
 */
public class MapsListTask {

    public interface Source {
        void load(MapsListCallback callback);
    }

    public final Source source;
    public Scheduler observeScheduler;
    public Scheduler subscribeScheduler;

    public MapsListTask(Source source) {
        this.source = source;
    }

    public static MapsListTask create(Source source) {
        return new MapsListTask(source);
    }

    public MapsListTask observeOn(Scheduler scheduler) {
        observeScheduler = scheduler;
        return this;
    }

    public MapsListTask subscribeOn(Scheduler scheduler) {
        subscribeScheduler = scheduler;
        return this;
    }

    public Disposable subscribe(Consumer<LinkedHashMap<Long, int[]>> onSuccess, Consumer<Throwable> onError, Runnable onComplete) {
        final boolean[] disposed = {false};
        final Disposable subscription = new Disposable() {
            @Override
            public void dispose() {
                disposed[0] = true;
            }

            @Override
            public boolean isDisposed() {
                return disposed[0];
            }
        };
        final MapsListCallback callback = new MapsListCallback() {
            @Override
            public boolean isDisposed() {
                return disposed[0];
            }

            @Override
            public void onSuccess(LinkedHashMap<Long, int[]> maps) {
                deliver(() -> onSuccess.accept(maps));
            }

            @Override
            public void onComplete() {
                deliver(onComplete);
            }

            private void deliver(Runnable r) {
                Runnable guarded = () -> {
                    if (!disposed[0]) r.run();
                };
                if (observeScheduler != null) observeScheduler.scheduleDirect(guarded);
                else guarded.run();
            }
        };
        Runnable run = () -> {
            try {
                source.load(callback);
            } catch (Throwable t) {
                Runnable report = () -> {
                    if (!disposed[0]) onError.accept(t);
                };
                if (observeScheduler != null) observeScheduler.scheduleDirect(report);
                else report.run();
            }
        };
        if (subscribeScheduler != null) subscribeScheduler.scheduleDirect(run);
        else run.run();
        return subscription;
    }
}
